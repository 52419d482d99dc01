/*
 * A custom image view that shows one image fitted and centred, draws a movable crop window over
 * it, and writes the windowed area to a URI. Images are decoded and saved on one shared worker
 * thread. Results are posted back to the main thread, which is where loadedBitmap, shownBitmap,
 * sampleSize, rotatedDegrees and cropWindow change. The window is kept in pixels of shownBitmap,
 * the rotated and sampled-down image: imageMatrix maps those pixels to the screen for drawing and
 * hit tests, inverseMatrix maps touch movement back, and multiplying by sampleSize gives
 * original-image pixels. Loading or rotating rebuilds shownBitmap and resets the window.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * setImageUriAsync loads the image (sampled down to at most MAX_SIDE pixels a side) off the main
 * thread. The user drags the window to move it and its corners to resize it; with a fixed aspect
 * ratio the window keeps that ratio. saveCroppedImageAsync cuts the window out of the image and
 * writes it. Both report back on the main thread through their listeners.
 */
public class CropImageView extends AppCompatImageView {

    /** When the rule-of-thirds lines inside the window show. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    /** How the requested output width and height are applied to the cropped image. */
    public enum RequestSizeOptions {
        /** Keep the cropped size. */
        NONE,
        /** Shrink to fit inside the requested size, keeping the aspect ratio; never enlarge. */
        RESIZE_INSIDE,
        /** Scale to fit inside the requested size, keeping the aspect ratio. */
        RESIZE_FIT,
        /** Scale to exactly the requested size. */
        RESIZE_EXACT
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Outcome of a crop: the source image, the written file (or the error) and the window.
     */
    public static class CropResult {
        /**
         * Set once by the constructor; the array and the rects are stored as passed, not copied.
         */
        private final Uri originalUri;
        private final Uri uri;
        /**
         * Non-null when the crop failed; saveCroppedImageAsync then passes a null uri.
         */
        private final Exception error;
        private final float[] cropPoints;
        private final Rect cropRect;
        private final Rect wholeImageRect;
        private final int rotation;
        private final int sampleSize;

        CropResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                   int rotation, Rect wholeImageRect, int sampleSize) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.wholeImageRect = wholeImageRect;
            this.sampleSize = sampleSize;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        /** The file the cropped image was written to. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        /** The window's corners in the original image, x and y in turn, clockwise from top-left. */
        public float[] getCropPoints() {
            return cropPoints;
        }

        /** The window in pixels of the original image, after rotation. */
        public Rect getCropRect() {
            return cropRect;
        }

        public Rect getWholeImageRect() {
            return wholeImageRect;
        }

        /**
         * Degrees the image was turned before cropping, 0..359 when set through the view.
         */
        public int getRotation() {
            return rotation;
        }

        /** How much the image was sampled down when loaded (1 = full size). */
        public int getSampleSize() {
            return sampleSize;
        }
    }

    /**
     * Longest side, in pixels, that a loaded image may keep; larger images are halved until both
     * sides fit.
     */
    private static final int MAX_SIDE = 2048;
    /**
     * One thread shared by every view, so loads and saves run one at a time, in the order they
     * were submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Posts worker results back to the main thread, the only thread that changes view state.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps shownBitmap pixels to view pixels; inverseMatrix is kept as its inverse so that touch
     * deltas can be mapped back.
     */
    private final Matrix imageMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Uri imageUri;
    /** the loaded image, sampled down and not rotated */
    private Bitmap loadedBitmap;
    /** loadedBitmap turned by rotatedDegrees; the window lives in its pixels */
    private Bitmap shownBitmap;
    /**
     * How many times smaller loadedBitmap is than the original, a power of two; multiplying window
     * coordinates by it gives original pixels.
     */
    private int sampleSize = 1;
    /**
     * Kept in 0..359 by setRotatedDegrees.
     */
    private int rotatedDegrees = 0;
    /**
     * The crop window, in shownBitmap pixels.
     */
    private final RectF cropWindow = new RectF();

    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean fixAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    /**
     * Minimum window size in original pixels: the larger of the result and window minimums given
     * to setOptions.
     */
    private int minCropResultWidth = 40;
    private int minCropResultHeight = 40;

    private OnSetImageUriCompleteListener setImageListener;
    private OnCropImageCompleteListener cropListener;

