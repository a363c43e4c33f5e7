package com.welreno.kfilter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.util.Log;

import com.welreno.kfilter.Kfilter;
import com.welreno.kfilter.KfilterGl;

/**
 * Renders a video, through a {@link Kfilter}, onto the SurfaceTexture of a
 * {@link VideoTextureView}. It runs its own GL thread, started by the constructor: the thread makes
 * an EGL window surface on the view's texture and an external texture whose
 * {@link #getVideoTexture() SurfaceTexture} the view gives its MediaPlayer; on each new video frame
 * it draws the frame, fitted into the view with black bars, and the filter's layer over it.
 *
 * <p>Where EGL can't be set up (no GPU, as on the JVM) the thread logs why and ends, and
 * {@link #getVideoTexture()} stays null.
 */
public class VideoTextureRenderer implements Runnable, SurfaceTexture.OnFrameAvailableListener {

  private static final String TAG = "VideoTextureRenderer";

  /** How long {@link #release()} waits for the GL thread to let go of the view's texture. */
  private static final long RELEASE_WAIT_TIME = 1000;

  private final SurfaceTexture outputTexture;
  private final int surfaceWidth;
  private final int surfaceHeight;
  private final Kfilter kfilter;
  private final Thread thread;

  private final Object lock = new Object();
  private volatile SurfaceTexture videoTexture;
  private boolean frameAvailable;
  private boolean released;
  private int videoWidth;
  private int videoHeight;

  public VideoTextureRenderer(final Context context,
      final SurfaceTexture outputTexture,
      final int width,
      final int height,
      final Kfilter kfilter) {
    this.outputTexture = outputTexture;
    this.surfaceWidth = width;
    this.surfaceHeight = height;
    this.kfilter = kfilter;
    this.videoWidth = kfilter.getOutputWidth();
    this.videoHeight = kfilter.getOutputHeight();

    this.thread = new Thread(this, TAG);
    this.thread.start();
  }

  /** The texture the video is to be decoded into; null until the GL thread has made it. */
  public SurfaceTexture getVideoTexture() {
    return this.videoTexture;
  }

  /** The size of the video's frames, used to fit them into the view. */
  public void setVideoSize(final int width, final int height) {
    synchronized (this.lock) {
      this.videoWidth = width;
      this.videoHeight = height;
    }
  }

  /**
   * Stops rendering and frees the GL thread's resources, waiting (a short while) until the thread
   * has let go of the view's texture so that a new renderer can draw on it.
   */
  public void release() {
    synchronized (this.lock) {
      this.released = true;
      this.lock.notifyAll();
    }
    if (Thread.currentThread() != this.thread) {
      try {
        this.thread.join(RELEASE_WAIT_TIME);
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
    synchronized (this.lock) {
      this.frameAvailable = true;
      this.lock.notifyAll();
    }
  }

  @Override
  public void run() {
    KfilterGl.Egl egl = null;
    EGLSurface eglSurface = null;
    KfilterGl.Drawer drawer = null;
    SurfaceTexture video = null;
    try {
      egl = new KfilterGl.Egl(false);
      eglSurface = egl.createWindowSurface(this.outputTexture);
      egl.makeCurrent(eglSurface);

      drawer = new KfilterGl.Drawer();
      final int layerWidth = this.kfilter.getOutputWidth();
      final int layerHeight = this.kfilter.getOutputHeight();
      if (layerWidth > 0 && layerHeight > 0) {
        final Bitmap layer = this.kfilter.applyToBitmap(
            Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888));
        drawer.setOverlay(layer);
        layer.recycle();
      }

      final int oesTexture = drawer.createOesTexture();
      video = new SurfaceTexture(oesTexture);
      video.setOnFrameAvailableListener(this);
      this.videoTexture = video;

      final float[] texMatrix = new float[16];
      while (true) {
        final int width;
        final int height;
        synchronized (this.lock) {
          while (!this.frameAvailable && !this.released) {
            this.lock.wait();
          }
          if (this.released) {
            break;
          }
          this.frameAvailable = false;
          width = this.videoWidth;
          height = this.videoHeight;
        }

        video.updateTexImage();
        video.getTransformMatrix(texMatrix);

        drawer.clear(this.surfaceWidth, this.surfaceHeight);
        final int[] viewport = fit(width, height, this.surfaceWidth, this.surfaceHeight);
        drawer.drawFrame(oesTexture, texMatrix, viewport[0], viewport[1], viewport[2],
            viewport[3]);
        egl.swapBuffers(eglSurface);
      }
    } catch (final InterruptedException e) {
      Log.w(TAG, "Render thread interrupted");
    } catch (final RuntimeException e) {
      Log.e(TAG, "Video can't be rendered: " + e.getMessage());
    } finally {
      this.videoTexture = null;
      if (video != null) {
        video.setOnFrameAvailableListener(null);
        video.release();
      }
      if (drawer != null) {
        drawer.release();
      }
      if (egl != null) {
        egl.releaseSurface(eglSurface);
        egl.release();
      }
    }
  }

  /**
   * The viewport {x, y, width, height} that fits a video of the given size, whole and centred,
   * into the surface; the whole surface when the video's size is not known.
   */
  static int[] fit(final int videoWidth, final int videoHeight,
      final int surfaceWidth, final int surfaceHeight) {
    if (videoWidth <= 0 || videoHeight <= 0) {
      return new int[]{0, 0, surfaceWidth, surfaceHeight};
    }
    int width = surfaceWidth;
    int height = (int) ((long) surfaceWidth * videoHeight / videoWidth);
    if (height > surfaceHeight) {
      height = surfaceHeight;
      width = (int) ((long) surfaceHeight * videoWidth / videoHeight);
    }
    return new int[]{(surfaceWidth - width) / 2, (surfaceHeight - height) / 2, width, height};
  }
}
