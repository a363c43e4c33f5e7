/*
 * Plays a local video file on a loop into this TextureView, through a VideoTextureRenderer
 * configured with the current Kfilter. The surface callbacks and the path and filter setters all
 * call openVideo. openVideo does nothing until both a path and a SurfaceTexture are known, so
 * these two may arrive in either order. It reads the video size, builds a renderer on the view's
 * SurfaceTexture, and waits up to two seconds for the renderer's video texture. It then feeds a
 * new MediaPlayer into that texture. Failures go to the error listener as integer codes.
 * Destroying the surface releases the filter, surface, player and renderer.
 */
package com.welreno.kfilter.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.welreno.kfilter.BaseKfilter;
import com.welreno.kfilter.Kfilter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.jvm.functions.Function1;

public class VideoTextureView extends TextureView
    implements TextureView.SurfaceTextureListener {

  public static final int ERROR_NO_ERROR = 0;
  public static final int ERROR_TIMEOUT = 1;
  public static final int ERROR_MEDIA_PLAYER_CONFIGURE = 2;
  public static final int ERROR_IO = 3;
  public static final int ERROR_UNKNOWN = 4;
  public static final int ERROR_INVALID_WIDTH_HEIGHT = 3;
  /**
   * Milliseconds openVideo waits for the renderer to expose its video texture before reporting
   * ERROR_TIMEOUT.
   */
  private static final int MAXIMUM_OPEN_WAIT_TIME = 2000;
  private int surfaceWidth;
  private int surfaceHeight;
  private String videoPath;
  private MediaPlayer mediaPlayer;
  private MediaPlayer.OnPreparedListener onPreparedListener;

  /**
   * Receives one of the ERROR_ codes; its return value is ignored.
   */
  private Function1<Integer, Void> onErrorListener;

  private Kfilter kfilter = new BaseKfilter();

  /**
   * Set only by the player's prepared callback and cleared whenever the player is replaced or
   * released. This lets setOnPreparedListener replay preparation for a listener that arrives late.
   */
  private boolean isPrepared;

  private Surface surface;
  private SurfaceTexture surfaceTexture;
  private VideoTextureRenderer videoTextureRenderer;

  /**
   * The last code delivered to the listener, used to drop an immediate repeat of the same code.
   */
  private int lastError = ERROR_NO_ERROR;

  public VideoTextureView(final Context context) {
    this(context, null);
  }

  public VideoTextureView(final Context context,
      final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VideoTextureView(final Context context,
      final AttributeSet attrs,
      final int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public VideoTextureView(final Context context,
      final AttributeSet attrs,
      final int defStyleAttr,
      final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    super.setSurfaceTextureListener(this);
  }

  @Override
  public void onSurfaceTextureAvailable(final SurfaceTexture surface,
      final int width,
      final int height) {

    this.surfaceWidth = width;
    this.surfaceHeight = height;
    this.surfaceTexture = surface;

    this.openVideo();
  }

  @Override
  public void onSurfaceTextureSizeChanged(final SurfaceTexture surface,
      final int width,
      final int height) {
    this.surfaceWidth = width;
    this.surfaceHeight = height;
    this.surfaceTexture = surface;

    // A resize rebuilds the renderer and player with the new dimensions rather than adjusting them
    // in place.
    this.openVideo();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {

    this.kfilter.release();

    if (this.surface != null) {
      this.surface.release();
      this.surface = null;
    }

    if (this.mediaPlayer != null) {
      this.mediaPlayer.reset();
      this.mediaPlayer.release();
      this.mediaPlayer = null;

      this.isPrepared = false;
    }

    if (this.videoTextureRenderer != null) {
      this.videoTextureRenderer.release();
      this.videoTextureRenderer = null;
    }

    // Returning false tells TextureView not to release the SurfaceTexture itself when this method
    // returns.
    return false;
  }

  @Override
  public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    // Empty
  }

  private void openVideo() {
    if (this.videoPath == null || this.surfaceTexture == null) {
      return;
    }

    final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    try (final FileInputStream inputStream = new FileInputStream(this.videoPath)) {
      final FileDescriptor fileDescriptor = inputStream.getFD();
      mediaMetadataRetriever.setDataSource(fileDescriptor, 0, 576460752303423487L);
    } catch (final IOException e) {
      // metadata load failed
      this.triggerError(ERROR_IO);
      return;
    }

    final String rawWidth = mediaMetadataRetriever
        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    final String rawHeight = mediaMetadataRetriever
        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    // The retriever returns null for a missing key. In that case the error is reported and nothing
    // is built.
    if (rawWidth == null || rawHeight == null) {
      this.triggerError(ERROR_INVALID_WIDTH_HEIGHT);
      return;
    }

    final int width = Integer.parseInt(rawWidth);
    final int height = Integer.parseInt(rawHeight);

    // The filter's output size is the video's own size, while the renderer below is sized to the
    // view's surface.
    this.kfilter.setOutputWidth(width);
    this.kfilter.setOutputHeight(height);

    if (this.videoTextureRenderer != null) {
      this.videoTextureRenderer.release();
    }
    this.videoTextureRenderer = new VideoTextureRenderer(this.getContext(),
        this.surfaceTexture,
        this.surfaceWidth,
        this.surfaceHeight,
        this.kfilter);

    SurfaceTexture videoTexture = null;
    final long startTime = System.currentTimeMillis();
    // Polls on the calling thread until the renderer exposes its texture. If more than 2000 ms
    // pass without one, for example at 2001 ms, ERROR_TIMEOUT is reported and no player is
    // created.
    while (videoTexture == null) {
      final long currentTime = System.currentTimeMillis();
      final long difference = currentTime - startTime;

      if (difference > MAXIMUM_OPEN_WAIT_TIME) {
        this.triggerError(ERROR_TIMEOUT);
        return;
      }

      videoTexture = this.videoTextureRenderer.getVideoTexture();
    }

    // The earlier Surface and player are released before their replacements are made, so a
    // repeated open does not leave the old player attached.
    if (this.surface != null) {
      this.surface.release();
    }
    this.surface = new Surface(videoTexture);

    if (this.mediaPlayer != null) {
      this.mediaPlayer.reset();
      this.mediaPlayer.release();
      this.mediaPlayer = null;

      this.isPrepared = false;
    }
    this.mediaPlayer = new MediaPlayer();
    try {
      this.isPrepared = false;
      this.mediaPlayer.setOnPreparedListener(this.onPreparedListener);
      this.mediaPlayer.setDataSource(this.videoPath);
      this.mediaPlayer.setSurface(this.surface);
      this.mediaPlayer.setLooping(true);
      // Records readiness first, then forwards to whichever caller listener is set when
      // preparation finishes.
      this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          isPrepared = true;
          if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
          }
        }
      });
      // Preparation finishes asynchronously, and playback is not started here.
      this.mediaPlayer.prepareAsync();
      this.videoTextureRenderer.setVideoSize(width, height);
    } catch (final IOException e) {
      e.printStackTrace();

      this.triggerError(ERROR_MEDIA_PLAYER_CONFIGURE);
      return;
    }
  }

  private void triggerError(int error) {
    // A code equal to the last delivered one is dropped, so two ERROR_IO calls in a row reach the
    // listener once. With no listener set, nothing is recorded, so the same code is delivered
    // later once a listener exists.
    if (this.lastError == error) {
      return;
    }

    if (error == ERROR_NO_ERROR) {
      this.lastError = error;
    } else {
      if (this.onErrorListener != null) {
        this.onErrorListener.invoke(error);
        this.lastError = error;
      }
    }
  }

  public void setVideoPath(final String videoPath) {
    this.videoPath = videoPath;

    this.openVideo();
  }

  public MediaPlayer getMediaPlayer() {
    return this.mediaPlayer;
  }

  /**
   * Swapping the filter reopens the video so that the new renderer uses it.
   */
  public void setFilter(final Kfilter filter) {
    this.kfilter = filter;

    this.openVideo();
  }

  public void setOnPreparedListener(final MediaPlayer.OnPreparedListener onPreparedListener) {
    this.onPreparedListener = onPreparedListener;

    // A listener set after preparation is called at once with the current player.
    if (onPreparedListener != null && this.mediaPlayer != null && this.isPrepared) {
      onPreparedListener.onPrepared(this.mediaPlayer);
    }
  }

  public void setOnErrorListener(final Function1<Integer, Void> onErrorListener) {
    this.onErrorListener = onErrorListener;
  }
}
