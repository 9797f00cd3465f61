/*
 * Stand-in for the bottom sheet library com.flipboard.bottomsheet, written for this project (the
 * library itself is not served here). Only what the app uses: a layout holding its children, made
 * from code or from a layout.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Has no way to show a sheet, unlike the library's layout, which slides a sheet view up over its
 * content.
 */
public class BottomSheetLayout extends FrameLayout {

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
