/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * The view a ScanFragment shows camera focus on. Without a camera nothing is ever focused, so it
 * stays empty.
 */
package com.thegrizzlylabs.geniusscan.sdk.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusIndicator extends View {

    public FocusIndicator(Context context) {
        super(context);
    }

    public FocusIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
