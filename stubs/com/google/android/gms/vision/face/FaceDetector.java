// Stands in for Google Play services' com.google.android.gms.vision.face.FaceDetector. There is no face
// model here (the builder's settings are checked, not used): a detector finds no faces unless a test has
// given it some (setFacesToFind), and then finds those that lie inside the frame.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceDetector extends Detector<Face> {

    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;
    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;

    private static final List<Face> facesToFind = new ArrayList<>();

    private volatile boolean released;

    private FaceDetector() {
    }

    /** Test hook: the faces every detector finds from now on (none when called with nothing). */
    public static void setFacesToFind(Face... faces) {
        synchronized (facesToFind) {
            facesToFind.clear();
            facesToFind.addAll(Arrays.asList(faces));
        }
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        if (released) {
            throw new IllegalStateException("Detector has been released");
        }
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        SparseArray<Face> found = new SparseArray<>();
        synchronized (facesToFind) {
            for (Face face : facesToFind) {
                // A face is seen only where it overlaps the frame.
                float left = face.getPosition().x;
                float top = face.getPosition().y;
                if (left < width && top < height && left + face.getWidth() > 0 && top + face.getHeight() > 0) {
                    found.append(face.getId(), face);
                }
            }
        }
        return found;
    }

    @Override
    public boolean isOperational() {
        return !released;
    }

    @Override
    public void release() {
        released = true;
    }

    public static class Builder {
        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            if (landmarkType != NO_LANDMARKS && landmarkType != ALL_LANDMARKS) {
                throw new IllegalArgumentException("Invalid landmark type: " + landmarkType);
            }
            return this;
        }

        public Builder setMode(int mode) {
            if (mode != FAST_MODE && mode != ACCURATE_MODE) {
                throw new IllegalArgumentException("Invalid mode: " + mode);
            }
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
