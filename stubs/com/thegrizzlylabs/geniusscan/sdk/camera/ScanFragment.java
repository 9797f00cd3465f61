/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * The camera screen's fragment. There is no camera here: a "picture" is an image file named by a
 * string extra
 *
 *     "com.thegrizzlylabs.geniusscan.sdk.camera.PICTURE_PATH"  (absolute path of a JPEG/PNG file)
 *
 * in the fragment's arguments or, when they have none, in the intent of the activity that hosts the
 * fragment. A test starts the scanning activity with an intent carrying that extra, calls
 * initializeCamera (the activity does it in onResume), and triggers takePicture; the picture file is
 * copied into the container's original image file and, on the main looper, the host's
 * CameraManager.Callback gets onPictureTaken with the rotation read from the file's EXIF
 * orientation (0 when it has none). Without a readable picture file the callback gets
 * onCameraFailure instead.
 *
 * The preview shows that picture file. There are no live frames, so real-time border detection,
 * its overlay colour, the auto-trigger animation and the focus indicator have nothing to act on; the
 * settings are kept as given.
 */
package com.thegrizzlylabs.geniusscan.sdk.camera;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.thegrizzlylabs.geniusscan.sdk.camera.realtime.BorderDetector;
import com.thegrizzlylabs.geniusscan.sdk.core.ScanContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScanFragment extends Fragment {

    /** Implemented by the activity hosting the fragment. */
    public interface CameraCallbackProvider {
        CameraManager.Callback getCameraManagerCallback();
    }

    private static final String PICTURE_PATH = "com.thegrizzlylabs.geniusscan.sdk.camera.PICTURE_PATH";

    private final CameraManager cameraManager = new CameraManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraManager.Callback callback;

    private int realTimeDetectionOverlayColor;
    private boolean previewAspectFill = true;
    private boolean realTimeDetectionEnabled;
    private boolean autoTriggerAnimationEnabled;
    private FocusIndicator focusIndicator;
    private BorderDetector.BorderDetectorListener borderDetectorListener;

    private ImageView preview;

    public ScanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        File picture = pictureFile();
        if (picture != null) {
            preview = new ImageView(inflater.getContext());
            showPreview(picture);
            root.addView(preview, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            TextView message = new TextView(inflater.getContext());
            message.setTextColor(Color.WHITE);
            message.setGravity(Gravity.CENTER);
            message.setText("No camera picture available");
            root.addView(message, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return root;
    }

    /** Connects to the host's camera callback and reports whether pictures can be taken. */
    public void initializeCamera() {
        callback = hostCallback();
        File picture = pictureFile();
        if (picture != null && picture.canRead()) {
            callback.onCameraReady(cameraManager, null);
        } else {
            callback.onCameraFailure(cameraManager);
        }
    }

    /** Puts the picture into scanContainer's original image file, then reports it. */
    public void takePicture(final ScanContainer scanContainer) {
        final CameraManager.Callback target = callback != null ? callback : hostCallback();
        File picture = pictureFile();
        if (picture == null || !picture.canRead()) {
            target.onCameraFailure(cameraManager);
            return;
        }
        target.onShutterTriggered(cameraManager);
        try {
            copy(picture, new File(scanContainer.getOriginalImage().getAbsolutePath(requireContext())));
        } catch (IOException e) {
            target.onCameraFailure(cameraManager);
            return;
        }
        final int orientationDegrees = orientationDegrees(picture);
        mainHandler.post(() -> target.onPictureTaken(cameraManager, orientationDegrees, scanContainer));
    }

    /** A resource id of a colour. */
    public void setRealTimeDetectionOverlayColor(int colorResId) {
        realTimeDetectionOverlayColor = colorResId;
    }

    /** true: the preview fills the fragment (cropping the picture); false: the whole picture shows. */
    public void setPreviewAspectFill(boolean aspectFill) {
        previewAspectFill = aspectFill;
        if (preview != null) {
            preview.setScaleType(aspectFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        }
    }

    public void setRealTimeDetectionEnabled(boolean enabled) {
        realTimeDetectionEnabled = enabled;
    }

    public void setFocusIndicator(FocusIndicator focusIndicator) {
        this.focusIndicator = focusIndicator;
    }

    public void setAutoTriggerAnimationEnabled(boolean enabled) {
        autoTriggerAnimationEnabled = enabled;
    }

    public void setBorderDetectorListener(BorderDetector.BorderDetectorListener listener) {
        borderDetectorListener = listener;
    }

    private CameraManager.Callback hostCallback() {
        FragmentActivity host = getActivity();
        if (!(host instanceof CameraCallbackProvider)) {
            throw new IllegalStateException("The activity hosting ScanFragment must implement "
                    + "ScanFragment.CameraCallbackProvider");
        }
        return ((CameraCallbackProvider) host).getCameraManagerCallback();
    }

    /** The picture file named in the arguments, else in the host activity's intent; null if none. */
    private File pictureFile() {
        String path = getArguments() != null ? getArguments().getString(PICTURE_PATH) : null;
        if (path == null && getActivity() != null && getActivity().getIntent() != null) {
            path = getActivity().getIntent().getStringExtra(PICTURE_PATH);
        }
        return path != null ? new File(path) : null;
    }

    private void showPreview(File picture) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= 1024) {
            options.inSampleSize *= 2;
        }
        preview.setImageBitmap(BitmapFactory.decodeFile(picture.getAbsolutePath(), options));
        preview.setScaleType(previewAspectFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static int orientationDegrees(File picture) {
        try {
            int orientation = new ExifInterface(picture.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
