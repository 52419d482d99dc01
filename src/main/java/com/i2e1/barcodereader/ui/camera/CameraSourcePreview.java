/*
 * Starts the camera only when two things are both true: start has been given a source, and the
 * preview surface exists. These two facts are held in the startRequested and surfaceAvailable
 * flags. start, surfaceCreated and every layout pass all call startIfReady, so whichever of them
 * comes last actually starts the camera. After a start, the preview size is turned to match the
 * screen orientation and passed to the overlay, while the listener gets the size as reported.
 */
package com.i2e1.barcodereader.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * The preview fills this view. start remembers the source and starts it as soon as the surface
 * is ready; then the overlay gets the preview size and the listener hears onCameraReady.
 */
public class CameraSourcePreview extends ViewGroup {

    /** Told the preview frame size once the camera has started. */
    public interface OnCameraReadyListener {
        void onCameraReady(Size size);
    }

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared after a start attempt that does not throw, so later layouts or new
     * surfaces do not start the camera again until start is called again.
     */
    private boolean startRequested;
    /**
     * Tracks the surface's lifetime, set in surfaceCreated and cleared in surfaceDestroyed; the
     * camera can only be started while it is true.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;
    private OnCameraReadyListener cameraReadyListener;

    public CameraSourcePreview(Context context) {
        this(context, null);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void setOnCameraReadyAndStartedListener(OnCameraReadyListener listener) {
        this.cameraReadyListener = listener;
    }

    /**
     * A null source stops the one currently held, without releasing it, and then clears the field,
     * so no start follows. The overlay is replaced in either case.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException, SecurityException {
        this.overlay = overlay;
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            // If the surface does not exist yet, this does nothing, and surfaceCreated or onLayout
            // starts the camera later.
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * The field becomes null, so a later stop does nothing and the camera can only run again
     * through a new start call.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException, SecurityException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            Size size = cameraSource.getPreviewSize();
            if (overlay != null && size != null) {
                // Example: a 1280x720 preview gives min 720 and max 1280. In portrait the overlay
                // is told 720 wide by 1280 high; in landscape, 1280 by 720.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortraitMode()) {
                    // portrait frames are rotated, so width and height swap
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                // Removes any graphics left on the overlay before the new run begins.
                overlay.clear();
            }
            // Not reached if cameraSource.start throws, so the request stays pending and the next
            // layout or surface creation tries again.
            startRequested = false;
            // The listener receives the size exactly as the source reports it, not the
            // orientation-adjusted width and height given to the overlay.
            if (cameraReadyListener != null && size != null) {
                cameraReadyListener.onCameraReady(size);
            }
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException | SecurityException e) {
                android.util.Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes here; the camera is not stopped, which is left to callers of
            // stop.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Every child, here just the surface view, is laid out to fill the whole view.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, width, height);
        }
        try {
            // Retrying after each layout also picks up a start whose earlier attempt threw,
            // because startRequested is still set in that case.
            startIfReady();
        } catch (IOException | SecurityException e) {
            android.util.Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    private boolean isPortraitMode() {
        // Any orientation other than landscape, including an undefined one, is treated as
        // portrait.
        return getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
