package com.i2e1.taltenia.widget.scratchcardlayout.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.i2e1.taltenia.widget.scratch.listener.ScratchCallback;

/**
 * The cover (setScratchDrawable, grey by default) is drawn over the children. While scratching is
 * enabled, each touch stroke clears a line of the scratch width from the cover. Once the cleared
 * share reaches the reveal percentage the whole cover goes and the listener hears
 * onScratchRevealed.
 */
public class ScratchCardLayout extends FrameLayout {

    private Drawable scratchDrawable;
    private float scratchWidth = 30f;
    private int revealFullAtPercent = 100;
    private boolean scratchEnabled = true;
    private ScratchCallback listener;

    private Bitmap coverBitmap;
    private Canvas coverCanvas;
    private final Path path = new Path();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private boolean started;
    private boolean revealed;
    private int lastPercent = -1;

    public ScratchCardLayout(Context context) {
        super(context);
        init();
    }

    public ScratchCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStrokeWidth(scratchWidth);
    }

    public void setScratchDrawable(Drawable drawable) {
        scratchDrawable = drawable;
        revealed = false;
        started = false;
        lastPercent = -1;
        buildCover(getWidth(), getHeight());
        invalidate();
    }

    /** Width of the scratch stroke, in pixels. */
    public void setScratchWidthDip(float width) {
        scratchWidth = width;
        erasePaint.setStrokeWidth(width);
    }

    /** Scratched share (0 to 100) at which the whole cover is removed. */
    public void setRevealFullAtPercent(int percent) {
        revealFullAtPercent = percent;
    }

    public void setScratchEnabled(boolean enabled) {
        scratchEnabled = enabled;
    }

    public void setScratchListener(ScratchCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildCover(w, h);
    }

    private void buildCover(int w, int h) {
        if (w <= 0 || h <= 0 || revealed) {
            coverBitmap = null;
            coverCanvas = null;
            return;
        }
        coverBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        coverCanvas = new Canvas(coverBitmap);
        if (scratchDrawable != null) {
            scratchDrawable.setBounds(0, 0, w, h);
            scratchDrawable.draw(coverCanvas);
        } else {
            coverCanvas.drawColor(Color.LTGRAY);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!revealed && coverBitmap != null) {
            canvas.drawBitmap(coverBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a cover is up, every touch scratches it instead of reaching the children.
        return scratchEnabled && !revealed && coverCanvas != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scratchEnabled || revealed || coverCanvas == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (!started) {
                    started = true;
                    if (listener != null) {
                        listener.onScratchStarted();
                    }
                }
                path.reset();
                path.moveTo(x, y);
                // a tap without moving still clears a dot
                path.lineTo(x + 0.1f, y + 0.1f);
                coverCanvas.drawPath(path, erasePaint);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                path.reset();
                path.moveTo(lastX, lastY);
                path.lineTo(x, y);
                coverCanvas.drawPath(path, erasePaint);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                checkProgress();
                return true;
        }
        return true;
    }

    /**
     * Counts cleared pixels on a coarse grid and reports the share; at or above the reveal
     * percentage the cover is dropped.
     */
    private void checkProgress() {
        if (coverBitmap == null) {
            return;
        }
        int w = coverBitmap.getWidth();
        int h = coverBitmap.getHeight();
        int step = Math.max(1, Math.min(w, h) / 50);
        int total = 0;
        int cleared = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                total++;
                if (Color.alpha(coverBitmap.getPixel(x, y)) == 0) {
                    cleared++;
                }
            }
        }
        int percent = total == 0 ? 0 : cleared * 100 / total;
        if (percent != lastPercent) {
            lastPercent = percent;
            if (listener != null) {
                listener.onScratchProgress(this, percent);
            }
        }
        if (percent >= revealFullAtPercent) {
            revealed = true;
            coverBitmap = null;
            coverCanvas = null;
            invalidate();
            if (listener != null) {
                listener.onScratchRevealed();
            }
        }
    }
}
