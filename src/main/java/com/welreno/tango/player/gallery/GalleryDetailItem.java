/*
 * Builds one full-screen gallery entry from a file path. Paths ending in .jpg or .png are decoded
 * off the main thread, run through the Kfilter and shown in a zoomable view; any other path goes
 * to a filtered video texture view with tap-to-pause and a play button. Both branches start with
 * their layout transparent, fade it in over CONTENT_LOAD_FADE_DURATION once content is ready, and
 * notify the optional MediaItemEventListener. The MediaPlayer captured when the video is prepared
 * is shared by the click handlers, the progress-bar loop, pause() and release(). The owner clears
 * active to stop the progress loop and calls release() to cancel image loading, recycle the
 * bitmap, pause playback and drop the video surface.
 */
package com.welreno.tango.player.gallery;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.welreno.holo.android.R;
import com.welreno.holo.util.DialogHelper;
import com.welreno.kfilter.BaseKfilter;
import com.welreno.kfilter.Kfilter;
import com.welreno.kfilter.view.VideoTextureView;

import java.util.Objects;
import java.util.regex.Pattern;

public class GalleryDetailItem
{
    private static final String TAG = GalleryDetailItem.class.getSimpleName();
    private static final Pattern PREFIX_PATTERN = Pattern.compile("MEDIA_(ERROR|INFO)_.+");

    /**
     * Fade-in length in milliseconds, used by both the image and the video branch.
     */
    private static final long CONTENT_LOAD_FADE_DURATION = 250;

    /**
     * Set only when LoadImageTask delivers a filtered bitmap; release() recycles it.
     */
    private Bitmap imageBitmap;
    private View view;

    private View videoLayout;
    private ImageButton videoPlayButton;
    private View videoProgressBar;
    private VideoTextureView videoView;

    private View imageLayout;
    private SubsamplingScaleImageView imageView;

    private String fileName;
    /**
     * Starts true; while it stays true, the video progress loop keeps rescheduling itself every 16
     * ms.
     */
    private boolean active;
    /**
     * Stays null for images and until the video view reports it is prepared, so pause() does
     * nothing before then.
     */
    private MediaPlayer mediaPlayer;

    @Nullable
    private MediaItemEventListener mediaItemEventListener;

    private Kfilter kfilter;

    private LoadImageTask loadImageTask;

    /**
     * Calls the full constructor with no event listener.
     */
    public GalleryDetailItem(@NonNull Context context, @NonNull String fileNameIn,
                             @NonNull Kfilter kfilter)
    {
        this(context, fileNameIn, null, kfilter);
    }

    /**
     * Uses a BaseKfilter when no filter is supplied.
     */
    public GalleryDetailItem(@NonNull Context context, @NonNull String fileNameIn,
                             @Nullable final MediaItemEventListener mediaItemEventListenerIn)
    {
        this(context, fileNameIn, mediaItemEventListenerIn, new BaseKfilter());
    }

    /**
     * Throws NullPointerException when context is null or fileNameIn is null or empty; the empty
     * case is turned into null so that requireNonNull rejects it. All child views are looked up
     * before loading starts, because loadImage and loadVideo use them at once.
     */
    public GalleryDetailItem(@NonNull Context context, @NonNull String fileNameIn,
                             @Nullable final MediaItemEventListener mediaItemEventListenerIn,
                             @NonNull Kfilter kfilter)
    {
        Objects.requireNonNull(context);
        Objects.requireNonNull(TextUtils.isEmpty(fileNameIn) ? null : fileNameIn);

        this.mediaItemEventListener = mediaItemEventListenerIn;
        this.view = View.inflate(context, R.layout.gallery_detail_item, null);

        videoLayout = view.findViewById(R.id.gallery_item_video_group);
        videoPlayButton = view.findViewById(R.id.gallery_item_play_video);
        videoProgressBar = view.findViewById(R.id.gallery_item_video_progress);
        videoView = view.findViewById(R.id.gallery_item_video);

        imageLayout = view.findViewById(R.id.gallery_item_image_group);
        imageView = view.findViewById(R.id.gallery_item_image);
        // Limits pinch-zoom to a scale of 8.
        imageView.setMaxScale(8.0f);

        this.kfilter = kfilter;
        this.fileName = fileNameIn;
        this.active = true;

        // The choice is made by a case-sensitive suffix only, so "a.JPG" or "a.gif" take the video
        // path.
        if (fileName.endsWith(".jpg") || fileName.endsWith(".png"))
        {
            loadImage();
        }
        else
        {
            loadVideo();
        }
    }

