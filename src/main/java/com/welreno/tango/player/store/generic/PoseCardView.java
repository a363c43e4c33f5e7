/*
 * Declares what a pose card view offers its presenter: its context and root view, setters for
 * names, background, placeholder and thumbnail, and hooks for download state, progress and
 * completion.
 */
package com.welreno.tango.player.store.generic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.welreno.tango.player.model.browse.ImageSprite;

public interface PoseCardView {

    Context getContext();

    View getView();

    void setPlaceholder(Drawable drawable);

    void setPoseAndCharacterName(String poseName, String characterName);

    void setBackground(GradientDrawable backgroundDrawable);

    void setThumbnail(Bitmap thumbnail, ImageSprite sprite);

    /**
     * Takes one of the STATUS_ constants from PoseCardPresenter.
     */
    void setDownloadStatus(@PoseCardPresenter.PoseDownloadStatus int status);

    void setDownloadProgress(float progress);

    void onDownloadCompleted();

    void recycle();
}
