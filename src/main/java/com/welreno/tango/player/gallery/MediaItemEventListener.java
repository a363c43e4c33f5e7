package com.welreno.tango.player.gallery;

import android.view.View;

/**
 * Callbacks from a gallery detail page (GalleryDetailItem: a photo or a video) to its host.
 */
public interface MediaItemEventListener {

    /**
     * The media of the page has loaded and is shown.
     */
    void onMediaFinishedLoading(String file);

    void onMediaLoadError(String file, Exception error);

    /**
     * The media was tapped.
     */
    void onMediaClick(String file, View view);

    /**
     * A video's playback changed: 1 = paused, 2 = playing.
     */
    void onMediaVideoStateChange(String file, int state);
}
