// Stand-in for Google Mobile Vision's Tracker: follows one detected item across frames.
package com.google.android.gms.vision;

/** Told when its item appears, changes, goes missing and is gone. */
public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
