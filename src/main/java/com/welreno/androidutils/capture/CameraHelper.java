package com.welreno.androidutils.capture;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera helpers for {@link MediaRecorderUtility}: opening the default camera, choosing a video
 * size and naming the output file.
 */
public final class CameraHelper {

  public static final int MEDIA_TYPE_IMAGE = 1;
  public static final int MEDIA_TYPE_VIDEO = 2;

  private static final String TAG = "CameraHelper";

  /** How far a size's width / height ratio may stray from the wanted one. */
  private static final double ASPECT_TOLERANCE = 0.1;

  private CameraHelper() {
  }

  /**
   * Opens the first back-facing camera, or the first camera when none faces back.
   *
   * @return the opened camera, or null when the device has none or it can't be opened
   */
  public static Camera getDefaultCameraInstance() {
    final int count = Camera.getNumberOfCameras();
    if (count <= 0) {
      Log.e(TAG, "No camera");
      return null;
    }
    int chosen = 0;
    final Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < count; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        chosen = i;
        break;
      }
    }
    try {
      return Camera.open(chosen);
    } catch (final RuntimeException e) {
      Log.e(TAG, "Camera " + chosen + " can't be opened: " + e.getMessage());
      return null;
    }
  }

  /**
   * Chooses the video size nearest to {@code width} x {@code height}. The recorder also sets the
   * chosen size as the preview size, so a video size the preview supports is preferred; a device
   * with no separate video sizes ({@code supportedVideoSizes} null) records at preview sizes. Camera
   * sizes are landscape, so the wanted size is compared in landscape whichever way it is given:
   * first a size of the same aspect ratio (within 0.1) with the nearest height, else the nearest
   * height.
   *
   * @return the chosen size, or null when there is none to choose from
   */
  public static Camera.Size getOptimalVideoSize(final List<Camera.Size> supportedVideoSizes,
      final List<Camera.Size> previewSizes, final int width, final int height) {
    final List<Camera.Size> sizes = supportedVideoSizes != null ? supportedVideoSizes : previewSizes;
    if (sizes == null || sizes.isEmpty()) {
      return null;
    }

    List<Camera.Size> candidates = sizes;
    if (supportedVideoSizes != null && previewSizes != null) {
      final List<Camera.Size> both = new ArrayList<>();
      for (final Camera.Size size : supportedVideoSizes) {
        if (contains(previewSizes, size)) {
          both.add(size);
        }
      }
      if (!both.isEmpty()) {
        candidates = both;
      }
    }

    final int targetLong = Math.max(width, height);
    final int targetShort = Math.min(width, height);
    final double targetRatio = targetShort > 0 ? (double) targetLong / targetShort : 0;

    Camera.Size best = null;
    int bestDifference = Integer.MAX_VALUE;
    for (final Camera.Size size : candidates) {
      final int sizeLong = Math.max(size.width, size.height);
      final int sizeShort = Math.min(size.width, size.height);
      if (sizeShort <= 0
          || Math.abs((double) sizeLong / sizeShort - targetRatio) > ASPECT_TOLERANCE) {
        continue;
      }
      final int difference = Math.abs(sizeShort - targetShort);
      if (difference < bestDifference) {
        best = size;
        bestDifference = difference;
      }
    }
    if (best != null) {
      return best;
    }

    for (final Camera.Size size : candidates) {
      final int difference = Math.abs(Math.min(size.width, size.height) - targetShort);
      if (difference < bestDifference) {
        best = size;
        bestDifference = difference;
      }
    }
    return best;
  }

  /**
   * A new file, named after the time, for a photo ({@link #MEDIA_TYPE_IMAGE}: IMG_….jpg in the
   * public Pictures folder) or a video ({@link #MEDIA_TYPE_VIDEO}: VID_….mp4 in the public Movies
   * folder). The folder is made when missing.
   *
   * @return the file (not yet written), or null when shared storage isn't mounted, the folder
   *     can't be made or the type is unknown
   */
  public static File getOutputMediaFile(final int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Log.e(TAG, "Shared storage isn't mounted");
      return null;
    }

    final String directoryType;
    final String prefix;
    final String extension;
    if (type == MEDIA_TYPE_IMAGE) {
      directoryType = Environment.DIRECTORY_PICTURES;
      prefix = "IMG_";
      extension = ".jpg";
    } else if (type == MEDIA_TYPE_VIDEO) {
      directoryType = Environment.DIRECTORY_MOVIES;
      prefix = "VID_";
      extension = ".mp4";
    } else {
      Log.e(TAG, "Unknown media type " + type);
      return null;
    }

    final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
    if (!directory.exists() && !directory.mkdirs()) {
      Log.e(TAG, "Folder can't be made: " + directory);
      return null;
    }
    final String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    return new File(directory, prefix + time + extension);
  }

  private static boolean contains(final List<Camera.Size> sizes, final Camera.Size wanted) {
    for (final Camera.Size size : sizes) {
      if (size.width == wanted.width && size.height == wanted.height) {
        return true;
      }
    }
    return false;
  }
}
