/*
 * An image viewer with pinch zoom, double-tap zoom and drag panning, all applied through one image
 * Matrix. fitImage resets the matrix so the drawable fits the view and is centred, which is scale
 * 1; zoomBy and drag handling then post further scales and translations onto it. After each change
 * keepInBounds shifts the image back so it is centred when smaller than the view and leaves no gap
 * when larger. onTouchEvent feeds both gesture detectors and asks the parent not to intercept
 * while zoomed, so a surrounding scrolling container does not steal the drag.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows the image fitted and centred; a pinch zooms between 1x and 4x, a double tap toggles 1x
 * and 2.5x, and a drag pans the zoomed image without leaving empty space at its edges.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Bounds for scale, which is relative to the fitted size, not to the drawable's pixels.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * Holds the whole transform: fit scale times zoom, plus translation. values is scratch space
     * reused for reading it.
     */
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    /**
     * Last touch position, used to turn each move event into a pan delta.
     */
    private final PointF last = new PointF();
    /** zoom on top of the fitted size */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Clickable, so the view receives the whole touch sequence.
        super.setClickable(true);
        // MATRIX scale type makes the view draw the drawable through the image matrix instead of a
        // built-in fit.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap while zoomed goes back to 1x; at 1x it zooms to 2.5x. The factor is
                // target over current: from 1x it is 2.5, from 3x it is 1/3.
                float target = scale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE;
                zoomBy(target / scale, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new drawable resets the zoom to fitted 1x.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change, such as rotation, also drops any zoom and refits.
        fitImage();
    }

    /**
     * Resets to 1x: the whole image fitted inside the view and centred.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (matrix == null) {
            // called from the super constructor before the fields exist
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // The zoom is reset even when there is nothing to fit, so a later drawable starts from 1x.
        scale = 1f;
        matrix.reset();
        // With no drawable, no size yet, or no intrinsic size, the identity matrix is applied and
        // no fitting is done.
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            setImageMatrix(matrix);
            return;
        }
        // The smaller ratio keeps the whole image visible: a 2160x1080 image in a 1080x1920 view
        // gives min(0.5, 1.78) = 0.5, showing 1080x540, then shifted down by (1920 - 540) / 2 =
        // 690.
        float fit = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        matrix.setScale(fit, fit);
        matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * fit) / 2f,
                (viewHeight - drawable.getIntrinsicHeight() * fit) / 2f);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The requested factor is cut to what keeps scale within 1 to 4: at 3x a factor of 2
        // becomes 4/3, ending at 4x.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        // Scaling about the focus point keeps the spot under the fingers or the tap in place
        // before the bounds are corrected.
        matrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
        setImageMatrix(matrix);
    }

    private float imageWidth() {
        matrix.getValues(values);
        // The matrix's X scale already includes the fit factor, so this is the on-screen width in
        // pixels; it is 0 when no drawable is set.
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
    }

    private float imageHeight() {
        matrix.getValues(values);
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y];
    }

    /**
     * An image smaller than the view is centred on that axis; a larger one may not show empty
     * space past its edges.
     */
    private void keepInBounds() {
        float width = imageWidth();
        float height = imageHeight();
        matrix.getValues(values);
        // Both axes are corrected independently, so one axis can be centred while the other is
        // clamped.
        float dx = boundsFix(values[Matrix.MTRANS_X], getWidth(), width);
        float dy = boundsFix(values[Matrix.MTRANS_Y], getHeight(), height);
        matrix.postTranslate(dx, dy);
    }

    private static float boundsFix(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            // Content that fits is centred: view 1000 and content 600 need a translation of 200,
            // so the fix is 200 - trans.
            return (viewSize - contentSize) / 2f - trans;
        }
        // Larger content must satisfy viewSize - contentSize <= trans <= 0: with view 1000 and
        // content 2000, a trans of -1200 is moved by +200 and a trans of 100 by -100.
        float min = viewSize - contentSize;
        if (trans < min) {
            return min - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        return 0;
    }

    /**
     * Whether a drag by -direction pixels would pan the image: a negative direction asks about
     * moving toward its left edge, a positive one toward its right edge.
     */
    public boolean canPanHorizontally(int direction) {
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float width = imageWidth();
        // An image no wider than the view cannot pan horizontally in either direction.
        if (width <= getWidth()) {
            return false;
        }
        // A translation within 1 px of 0 means the left edge is already showing; the 1 px allows
        // for rounding.
        if (x >= -1 && direction < 0) {
            return false;
        }
        // The right edge is showing when the hidden left part plus the view width reaches the
        // image width, again with 1 px of slack.
        return !(Math.abs(x) + getWidth() + 1 >= width && direction > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so pinches and double taps are found alongside the
        // manual pan below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                // Only when zoomed does a touch claim the gesture from the parent; at 1x the
                // parent may still take swipes.
                if (scale > MIN_SCALE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch and with more than one finger, so scaling and
                // dragging never fight over the matrix.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - last.x;
                    float dy = event.getY() - last.y;
                    matrix.postTranslate(dx, dy);
                    keepInBounds();
                    setImageMatrix(matrix);
                }
                // last is updated even when no pan was applied, so the pan resumes without a jump
                // once the pinch ends.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the remaining finger continues the pan from where it is
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The parent is allowed to intercept again when the gesture ends or is cancelled.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        // Every event is consumed, so this view keeps receiving the rest of the gesture.
        return true;
    }
}
