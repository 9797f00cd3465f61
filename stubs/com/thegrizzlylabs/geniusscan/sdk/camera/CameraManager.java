/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * The camera a ScanFragment drives, and the callback through which it reports. This stand-in has no
 * camera: see ScanFragment for where its pictures come from.
 */
package com.thegrizzlylabs.geniusscan.sdk.camera;

import android.hardware.Camera;

import com.thegrizzlylabs.geniusscan.sdk.core.ScanContainer;

public final class CameraManager {

    CameraManager() {
    }

    public interface Callback {

        /** The camera is ready to take pictures (camera is null: there is no hardware camera). */
        void onCameraReady(CameraManager cameraManager, Camera camera);

        /** No picture can be taken. */
        void onCameraFailure(CameraManager cameraManager);

        /**
         * The picture is in scanContainer's original image file; turning it clockwise by
         * orientationDegrees makes it upright.
         */
        void onPictureTaken(CameraManager cameraManager, int orientationDegrees, ScanContainer scanContainer);

        /** A picture is being taken. */
        void onShutterTriggered(CameraManager cameraManager);
    }
}
