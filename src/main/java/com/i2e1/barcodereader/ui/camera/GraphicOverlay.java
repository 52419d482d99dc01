/*
 * Draws a changing set of graphics over a camera preview and supplies the scale from preview
 * pixels to view pixels. add, remove, clear and setCameraInfo may run off the UI thread. Each
 * changes the shared state under one lock and then posts a redraw. onDraw recomputes both scale
 * factors from the current view size and preview size under the same lock, then draws each graphic
 * in insertion order.
 */
package com.i2e1.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds graphics added from any thread and draws them all on each frame. setCameraInfo tells it
 * the preview size, so a graphic can map preview coordinates to view coordinates.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    /**
     * Kept in insertion order, so later graphics draw on top; adding the same instance twice keeps
     * a single entry.
     */
    private final Set<T> graphics = new LinkedHashSet<>();
    /**
     * Zero until setCameraInfo is called. While either dimension is zero, onDraw leaves the scale
     * factors at their last values, which start at 1.
     */
    private int previewWidth;
    private int previewHeight;
    private int facing = CameraSource.CAMERA_FACING_BACK;
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    /**
     * One item drawn on the overlay; subclasses draw themselves in view coordinates.
     */
    public static abstract class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Preview-frame horizontal size in view pixels. */
        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor;
        }

        /** Preview-frame vertical size in view pixels. */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        /** Asks the overlay to redraw; callable from any thread. */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context) {
        super(context);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /** Size of the camera preview frames and which camera delivers them. */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Example: a view 1080 pixels wide over a 720-wide preview gives a width factor of
            // 1.5, so scaleX(100) returns 150.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = (float) getWidth() / previewWidth;
                heightScaleFactor = (float) getHeight() / previewHeight;
            }
            // Graphics are drawn while the lock is held, so an add or remove from another thread
            // waits until the frame is finished.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
