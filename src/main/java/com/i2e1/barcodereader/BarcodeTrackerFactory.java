/*
 * Supplies the detector's MultiProcessor with a new BarcodeTracker, each with its own
 * BarcodeGraphic, for every newly seen barcode; all trackers share one overlay and one listener
 * context.
 */
package com.i2e1.barcodereader;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.i2e1.barcodereader.ui.camera.GraphicOverlay;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private Context context;

    /**
     * The context is only checked when create builds a tracker, which throws if it does not
     * implement BarcodeUpdateListener.
     */
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphic, Context context) {
        this.graphicOverlay = barcodeGraphic;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
        return new BarcodeTracker(graphicOverlay, graphic, context);
    }
}
