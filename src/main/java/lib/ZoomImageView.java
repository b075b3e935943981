/*
 * Image view that lets the user pinch-zoom, double-tap-zoom and drag a picture, all by changing
 * one Matrix that is then applied with setImageMatrix. Gesture detectors and onTouchEvent change
 * the matrix, and fixTranslation then clamps its offset so no gap opens at the left or top edge. A
 * larger image also cannot be dragged past its right or bottom edge. Pinch scaling is held between
 * minScale and maxScale, and the current scale is read from the matrix's X scale.
 * resetZoomAndPosition rebuilds the matrix to fit the image to the view's width, so it needs a
 * drawable and a measured size.
 */
package lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomImageView extends androidx.appcompat.widget.AppCompatImageView {

    private Matrix matrix = new Matrix();
    /**
     * Reused buffer for getScale; fixTranslation uses its own array.
     */
    private float[] matrixValues = new float[9];
    private float minScale = 1.f;
    private float maxScale = 3.f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private PointF last = new PointF();
    private boolean isDragging = false;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(android.widget.ImageView.ScaleType.MATRIX);
        // Replaces the field's matrix so the view and the gesture code share the same instance.
        setImageMatrix(matrix = new Matrix());

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                float oldScale = getScale();
                float newScale = oldScale * scaleFactor;

                // Example: old scale 2.5 and factor 1.4 would give 3.5, above maxScale 3, so the
                // factor becomes 3 / 2.5 = 1.2 and the scale lands exactly on 3.
                if (newScale < minScale) {
                    scaleFactor = minScale / oldScale;
                } else if (newScale > maxScale) {
                    scaleFactor = maxScale / oldScale;
                }

                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float currentScale = getScale();
                // Below 1.8 the image goes to 2.0, otherwise back to 1.0: from 1.0 the factor is
                // 2.0, from 2.5 it is 0.4. minScale and maxScale are not applied here.
                float targetScale = (currentScale < 1.8f) ? 2.0f : 1.0f;
                float scaleFactor = targetScale / currentScale;
                matrix.postScale(scaleFactor, scaleFactor, e.getX(), e.getY());
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    private float getScale() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private void fixTranslation() {
        float[] values = new float[9];
        matrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];

        float scale = values[Matrix.MSCALE_X];
        // Without a drawable the size counts as 0, so both offsets are pinned to 0.
        float imageWidth = (getDrawable() != null) ? getDrawable().getIntrinsicWidth() * scale : 0;
        float imageHeight = (getDrawable() != null) ? getDrawable().getIntrinsicHeight() * scale : 0;

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // Example: view 1000 wide and image 1500 wide keep the X offset within -500..0; an image
        // 800 wide gives the range 0..0, pinning it to the left. Any positive offset, such as
        // fitImageToView's vertical centering, is pulled back to 0 by the next gesture.
        float minTransX = Math.min(0, viewWidth - imageWidth);
        float maxTransX = 0;
        float minTransY = Math.min(0, viewHeight - imageHeight);
        float maxTransY = 0;

        float newTransX = transX;
        if (transX > maxTransX) newTransX = maxTransX;
        else if (transX < minTransX) newTransX = minTransX;

        float newTransY = transY;
        if (transY > maxTransY) newTransY = maxTransY;
        else if (transY < minTransY) newTransY = minTransY;

        // Moves only by the clamped difference, so the scale is unchanged.
        matrix.postTranslate(newTransX - transX, newTransY - transY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the panning logic below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                isDragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) { // Single finger for panning
                    float dx = event.getX() - last.x;
                    float dy = event.getY() - last.y;
                    // Dragging happens only while zoomed above minScale; last is still updated, so
                    // the image does not jump when panning starts later.
                    if (getScale() > minScale) {
                        isDragging = true;
                        matrix.postTranslate(dx, dy);
                        fixTranslation();
                        setImageMatrix(matrix);
                    }
                    last.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
        }

        // Request parent to not intercept touch events during zoom/pan
        if (event.getPointerCount() > 1) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }

        // Consuming ACTION_DOWN is what makes the view receive the later move and up events.
        return true; // Indicate that we've handled the event
    }
    public void resetZoomAndPosition() {
        matrix.reset();
        // fitImageToView returns early with no drawable or a zero-size drawable, leaving the
        // identity matrix from reset.
        fitImageToView();
        setImageMatrix(matrix);
    }

    public void fitImageToView() {
        if (getDrawable() == null) return;

        float vw = getWidth();
        float vh = getHeight();
        float dw = getDrawable().getIntrinsicWidth();
        float dh = getDrawable().getIntrinsicHeight();

        if (dw == 0 || dh == 0) return;

        // Example: view 1080×1920 and drawable 540×600 give scale 2, scaled height 1200 and dy =
        // (1920 - 1200) / 2 = 360.
        float scale = vw / dw; // Always fit by width
        // If the scaled image is shorter than the view, center it vertically
        float scaledImageHeight = dh * scale;
        float dy = (scaledImageHeight < vh) ? (vh - scaledImageHeight) / 2 : 0;

        matrix.setScale(scale, scale);
        matrix.postTranslate(0, dy);
    }
    /**
     * The new limit does not change the current matrix; it applies from the next pinch.
     */
    public void setMaxScale(float ms)
    {
        maxScale = ms;
    }
    public void setMinScale(float ms)
    {
        minScale = ms;
    }
}
