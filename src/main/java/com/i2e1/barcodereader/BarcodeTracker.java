/*
 * Follows one barcode across frames for the detector's MultiProcessor. The first sighting sends
 * the barcode to the hosting listener, each update adds the graphic to the shared overlay and
 * requests a redraw, and a missing or finished barcode removes its graphic.
 */
package com.i2e1.barcodereader;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.i2e1.barcodereader.ui.camera.GraphicOverlay;

public class BarcodeTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private BarcodeGraphic barcodeGraphic;
    private BarcodeUpdateListener listener;

    // A listener for BarcodeGraphics
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    /**
     * The context must implement BarcodeUpdateListener or this throws, so the factory has to be
     * given the hosting activity.
     */
    BarcodeTracker(GraphicOverlay<BarcodeGraphic> graphicOverlay, BarcodeGraphic barcodeGraphic, Context context) {
        this.graphicOverlay = graphicOverlay;
        this.barcodeGraphic = barcodeGraphic;
        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onDone() {
        graphicOverlay.remove(barcodeGraphic);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        graphicOverlay.remove(barcodeGraphic);
    }

    @Override
    public void onNewItem(int barcodeId, Barcode barcode) {
        barcodeGraphic.onMissed(barcodeId);
        // onNewItem runs once per new barcode id, so the activity gets one detection callback per
        // barcode and not one per frame.
        listener.onBarcodeDetected(barcode);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode barcode) {
        graphicOverlay.add(barcodeGraphic);
        barcodeGraphic.onBarcodeUpdated(barcode);
    }
}
