/*
 * Lets the user review and adjust the page border of the most recently captured document. onCreate
 * picks the last entry of AppState's scanPages. Each resume decodes the original image at half
 * size into the image view and magnifier, then runs DetectBorderTask behind a processing dialog
 * and draws the detected quadrangle when it finishes. select moves on to ImageProcessingActivity
 * and forwards the result target, and setQuadrangleToFullImage resets the border to the whole
 * image.
 */
package com.ixroren.android.scanner.processing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.scan.model.ScanDocument;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.scanner.enhance.ImageProcessingActivity;
import com.thegrizzlylabs.geniusscan.sdk.ui.BorderDetectionImageView;
import com.thegrizzlylabs.geniusscan.sdk.ui.MagnifierBorderDetectionListener;
import com.thegrizzlylabs.geniusscan.sdk.ui.MagnifierView;

public class BorderDetectionActivity extends Activity {

    private BorderDetectionImageView imageView;
    private MagnifierView magnifierView;

    private ScanDocument scanDocument;
    private MaterialDialog loadingDialog;

    void updateQuadrangle() {
        // The view draws the document's current quadrangle; invalidate forces a redraw with it.
        imageView.setQuad(scanDocument.getQuadrangle());
        imageView.invalidate();
    }

    protected void onDetectionFinished() {
        loadingDialog.hide();
        updateQuadrangle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.border_detection_activity);

        imageView = findViewById(R.id.image_view);
        imageView.setColor(R.color.holo_blue_light);

        magnifierView = findViewById(R.id.magnifier_view);
        imageView.setListener(new MagnifierBorderDetectionListener(magnifierView));

        // Uses the document added last to scanPages, so an empty list throws here.
        scanDocument = AppState.getInstance().scanPages.get(AppState.getInstance().scanPages.size() - 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String filePath = scanDocument.getOriginalImage().getAbsolutePath(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves each dimension, so a 4000x3000 photo decodes as 2000x1500 with
        // a quarter of the memory.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        imageView.setImageBitmap(bitmap);

        magnifierView.setBitmap(bitmap);

        // A new dialog is built on every resume and hidden in onDetectionFinished.
        loadingDialog = DialogHelper.Companion.showProcessingDialog(this);
        loadingDialog.show();
        // Detection runs on every resume, so coming back to this screen replaces any quadrangle
        // the user dragged with a fresh result; onPostExecute runs on the main thread, which lets
        // it touch the views.
        new DetectBorderTask(this) {
            @Override
            protected void onPostExecute(Void v) {
                onDetectionFinished();
            }
        }.execute(scanDocument);
    }

    public void select(View ignored) {
        Intent intent = new Intent(this, ImageProcessingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    public void setQuadrangleToFullImage(View ignored) {
        // Edits the quadrangle object in place and only invalidates without calling setQuad, so it
        // relies on detection having set a quadrangle and on the view holding that same object.
        scanDocument.getQuadrangle().setToFullImage();
        imageView.invalidate();
    }
}