    /**
     * Which part of the window a drag holds: nothing, the whole window, or one of the four
     * corners.
     */
    private static final int HANDLE_NONE = 0, HANDLE_MOVE = 1, HANDLE_TL = 2, HANDLE_TR = 3, HANDLE_BL = 4, HANDLE_BR = 5;
    private int activeHandle = HANDLE_NONE;
    /**
     * Last touch position in view pixels, used to turn each move into a delta.
     */
    private float lastX, lastY;
    /**
     * Reach of a corner handle in view pixels; it also sets the length of the drawn corner marks.
     */
    private final float touchRadius;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 24 dp in pixels, for example 72 px at density 3.
        touchRadius = 24 * density;
        // MATRIX scale type makes the view draw with the matrix that updateMatrix sets.
        setScaleType(ScaleType.MATRIX);
        dimPaint.setColor(Color.argb(119, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(170, 255, 255, 255));
        borderPaint.setStrokeWidth(3 * density);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(Color.argb(170, 255, 255, 255));
        guidePaint.setStrokeWidth(1 * density);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStrokeWidth(5 * density);
    }

    // ----- settings -----

    /** Applies the crop window rules of the options. */
    public void setOptions(CropImageOptions options) {
        guidelines = options.guidelines;
        fixAspectRatio = options.fixAspectRatio;
        aspectRatioX = options.aspectRatioX;
        aspectRatioY = options.aspectRatioY;
        // The two minimums are merged into one; for example, a result minimum of 100 and a window
        // minimum of 40 give 100. clampWindow and moveHandle divide the value by sampleSize.
        minCropResultWidth = Math.max(options.minCropResultWidth, options.minCropWindowWidth);
        minCropResultHeight = Math.max(options.minCropResultHeight, options.minCropWindowHeight);
        // Any window the user has drawn is replaced by the default window for the new ratio.
        resetCropWindow();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** Fixes the window to x:y; x or y of 0 or less frees it. */
    public void setAspectRatio(int x, int y) {
        // A non-positive part frees the window but leaves the old ratio values stored, unused.
        fixAspectRatio = x > 0 && y > 0;
        if (fixAspectRatio) {
            aspectRatioX = x;
            aspectRatioY = y;
        }
        resetCropWindow();
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    // ----- image -----

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * Loads the image off the main thread; the listener hears the outcome on the main thread.
     */
    public void setImageUriAsync(final Uri uri) {
        // Set before the work starts, so that the posted result can tell whether it is still the
        // latest request.
        imageUri = uri;
        final Context context = getContext().getApplicationContext();
        WORKER.execute(() -> {
            Bitmap bitmap = null;
            int sample = 1;
            Exception error = null;
            try {
                BitmapFactory.Options bounds = BitmapUtils.decodeBoundsFromUri(context, uri);
                // Doubles the sample until both sides fit. For example, 5000 x 3000: 5000 > 2048
                // gives 2, 2500 > 2048 gives 4, and then 1250 x 750 fits. Unreadable bounds of -1
                // leave the sample at 1.
                while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
                    sample *= 2;
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = sample;
                // The bounds pass closed its own stream, so uri is opened again for the pixels.
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(stream, null, decode);
                }
                // decodeStream returns null instead of throwing for data it cannot read, so that
                // case becomes an IOException here.
                if (bitmap == null) {
                    throw new IOException("Failed to decode image: " + uri);
                }
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = bitmap;
            final int resultSample = sample;
            final Exception resultError = error;
            mainHandler.post(() -> {
                // Compared by reference, so a later call with an equal but separate Uri object
                // also drops this result.
                if (uri != imageUri) {
                    // a newer image was asked for meanwhile
                    return;
                }
                // On error the bitmap, rotation and window stay as they were; the listener still
                // hears the error.
                if (resultError == null) {
                    loadedBitmap = result;
                    sampleSize = resultSample;
                    rotatedDegrees = 0;
                    showBitmap();
                }
                if (setImageListener != null) {
                    setImageListener.onSetImageUriComplete(CropImageView.this, uri, resultError);
                }
            });
        });
    }

    /** Shows an image already in memory (sample size 1). */
    public void setImageBitmap(Bitmap bitmap) {
        // A final field is still null while the superclass constructor runs, because field
        // initialisers have not run yet; this check detects such a call that way.
        if (imageMatrix == null) {
            // called from the super constructor
            super.setImageBitmap(bitmap);
            return;
        }
        loadedBitmap = bitmap;
        // A bitmap given directly counts as full size, so getCropRect returns that bitmap's own
        // pixels.
        sampleSize = 1;
        rotatedDegrees = 0;
        showBitmap();
    }

    /**
     * Rebuilds shownBitmap from loadedBitmap and rotatedDegrees, then refits the view and resets
     * the window, so callers must set those two fields first.
     */
    private void showBitmap() {
        if (loadedBitmap == null) {
            shownBitmap = null;
            super.setImageBitmap(null);
            return;
        }
        // No turn means no copy: shownBitmap is then loadedBitmap itself.
        if (rotatedDegrees % 360 == 0) {
            shownBitmap = loadedBitmap;
        } else {
            Matrix rotation = new Matrix();
            rotation.setRotate(rotatedDegrees);
            // The rotated copy has its bounds moved to start at 0, 0. For example, 400 x 300
            // turned 90 becomes 300 x 400, and getCropPoints undoes the same placement.
            shownBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), rotation, true);
        }
        super.setImageBitmap(shownBitmap);
        updateMatrix();
        // The window is reset after every load or rotation, so a window the user has drawn is
        // lost.
        resetCropWindow();
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    /** Turns the image to this many degrees (multiples of 90) from how it was loaded. */
    public void setRotatedDegrees(int degrees) {
        // Normalises into 0..359; for example, -90 gives 270 and 450 gives 90.
        int normalized = ((degrees % 360) + 360) % 360;
        // An unchanged angle skips the rebuild, which would also reset the window.
        if (normalized != rotatedDegrees) {
            rotatedDegrees = normalized;
            showBitmap();
        }
    }

    /** Turns the image by degrees more; negative turns counter-clockwise. */
    public void rotateImage(int degrees) {
        // For example, 270 plus 90 gives 360, which setRotatedDegrees normalises to 0.
        setRotatedDegrees(rotatedDegrees + degrees);
    }

    // ----- crop window -----

    /** The whole image in pixels of the original (after rotation); null before an image loads. */
    public Rect getWholeImageRect() {
        if (shownBitmap == null) {
            return null;
        }
        // Scaled by sampleSize; for example, a 1250 x 750 shown image at sample 4 gives 5000 x
        // 3000, so the sides are always multiples of sampleSize.
        return new Rect(0, 0, shownBitmap.getWidth() * sampleSize, shownBitmap.getHeight() * sampleSize);
    }

    /** The window in pixels of the original image (after rotation); null before an image loads. */
    public Rect getCropRect() {
        if (shownBitmap == null) {
            return null;
        }
        // Each edge is scaled and then rounded; for example, left 100.4 at sample 4 gives 402.
        return new Rect(Math.round(cropWindow.left * sampleSize), Math.round(cropWindow.top * sampleSize),
                Math.round(cropWindow.right * sampleSize), Math.round(cropWindow.bottom * sampleSize));
    }

    /** Places the window at rect, given in pixels of the original image (after rotation). */
    public void setCropRect(Rect rect) {
        if (shownBitmap == null || rect == null) {
            return;
        }
        // Divided back into shownBitmap pixels and then clamped, so a rect that is too large or
        // lies outside the image is shrunk or moved into it.
        cropWindow.set(rect.left / (float) sampleSize, rect.top / (float) sampleSize,
                rect.right / (float) sampleSize, rect.bottom / (float) sampleSize);
        clampWindow();
        invalidate();
    }

    /**
     * The window's corners mapped back into the unrotated original image, x and y in turn,
     * clockwise from the window's top-left.
     */
    public float[] getCropPoints() {
        if (shownBitmap == null) {
            return null;
        }
        // Corners in shownBitmap pixels, clockwise from top-left.
        float[] points = new float[]{
                cropWindow.left, cropWindow.top,
                cropWindow.right, cropWindow.top,
                cropWindow.right, cropWindow.bottom,
                cropWindow.left, cropWindow.bottom};
        Matrix back = new Matrix();
        // shown = rotate(loaded) moved into positive space; undo both
        Matrix forward = new Matrix();
        forward.setRotate(rotatedDegrees);
        // loadedBitmap is non-null whenever shownBitmap is, because showBitmap derives one from
        // the other.
        RectF bounds = new RectF(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight());
        forward.mapRect(bounds);
        // The shift matches the placement of the rotated bounds at 0, 0. For 400 x 300 turned 90,
        // the bounds run from x -300 to 0, so the shift is +300.
        forward.postTranslate(-bounds.left, -bounds.top);
        // The inverse maps shown pixels back to loadedBitmap pixels. At 90 degrees, the shown
        // top-left 0, 0 maps to 0, 300, the loaded image's bottom-left corner.
        forward.invert(back);
        back.mapPoints(points);
        // Scaled last, into original pixels.
        for (int i = 0; i < points.length; i++) {
            points[i] *= sampleSize;
        }
        return points;
    }

    /** The window as a new bitmap, in pixels of the loaded image; null before an image loads. */
    public Bitmap getCroppedImage() {
        if (shownBitmap == null) {
            return null;
        }
        Rect r = new Rect(Math.round(cropWindow.left), Math.round(cropWindow.top),
                Math.round(cropWindow.right), Math.round(cropWindow.bottom));
        // Rounding can push an edge just past the bitmap; intersect trims it back inside.
        r.intersect(0, 0, shownBitmap.getWidth(), shownBitmap.getHeight());
        if (r.width() <= 0 || r.height() <= 0) {
            return null;
        }
        // Pixels of the rotated, sampled image, so the crop is at most MAX_SIDE on a side before
        // any resize.
        return Bitmap.createBitmap(shownBitmap, r.left, r.top, r.width(), r.height());
    }

    /**
     * Crops the window, sizes it as requested and writes it to uri off the main thread; the
     * listener gets the CropResult on the main thread.
     */
    public void saveCroppedImageAsync(final Uri uri, final Bitmap.CompressFormat format, final int quality,
                                      final int reqWidth, final int reqHeight, final RequestSizeOptions options) {
        // Everything the worker needs is read here on the main thread, so later touches or loads
        // cannot change this save.
        final Bitmap cropped = getCroppedImage();
        final float[] points = getCropPoints();
        final Rect rect = getCropRect();
        final Rect whole = getWholeImageRect();
        final int rotation = rotatedDegrees;
        final int sample = sampleSize;
        final Uri original = imageUri;
        final Context context = getContext().getApplicationContext();
        WORKER.execute(() -> {
            Exception error = null;
            try {
                // With no image, or an empty window, the listener gets an error result instead of
                // the call throwing.
                if (cropped == null) {
                    throw new IllegalStateException("No image to crop");
                }
                Bitmap output = resize(cropped, reqWidth, reqHeight, options);
                try (OutputStream stream = context.getContentResolver().openOutputStream(uri)) {
                    // openOutputStream can return null; that is treated as a write failure.
                    if (stream == null) {
                        throw new IOException("Cannot write to " + uri);
                    }
                    // A null format falls back to JPEG; quality is passed to compress unchecked.
                    output.compress(format != null ? format : Bitmap.CompressFormat.JPEG, quality, stream);
                }
            } catch (Exception e) {
                error = e;
            }
            // uri is set only on success; the crop geometry is reported either way.
            final CropResult result = new CropResult(original, error == null ? uri : null, error, points, rect,
                    rotation, whole, sample);
            // The listener is read when the post runs, so a listener set after the save started
            // still hears it.
            mainHandler.post(() -> {
                if (cropListener != null) {
                    cropListener.onCropImageComplete(CropImageView.this, result);
                }
            });
        });
    }

    static Bitmap resize(Bitmap bitmap, int reqWidth, int reqHeight, RequestSizeOptions options) {
        // Any requested size of 0 or less, or no option or NONE, returns the crop itself.
        if (reqWidth <= 0 || reqHeight <= 0 || options == null || options == RequestSizeOptions.NONE) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (options == RequestSizeOptions.RESIZE_EXACT) {
            return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        // The tighter ratio wins. For example, 4000 x 3000 into 1000 x 1000 gives min(0.25, 0.33)
        // = 0.25, so the result is 1000 x 750.
        float scale = Math.min((float) reqWidth / width, (float) reqHeight / height);
        // RESIZE_INSIDE never enlarges: 500 x 400 into 1000 x 1000 has scale 2 and is kept as it
        // is, while RESIZE_FIT gives 1000 x 800.
        if (options == RequestSizeOptions.RESIZE_INSIDE && scale >= 1f) {
            return bitmap;
        }
        // Each side is at least 1 pixel, so a tiny scale cannot ask for a zero-size bitmap.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /** Default window: the largest one of the aspect ratio (or the whole image) less a 10% margin. */
    private void resetCropWindow() {
        // Checking cropWindow covers calls made before the field initialisers have run.
        if (shownBitmap == null || cropWindow == null) {
            return;
        }
        float w = shownBitmap.getWidth();
        float h = shownBitmap.getHeight();
        float winW = w * 0.9f;
        float winH = h * 0.9f;
        if (fixAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            // For example, 1000 x 500 at 1:1: the 900 x 450 box is wider than ratio 1, so the
            // width becomes 450 and the window runs from 275, 25 to 725, 475.
            if (winW / winH > ratio) {
                winW = winH * ratio;
            } else {
                winH = winW / ratio;
            }
        }
        cropWindow.set((w - winW) / 2f, (h - winH) / 2f, (w + winW) / 2f, (h + winH) / 2f);
        invalidate();
    }

    /** Keeps the window inside the image and at least the minimum size (as far as the image allows). */
    private void clampWindow() {
        float w = shownBitmap.getWidth();
        float h = shownBitmap.getHeight();
        // The minimum in shownBitmap pixels, but never larger than the image; for example, 100 at
        // sample 4 becomes 25.
        float minW = Math.min(w, minCropResultWidth / (float) sampleSize);
        float minH = Math.min(h, minCropResultHeight / (float) sampleSize);
        // The order matters: grow to the minimum, cap to the image size, then slide back inside,
        // so the last steps only move the window and never resize it.
        if (cropWindow.width() < minW) {
            cropWindow.right = cropWindow.left + minW;
        }
        if (cropWindow.height() < minH) {
            cropWindow.bottom = cropWindow.top + minH;
        }
        if (cropWindow.width() > w) {
            cropWindow.left = 0;
            cropWindow.right = w;
        }
        if (cropWindow.height() > h) {
            cropWindow.top = 0;
            cropWindow.bottom = h;
        }
        // These shifts keep the size; after the caps above the window fits, so at most one of each
        // opposite pair applies.
        if (cropWindow.left < 0) {
            cropWindow.offset(-cropWindow.left, 0);
        }
        if (cropWindow.top < 0) {
            cropWindow.offset(0, -cropWindow.top);
        }
        if (cropWindow.right > w) {
            cropWindow.offset(w - cropWindow.right, 0);
        }
        if (cropWindow.bottom > h) {
            cropWindow.offset(0, h - cropWindow.bottom);
        }
    }

    // ----- display -----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is redone on every size change.
        updateMatrix();
    }

    /** Fits the image in the view, centred. */
    private void updateMatrix() {
        // Null only while the superclass constructor runs.
        if (imageMatrix == null) {
            return;
        }
        imageMatrix.reset();
        if (shownBitmap != null && getWidth() > 0 && getHeight() > 0) {
            // Fit-centre. For example, a 2000 x 1000 image in a 1080 x 1920 view scales by 0.54 to
            // 1080 x 540 and moves down by (1920 - 540) / 2 = 690.
            float scale = Math.min((float) getWidth() / shownBitmap.getWidth(), (float) getHeight() / shownBitmap.getHeight());
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate((getWidth() - shownBitmap.getWidth() * scale) / 2f,
                    (getHeight() - shownBitmap.getHeight() * scale) / 2f);
        }
        // With no image the matrix is the identity, and so is its inverse.
        imageMatrix.invert(inverseMatrix);
        setImageMatrix(imageMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shownBitmap == null) {
            return;
        }
        // The window and the image are both mapped to view pixels before drawing.
        RectF window = new RectF(cropWindow);
        imageMatrix.mapRect(window);
        RectF image = new RectF(0, 0, shownBitmap.getWidth(), shownBitmap.getHeight());
        imageMatrix.mapRect(image);
        // dim the image outside the window
        canvas.drawRect(image.left, image.top, image.right, window.top, dimPaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, dimPaint);
        // The top and bottom bands span the image's width, while the side strips only cover the
        // window's height, so no area is dimmed twice.
        canvas.drawRect(image.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, dimPaint);
        // With ON_TOUCH, the thirds show only while a drag holds a handle.
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && activeHandle != HANDLE_NONE)) {
            float thirdW = window.width() / 3f;
            float thirdH = window.height() / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(window.left + thirdW * i, window.top, window.left + thirdW * i, window.bottom, guidePaint);
                canvas.drawLine(window.left, window.top + thirdH * i, window.right, window.top + thirdH * i, guidePaint);
            }
        }
        canvas.drawRect(window, borderPaint);
        // Corner marks are 80% of the touch radius long.
        float corner = touchRadius * 0.8f;
        canvas.drawLine(window.left, window.top, window.left + corner, window.top, cornerPaint);
        canvas.drawLine(window.left, window.top, window.left, window.top + corner, cornerPaint);
        canvas.drawLine(window.right, window.top, window.right - corner, window.top, cornerPaint);
        canvas.drawLine(window.right, window.top, window.right, window.top + corner, cornerPaint);
        canvas.drawLine(window.left, window.bottom, window.left + corner, window.bottom, cornerPaint);
        canvas.drawLine(window.left, window.bottom, window.left, window.bottom - corner, cornerPaint);
        canvas.drawLine(window.right, window.bottom, window.right - corner, window.bottom, cornerPaint);
        canvas.drawLine(window.right, window.bottom, window.right, window.bottom - corner, cornerPaint);
    }

    // ----- touch -----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shownBitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touch points are in view pixels and are compared against the window mapped to
                // the screen.
                activeHandle = findHandle(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag; the request is released on
                // up or cancel.
                if (activeHandle != HANDLE_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                // Returning false for a touch outside the window means this view gets no further
                // events of that gesture.
                return activeHandle != HANDLE_NONE;
            case MotionEvent.ACTION_MOVE:
                if (activeHandle != HANDLE_NONE) {
                    float[] delta = new float[]{event.getX() - lastX, event.getY() - lastY};
                    // mapVectors ignores translation and only undoes the scale; for example, at
                    // scale 0.5 a 10 px finger move becomes 20 image pixels.
                    inverseMatrix.mapVectors(delta);
                    moveHandle(delta[0], delta[1]);
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeHandle = HANDLE_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int findHandle(float x, float y) {
        RectF window = new RectF(cropWindow);
        imageMatrix.mapRect(window);
        // Corners are tested before the interior, so a touch near a corner resizes rather than
        // moves. When a small window puts two corners in reach, the first in this order wins.
        if (near(x, y, window.left, window.top)) return HANDLE_TL;
        if (near(x, y, window.right, window.top)) return HANDLE_TR;
        if (near(x, y, window.left, window.bottom)) return HANDLE_BL;
        if (near(x, y, window.right, window.bottom)) return HANDLE_BR;
        if (window.contains(x, y)) return HANDLE_MOVE;
        return HANDLE_NONE;
    }

    private boolean near(float x, float y, float px, float py) {
        // A square reach of touchRadius on each side of the point.
        return Math.abs(x - px) <= touchRadius && Math.abs(y - py) <= touchRadius;
    }

    /** Moves the window or the dragged corner by dx, dy image pixels. */
    private void moveHandle(float dx, float dy) {
        if (activeHandle == HANDLE_MOVE) {
            // A move may push past an edge; clampWindow slides the window back inside.
            cropWindow.offset(dx, dy);
            clampWindow();
            return;
        }
        float minW = Math.min(shownBitmap.getWidth(), minCropResultWidth / (float) sampleSize);
        float minH = Math.min(shownBitmap.getHeight(), minCropResultHeight / (float) sampleSize);
        RectF next = new RectF(cropWindow);
        boolean left = activeHandle == HANDLE_TL || activeHandle == HANDLE_BL;
        boolean top = activeHandle == HANDLE_TL || activeHandle == HANDLE_TR;
        // The dragged edge stops minW short of the opposite edge; for example, right 300 and minW
        // 25 keep left at most 275.
        if (left) next.left = Math.min(next.left + dx, next.right - minW);
        else next.right = Math.max(next.right + dx, next.left + minW);
        if (top) next.top = Math.min(next.top + dy, next.bottom - minH);
        else next.bottom = Math.max(next.bottom + dy, next.top + minH);
        if (fixAspectRatio) {
            // the height follows the width; the corner opposite the dragged one stays put
            float height = next.width() * aspectRatioY / aspectRatioX;
            // For example, width 300 at 4:3 gives height 225. This height can fall below minH,
            // because only the width is held to its minimum.
            if (top) next.top = next.bottom - height;
            else next.bottom = next.top + height;
        }
        RectF image = new RectF(0, 0, shownBitmap.getWidth(), shownBitmap.getHeight());
        // A change that would leave the image is dropped whole rather than clamped, so the window
        // stops at the edge.
        if (image.contains(next)) {
            cropWindow.set(next);
        }
    }
}
