/*
 * Shows a fullscreen camera preview with real-time border detection and turns one capture into a
 * page for the border screen. A capture starts from the button or from the detector's auto
 * trigger, and both go through startCapture, which takes a picture into scanDocument and shows the
 * processing dialog. When the picture arrives, RotateImageTask rotates the original image file in
 * place off the main thread. It then adds the container to AppState's scanPages, opens
 * BorderDetectionActivity and finishes this screen. The camera is started in onResume only once
 * camera permission is known to be granted, and a refused permission finishes the activity.
 */
package com.ixroren.android.scanner.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.scan.model.ScanDocument;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.scanner.processing.BorderDetectionActivity;
import com.thegrizzlylabs.geniusscan.sdk.camera.CameraManager;
import com.thegrizzlylabs.geniusscan.sdk.camera.FocusIndicator;
import com.thegrizzlylabs.geniusscan.sdk.camera.ScanFragment;
import com.thegrizzlylabs.geniusscan.sdk.camera.realtime.BorderDetector;
import com.thegrizzlylabs.geniusscan.sdk.core.GeniusScanLibrary;
import com.thegrizzlylabs.geniusscan.sdk.core.QuadrangleAnalyzeResult;
import com.thegrizzlylabs.geniusscan.sdk.core.RotationAngle;
import com.thegrizzlylabs.geniusscan.sdk.core.ScanContainer;

import java.io.IOException;

public class ScanActivity extends FragmentActivity implements ScanFragment.CameraCallbackProvider {

    /**
     * Built once in onCreate and dismissed there, so startCapture shows it and RotateImageTask
     * hides it; it stays up from the shutter until the rotated page is handed on.
     */
    private MaterialDialog loadingDialog;

    private ScanDocument scanDocument;
    private ScanFragment scanFragment;
    /**
     * Set in onCreate from the current permission state and updated by onRequestPermissionsResult;
     * onResume reads it to decide whether to start the camera.
     */
    private boolean cameraPermissionGranted = false;

    private void onCaptureClicked(View ignored) {
        startCapture();
    }

    /**
     * The capture button and the border detector's auto trigger share this path, so both show the
     * same dialog while the picture is taken and processed.
     */
    private void startCapture() {
        scanFragment.takePicture(scanDocument);
        loadingDialog.show();
    }

    @Override
    public CameraManager.Callback getCameraManagerCallback() {
       // Only onPictureTaken acts; camera ready, failure and shutter events are received and
       // ignored.
       return new CameraManager.Callback() {
            @Override
            public void onCameraReady(CameraManager cameraManager, Camera camera) {

            }

            @Override
            public void onCameraFailure(CameraManager cameraManager) {

            }

            @Override
            public void onPictureTaken(CameraManager cameraManager, int orientationDegrees,
                                       ScanContainer scanContainer) {
                // The reported orientation in degrees becomes a RotationAngle, and the file work
                // runs on a background thread so the preview thread is not blocked.
                new RotateImageTask(scanContainer, RotationAngle.fromDegrees(orientationDegrees)).execute();

            }

            @Override
            public void onShutterTriggered(CameraManager cameraManager) {

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.scanning_activity);


        findViewById(R.id.captureButton).setOnClickListener(this::onCaptureClicked);

        // Creating the dialog here and dismissing it at once keeps a ready instance that later
        // captures can show without building a new one.
        loadingDialog = DialogHelper.Companion.showProcessingDialog(this);
        loadingDialog.dismiss();

        FocusIndicator focusIndicator = findViewById(R.id.focus_indicator);
        // The fragment is looked up in the layout set above, so setContentView must run before
        // this lookup and the configuration calls that follow.
        scanFragment = (ScanFragment) getSupportFragmentManager().findFragmentById(R.id.scan_fragment);
        scanFragment.setRealTimeDetectionOverlayColor(R.color.holo_blue_light);
        scanFragment.setPreviewAspectFill(false);
        scanFragment.setRealTimeDetectionEnabled(true);
        scanFragment.setFocusIndicator(focusIndicator);
        scanFragment.setAutoTriggerAnimationEnabled(true);

        // An auto trigger from real-time detection takes the same capture path as the button;
        // per-frame detection results are not used.
        scanFragment.setBorderDetectorListener(new BorderDetector.BorderDetectorListener() {
            @Override
            public void onTriggerRequested() {
                startCapture();
            }

            @Override
            public void onBorderDetectionResult(QuadrangleAnalyzeResult quadrangleAnalyzeResult) {

            }
        });

        // Each activity instance starts with a fresh document, which is the target passed to
        // takePicture.
        scanDocument = new ScanDocument();

        cameraPermissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
        if (!cameraPermissionGranted) {
            // Request code 1 is the value onRequestPermissionsResult checks; until a grant arrives
            // the flag stays false and onResume does not start the camera.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // A different request code, an empty result array or a refusal all count as denial, and
        // the screen closes.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted = true;
        } else {
            cameraPermissionGranted = false;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the one after the permission dialog closes, so a grant
        // made in that dialog starts the camera here.
        if (cameraPermissionGranted) {
            scanFragment.initializeCamera();
        }
    }

    /**
     * Inner class so it can reach ScanActivity.this for path resolution, the shared loading dialog
     * and navigation once the work is done.
     */
    class RotateImageTask extends AsyncTask<Void, Void, Void> {

        private RotationAngle rotation;

        private ScanContainer container;

        public RotateImageTask(ScanContainer container, RotationAngle rotation) {
            super();
            this.rotation = rotation;
            this.container = container;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String filePath = container.getOriginalImage().getAbsolutePath(ScanActivity.this);
            // A zero angle skips the disk write; any other angle overwrites the original file with
            // its rotated version, since input and output paths are the same.
            if (rotation != RotationAngle.ROTATION_0) {
                try {
                    GeniusScanLibrary.rotateImage(filePath, filePath, rotation);
                } catch (IOException e) {
                    // A failure is only logged, and the page goes on as it stands.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            loadingDialog.hide();

            // The container must be a ScanDocument for this cast. BorderDetectionActivity reads
            // the last entry of scanPages, so this add has to come before startActivity.
            AppState.getInstance().scanPages.add((ScanDocument) container);

            Intent intent = new Intent(ScanActivity.this, BorderDetectionActivity.class);
            // Forwarding the result target means whatever started the camera receives the result
            // from the later screens, and finish drops this screen from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }
}
