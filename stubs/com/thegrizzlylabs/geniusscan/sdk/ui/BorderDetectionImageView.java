/*
 * Stand-in for the document-scanning library com.thegrizzlylabs.geniusscan.sdk, written for this
 * project (the library itself is not served here). Only the members the app calls.
 *
 * An ImageView that draws the page's quadrangle over the image and lets the user drag its corners;
 * a drag changes the Quadrangle given to setQuad in place.
 */
package com.thegrizzlylabs.geniusscan.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.thegrizzlylabs.geniusscan.sdk.core.Quadrangle;

public class BorderDetectionImageView extends ImageView {

    /** How close (in dp) a touch must land to a corner to grab it. */
    private static final float GRAB_RADIUS_DP = 32f;
    private static final float CORNER_RADIUS_DP = 8f;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Quadrangle quad;
    private MagnifierBorderDetectionListener listener;
    private int draggedCorner = -1;

    public BorderDetectionImageView(Context context) {
        super(context);
        init();
    }

    public BorderDetectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderDetectionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        cornerPaint.setStyle(Paint.Style.FILL);
        applyColor(Color.BLUE);
    }

    public void setQuad(Quadrangle quad) {
        this.quad = quad;
        invalidate();
    }

    /** The quadrangle's colour, as a colour resource id. */
    public void setColor(int colorResId) {
        applyColor(getContext().getColor(colorResId));
        invalidate();
    }

    public void setListener(MagnifierBorderDetectionListener listener) {
        this.listener = listener;
    }

    private void applyColor(int color) {
        linePaint.setColor(color);
        cornerPaint.setColor(color);
        cornerPaint.setAlpha(160);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (quad == null || getDrawable() == null) {
            return;
        }
        float[] points = toView();
        if (points == null) {
            return;
        }
        Path outline = new Path();
        outline.moveTo(points[0], points[1]);
        for (int corner = 1; corner < 4; corner++) {
            outline.lineTo(points[corner * 2], points[corner * 2 + 1]);
        }
        outline.close();
        canvas.drawPath(outline, linePaint);
        float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        for (int corner = 0; corner < 4; corner++) {
            canvas.drawCircle(points[corner * 2], points[corner * 2 + 1], radius, cornerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (quad == null || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCorner = nearestCorner(event.getX(), event.getY());
                if (draggedCorner < 0) {
                    return super.onTouchEvent(event);
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                moveCorner(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner < 0) {
                    return super.onTouchEvent(event);
                }
                moveCorner(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedCorner < 0) {
                    return super.onTouchEvent(event);
                }
                draggedCorner = -1;
                if (listener != null) {
                    listener.onCornerReleased();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int nearestCorner(float x, float y) {
        float[] points = toView();
        if (points == null) {
            return -1;
        }
        float grab = GRAB_RADIUS_DP * getResources().getDisplayMetrics().density;
        int nearest = -1;
        float nearestDistance = grab * grab;
        for (int corner = 0; corner < 4; corner++) {
            float dx = points[corner * 2] - x;
            float dy = points[corner * 2 + 1] - y;
            float distance = dx * dx + dy * dy;
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = corner;
            }
        }
        return nearest;
    }

    private void moveCorner(float viewX, float viewY) {
        Drawable drawable = getDrawable();
        Matrix inverse = new Matrix();
        if (!getImageMatrix().invert(inverse)) {
            return;
        }
        float[] point = {viewX - getPaddingLeft(), viewY - getPaddingTop()};
        inverse.mapPoints(point);
        quad.setCorner(draggedCorner, point[0] / drawable.getIntrinsicWidth(),
                point[1] / drawable.getIntrinsicHeight());
        if (listener != null) {
            listener.onCornerMoved(quad.getX(draggedCorner), quad.getY(draggedCorner));
        }
        invalidate();
    }

    /** The corners in view coordinates, or null when the image has no size. */
    private float[] toView() {
        Drawable drawable = getDrawable();
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        float[] points = new float[8];
        for (int corner = 0; corner < 4; corner++) {
            points[corner * 2] = quad.getX(corner) * width;
            points[corner * 2 + 1] = quad.getY(corner) * height;
        }
        getImageMatrix().mapPoints(points);
        for (int corner = 0; corner < 4; corner++) {
            points[corner * 2] += getPaddingLeft();
            points[corner * 2 + 1] += getPaddingTop();
        }
        return points;
    }
}
