// Stand-in for Google Mobile Vision's BarcodeDetector. The barcode module is not available here:
// the detector is not operational and finds no barcodes.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/** Detects barcodes in frames. */
public final class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    /** No barcode module here: no barcodes are found. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        return new SparseArray<>();
    }

    /** Builds a BarcodeDetector. */
    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
