/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * Shows an enlarged part of a bitmap around a point while a corner of the page's quadrangle is
 * being dragged in a BorderDetectionImageView (through a MagnifierBorderDetectionListener); empty
 * otherwise.
 */
package com.thegrizzlylabs.geniusscan.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MagnifierView extends View {

    /** Part of the bitmap's shorter side shown across the view. */
    private static final float SHOWN_FRACTION = 0.2f;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private boolean showing;
    private float focusX;
    private float focusY;

    public MagnifierView(Context context) {
        super(context);
        init();
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        crossPaint.setColor(Color.RED);
        crossPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /** Shows the bitmap around (x, y), given as fractions of its width and height. */
    void showAt(float x, float y) {
        showing = true;
        focusX = x;
        focusY = y;
        invalidate();
    }

    void hide() {
        showing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showing || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int half = Math.max(1, Math.round(Math.min(bitmap.getWidth(), bitmap.getHeight()) * SHOWN_FRACTION / 2f));
        int halfHeight = Math.max(1, half * getHeight() / getWidth());
        int centerX = Math.round(focusX * bitmap.getWidth());
        int centerY = Math.round(focusY * bitmap.getHeight());
        Rect source = new Rect(centerX - half, centerY - halfHeight, centerX + half, centerY + halfHeight);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, source, new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
        float midX = getWidth() / 2f;
        float midY = getHeight() / 2f;
        float arm = Math.min(getWidth(), getHeight()) / 8f;
        canvas.drawLine(midX - arm, midY, midX + arm, midY, crossPaint);
        canvas.drawLine(midX, midY - arm, midX, midY + arm, crossPaint);
    }
}
