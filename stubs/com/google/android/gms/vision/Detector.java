// Stands in for Google Play services' com.google.android.gms.vision.Detector: finds items of type T in a Frame.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    /** @return the items found, keyed by their id */
    public abstract SparseArray<T> detect(Frame frame);

    /** Whether the detector can run now. */
    public boolean isOperational() {
        return true;
    }

    /** Frees the detector; it is not to be used afterwards. */
    public void release() {
    }
}
