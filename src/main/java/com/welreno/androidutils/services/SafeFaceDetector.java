package com.welreno.androidutils.services;

import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

/**
 * A face detector that passes only usable frames to the detector it wraps and turns the wrapped
 * detector's failures into "no faces": a missing frame, one with no pixels, or a detector that
 * throws gives an empty result (logged) rather than an exception on the caller's GL or worker
 * thread. Whether the wrapped detector can work is still told by {@link #isOperational()}, which
 * {@link FaceDetectionManager} checks after each detection.
 */
public class SafeFaceDetector extends Detector<Face> {

  private static final String TAG = "SafeFaceDetector";

  private final Detector<Face> delegate;
  private volatile boolean released;

  public SafeFaceDetector(final Detector<Face> delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("No detector to wrap");
    }
    this.delegate = delegate;
  }

  @Override
  public SparseArray<Face> detect(final Frame frame) {
    if (this.released) {
      Log.w(TAG, "Detection after release");
      return new SparseArray<>();
    }
    if (frame == null || frame.getMetadata() == null
        || frame.getMetadata().getWidth() <= 0 || frame.getMetadata().getHeight() <= 0) {
      Log.w(TAG, "Frame without pixels skipped");
      return new SparseArray<>();
    }
    try {
      final SparseArray<Face> faces = this.delegate.detect(frame);
      return faces != null ? faces : new SparseArray<Face>();
    } catch (final RuntimeException e) {
      Log.e(TAG, "Face detection failed on a " + frame.getMetadata().getWidth() + "x"
          + frame.getMetadata().getHeight() + " frame: " + e);
      return new SparseArray<>();
    }
  }

  @Override
  public boolean isOperational() {
    return !this.released && this.delegate.isOperational();
  }

  @Override
  public void release() {
    this.released = true;
    this.delegate.release();
  }
}
