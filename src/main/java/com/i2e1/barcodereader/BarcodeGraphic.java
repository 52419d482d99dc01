/*
 * A graphic drawn on the overlay for one tracked barcode; each instance takes the next colour from
 * a three-colour cycle for its box and text paints, and onBarcodeUpdated asks the overlay to
 * redraw.
 */
package com.i2e1.barcodereader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.barcode.Barcode;
import com.i2e1.barcodereader.ui.camera.GraphicOverlay;

/**
 * Graphic instance for a barcode within an associated graphic overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {


    private static final int[] COLORS = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    /**
     * Shared by all instances and advanced before use, so the first graphic is cyan and three in a
     * row get cyan, green, blue.
     */
    private static int colorIndex = 0;
    private Paint boxPaint;
    private Paint textPaint;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorIndex = (colorIndex + 1) % COLORS.length;
        int selectedColor = COLORS[colorIndex];

        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    void onBarcodeUpdated(Barcode barcode) {
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
    }

    public void onMissed(int times) {
    }
}