    /**
     * Shows the image group at alpha 0; LoadImageTask fades it in only after a successful decode.
     */
    private void loadImage()
    {
        videoLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        imageLayout.setAlpha(0);

        // The task is kept so that release() can cancel it.
        loadImageTask = new LoadImageTask(this, new OnImageEventListener());
        loadImageTask.execute();
    }

    private void loadVideo()
    {
        videoLayout.setVisibility(View.VISIBLE);
        videoPlayButton.setVisibility(View.VISIBLE);
        imageLayout.setVisibility(View.GONE);
        // The same Kfilter used for images is given to the video view.
        videoView.setFilter(kfilter);
        videoLayout.setAlpha(0);

        // On a playback error, shows a dialog in the context of this item's view. The lambda must
        // return a value, so it returns null.
        videoView.setOnErrorListener(errorCode ->
        {
            DialogHelper.showConfirmationDialog(getView().getContext(),
                                                R.string.gallery_video_error_title,
                                                R.string.gallery_video_error_message,
                                                R.string.gallery_video_error_close);
            return null;
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Stored so the click handlers below and pause() can reach the player.
                mediaPlayer = mp;

                if (mediaItemEventListener != null)
                {
                    mediaItemEventListener.onMediaFinishedLoading(fileName);
                }

                mp.setLooping(true);
                // One-shot listener that removes itself on the first completed seek and then fades
                // in the video group. The group therefore becomes visible only after the seekTo(1)
                // below finishes.
                mp.setOnSeekCompleteListener(seekMp ->
                {
                    mp.setOnSeekCompleteListener(null);

                    ObjectAnimator.ofFloat(videoLayout, "alpha", 0f, 1f)
                                  .setDuration(CONTENT_LOAD_FADE_DURATION)
                                  .start();
                });
                // A seek to 1 ms whose completion triggers the fade-in above.
                mp.seekTo(1);

                // Tapping the video always shows the play button, and it pauses and reports state
                // 1 only if playback is running.
                videoLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        videoPlayButton.setVisibility(View.VISIBLE);

                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.pause();

                            if (mediaItemEventListener != null)
                            {
                                // 1: paused
                                mediaItemEventListener.onMediaVideoStateChange(fileName, 1);
                            }
                        }
                    }
                });

                // The play button hides itself, and it starts playback and reports state 2 only if
                // the player is not already playing.
                videoPlayButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        videoPlayButton.setVisibility(View.INVISIBLE);

                        if (!mediaPlayer.isPlaying())
                        {
                            mediaPlayer.start();

                            if (mediaItemEventListener != null)
                            {
                                // 2: playing
                                mediaItemEventListener.onMediaVideoStateChange(fileName, 2);
                            }
                        }
                    }
                });

                // The runnable posts itself again every 16 ms. It stops when active is false or
                // when the view returns no player, and setting active back to true does not
                // restart it.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The player is read again from the view on each tick rather than relying
                        // on the one captured in onPrepared.
                        mediaPlayer = videoView.getMediaPlayer();

                        if (mediaPlayer != null)
                        {
                            // Example: at 2500 ms of 10000 ms the ratio is 0.25, and on a display
                            // 1080 pixels wide the bar width becomes 270 pixels.
                            float progressRatio = (float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
                            int maxWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                            int newWidth = (int) (maxWidth * progressRatio);

                            if (newWidth > 0 && newWidth < videoProgressBar.getLayoutParams().width)
                            {
                                videoProgressBar.getLayoutParams().width = newWidth;
                                videoProgressBar.requestLayout();
                            }
                            else
                            {
                                videoProgressBar.getLayoutParams().width = newWidth;
                                videoProgressBar.requestLayout();
                            }

                            if (active)
                            {
                                handler.postDelayed(this, 16);
                            }
                        }
                    }
                }, 16);
            }
        });

        videoView.setVideoPath(fileName);
        // Animates the video view itself; the enclosing layout stays at alpha 0 until the seek
        // above completes.
        videoView.animate().alpha(1.0f);
    }

    /**
     * Only hides the controls. The click listeners stay, so tapping the video still pauses it.
     */
    public void hideVideoControls()
    {
        videoPlayButton.setVisibility(View.GONE);
        videoProgressBar.setVisibility(View.GONE);
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public View getView()
    {
        return view;
    }

    public void setMediaItemEventListener(MediaItemEventListener mediaItemEventListener)
    {
        this.mediaItemEventListener = mediaItemEventListener;
    }

    /**
     * Acts only when a prepared player is playing. It shows the play button and reports state 1,
     * the same as tapping the video.
     */
    public void pause()
    {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            videoPlayButton.setVisibility(View.VISIBLE);

            mediaPlayer.pause();
            if (mediaItemEventListener != null)
            {
                // 1: paused
                mediaItemEventListener.onMediaVideoStateChange(fileName, 1);
            }
        }
    }

    /**
     * cancel(false) does not interrupt a decode already running; onCancelled then recycles any
     * bitmap it produced. A bitmap already delivered is recycled here, and playback is paused
     * before the video surface is torn down.
     */
    public void release()
    {
        if (loadImageTask != null)
        {
            loadImageTask.cancel(false);
        }

        if (imageBitmap != null)
        {
            imageBitmap.recycle();
        }

        pause();

        // Calls the video view's surface-destroyed callback directly, passing null.
        videoView.onSurfaceTextureDestroyed(null);
    }

    /**
     * A static nested class with an explicit item reference, so that the reference can be dropped
     * once the bitmap is delivered.
     */
    private static class LoadImageTask extends AsyncTask<Void, Void, Bitmap>
    {
        private GalleryDetailItem galleryDetailItem;
        private OnImageEventListener eventListener;

        private LoadImageTask(GalleryDetailItem galleryDetailItem, OnImageEventListener eventListener)
        {
            this.galleryDetailItem = galleryDetailItem;
            this.eventListener = eventListener;
        }

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            // decodeFile returns null for an unreadable file; no filter runs, onPostExecute does
            // nothing, and the image layout stays transparent.
            Bitmap bitmap = BitmapFactory.decodeFile(galleryDetailItem.fileName);
            if (bitmap == null)
            {
                return null;
            }

            // The filter runs on the background thread together with the decode.
            return galleryDetailItem.kfilter.applyToBitmap(bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // AsyncTask runs this on the main thread, and only when the task was not cancelled; a
            // cancelled task gets onCancelled instead.
            if (bitmap !=  null)
            {
                galleryDetailItem.imageBitmap = bitmap;
                galleryDetailItem.imageView.setImage(ImageSource.bitmap(bitmap));
                galleryDetailItem.imageView.setOnImageEventListener(eventListener);
                galleryDetailItem.imageView.setOnClickListener(eventListener);

                // onImageLoaded in OnImageEventListener also reports the load as finished, so the
                // same file can be reported more than once.
                if (galleryDetailItem.mediaItemEventListener != null)
                {
                    galleryDetailItem.mediaItemEventListener.onMediaFinishedLoading(galleryDetailItem.fileName);
                }

                ObjectAnimator.ofFloat(galleryDetailItem.imageLayout, "alpha", 0f, 1f)
                            .setDuration(CONTENT_LOAD_FADE_DURATION)
                            .start();

                // References are cleared only after a successful delivery, so the finished task no
                // longer holds the item.
                eventListener = null;
                galleryDetailItem = null;
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap)
        {
            if (bitmap != null)
            {
                bitmap.recycle();
            }
        }
    }

    /**
     * An inner class that reads the item's fields and forwards events from the zoomable view and
     * its clicks to the item's listener by file name.
     */
    private class OnImageEventListener implements SubsamplingScaleImageView.OnImageEventListener, View.OnClickListener
    {
        @Override
        public void onReady()
        {
        }

        @Override
        public void onImageLoaded()
        {
            if (mediaItemEventListener != null)
            {
                mediaItemEventListener.onMediaFinishedLoading(fileName);
            }
        }

        @Override
        public void onPreviewLoadError(Exception e)
        {
            logError(e);
        }

        @Override
        public void onImageLoadError(Exception e)
        {
            logError(e);
        }

        @Override
        public void onTileLoadError(Exception e)
        {
            logError(e);
        }

        @Override
        public void onPreviewReleased()
        {
        }

        /**
         * Preview, full-image and tile errors all come through here and are passed on with the
         * file name.
         */
        private void logError(Exception e)
        {
            if (mediaItemEventListener != null)
            {
                mediaItemEventListener.onMediaLoadError(fileName, e);
            }
        }

        @Override
        public void onClick(View v)
        {
            if (mediaItemEventListener != null)
            {
                mediaItemEventListener.onMediaClick(fileName, v);
            }
        }
    }
}
