/*
 * Shows the current scan page while background tasks enhance or rotate it. Each task ends by
 * hiding the loader and decoding the enhanced image file into the view. The page object is shared
 * with ScanActivity through AppState.scanPages, so rotations change the same page that stays in
 * that list.
 */
package com.ixroren.android.scanner.enhance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.scan.model.ScanDocument;
import com.ixroren.android.scanner.camera.ScanActivity;
import com.thegrizzlylabs.geniusscan.sdk.core.RotationAngle;

/**
 * Last step of a page scan, after border detection: the page (the last of AppState.scanPages,
 * where ScanActivity put it) is warped and enhanced, can be rotated, and then either another page
 * is scanned or the scan is finished with RESULT_OK for the screen that started it.
 */
public class ImageProcessingActivity extends Activity {

    private ScanDocument scanDocument;
    private ImageView imageView;
    private View loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_processing);
        imageView = findViewById(R.id.image_processing_image);
        loader = findViewById(R.id.image_processing_loader);

        // Takes the last page, so scanPages must hold at least one page when this screen opens; on
        // an empty list get(-1) throws.
        scanDocument = AppState.getInstance().scanPages.get(AppState.getInstance().scanPages.size() - 1);

        // Left is given as 270 degrees, the same turn as -90, so both buttons pass a non-negative
        // value to RotationAngle.fromDegrees.
        findViewById(R.id.image_processing_rotate_left).setOnClickListener(v -> rotate(270));
        findViewById(R.id.image_processing_rotate_right).setOnClickListener(v -> rotate(90));
        findViewById(R.id.image_processing_add_page).setOnClickListener(v -> scanAnotherPage());
        // Done reports RESULT_OK with no data; the pages themselves stay in AppState.scanPages.
        findViewById(R.id.image_processing_done).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });

        // The loader stays up until the task's onPostExecute, which runs on the main thread, calls
        // showEnhancedImage.
        loader.setVisibility(View.VISIBLE);
        new EnhanceTask(this) {
            @Override
            protected void onPostExecute(Void v) {
                showEnhancedImage();
            }
        }.execute(scanDocument);
    }

    /**
     * Turns the shared page and enhances it again, then shows it the same way onCreate does.
     */
    private void rotate(int degrees) {
        loader.setVisibility(View.VISIBLE);
        new RotateAndEnhanceTask(this, RotationAngle.fromDegrees(degrees)) {
            @Override
            protected void onPostExecute(Void v) {
                showEnhancedImage();
            }
        }.execute(scanDocument);
    }

    /**
     * Reads the image from the file the page points to, so it shows what the last finished task
     * wrote.
     */
    private void showEnhancedImage() {
        loader.setVisibility(View.GONE);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Half size is enough for the screen, as in border detection.
        options.inSampleSize = 2;
        // With inSampleSize 2, a 4000x3000 page decodes to 2000x1500, a quarter of the pixels. If
        // the file cannot be decoded the bitmap is null, and the view is cleared.
        Bitmap bitmap = BitmapFactory.decodeFile(scanDocument.getEnhancedImage().getAbsolutePath(this), options);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * The page stays in scanPages; the result the caller waits for passes on to the new camera
     * screen.
     */
    private void scanAnotherPage() {
        Intent intent = new Intent(this, ScanActivity.class);
        // FORWARD_RESULT hands this screen's result target to ScanActivity, so a result set there
        // reaches the screen that started the scan.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        // Finishing right after the start puts the new camera screen in this one's place, so going
        // back from it does not return here.
        finish();
    }
}
