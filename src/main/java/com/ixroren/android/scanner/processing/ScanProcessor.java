/*
 * Runs the library's combined warp and enhancement from a scan's original image file to its
 * enhanced image file. It then writes the quadrangle and image type that the library returns back
 * into the scan, so the container records the values actually used.
 */
package com.ixroren.android.scanner.processing;

import android.content.Context;

import com.thegrizzlylabs.geniusscan.sdk.core.GeniusScanLibrary;
import com.thegrizzlylabs.geniusscan.sdk.core.ImageType;
import com.thegrizzlylabs.geniusscan.sdk.core.ProcessingException;
import com.thegrizzlylabs.geniusscan.sdk.core.ProcessingParameters;
import com.thegrizzlylabs.geniusscan.sdk.core.Quadrangle;
import com.thegrizzlylabs.geniusscan.sdk.core.ScanContainer;

import java.io.IOException;

public class ScanProcessor {
    public boolean detectWarpAndEnhance(Context context, ScanContainer scan) {
        try {
            String output = scan.getEnhancedImage().getAbsolutePath(context);
            String input = scan.getOriginalImage().getAbsolutePath(context);

            ImageType imageType = scan.getImageType();

            Quadrangle quadrangle = scan.getQuadrangle();
            ProcessingParameters params = new ProcessingParameters(quadrangle, imageType);

            // The library returns its own parameters, which replace the ones passed in and are
            // copied into the scan below.
            params = GeniusScanLibrary.detectWarpEnhance(input, output, params);

            scan.setQuadrangle(params.getQuadrangle());
            scan.setImageType(params.getImageType());
        } catch (IOException | ProcessingException e) {
            e.printStackTrace();
            // Returns false on an I/O or processing error; the setters above have not run yet, so
            // the scan keeps its previous quadrangle and image type.
            return false;
        }

        return true;
    }
}
