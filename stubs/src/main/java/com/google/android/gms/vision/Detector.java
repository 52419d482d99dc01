// Stand-in for Google Mobile Vision's Detector: finds items in camera frames and hands them to its
// Processor. There is no vision module here: each detector does its own detection (see BarcodeDetector).
package com.google.android.gms.vision;

import android.util.SparseArray;

/** Base of detectors; detections go to the processor set on it. */
public abstract class Detector<T> {

    private Processor<T> processor;

    /** The items found in a frame. */
    public abstract SparseArray<T> detect(Frame frame);

    /** Whether the detector's native part is available; false unless the detector does its own detection. */
    public boolean isOperational() {
        return false;
    }

    /** Runs detection on a frame and hands the result to the processor. */
    public void receiveFrame(Frame frame) {
        Processor<T> current;
        synchronized (this) {
            current = processor;
        }
        // With no processor set, the frame is dropped without running detection in this stub;
        // Mobile Vision's Detector throws IllegalStateException instead.
        if (current != null) {
            current.receiveDetections(new Detections<>(detect(frame)));
        }
    }

    public synchronized void setProcessor(Processor<T> processor) {
        if (this.processor != null) {
            this.processor.release();
        }
        this.processor = processor;
    }

    public synchronized void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** Receives the detections of each frame. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** The items detected in one frame, by id. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
