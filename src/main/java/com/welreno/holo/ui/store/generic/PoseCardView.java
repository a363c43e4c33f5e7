/*
 * The view side of a pose card: a presenter pushes the card's gradient, placeholder, names,
 * download progress and status, the completion cue and a thumbnail with optional sprite-sheet
 * data, and recycle releases pending work before reuse.
 */
package com.welreno.holo.ui.store.generic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.welreno.holo.data.model.ImageSprite;

/**
 * Interface that manages Pose cards
 */
public interface PoseCardView {

    Context getContext();

    View getView();

    void setBackground(GradientDrawable foregroundDrawable);

    void setPlaceholder(Drawable placeholderDrawable);

    void setPoseAndCharacterName(String poseName, String characterName);

    /**
     * A fraction: the holder shows values under 0.05 as indeterminate and scales the rest by
     * 10000.
     */
    void setDownloadProgress(float progress);

    void setDownloadStatus(@PoseCardPresenter.PoseDownloadStatus int status);

    void onDownloadCompleted();

    void setThumbnail(Bitmap thumbnail, ImageSprite spriteInfo);

    void recycle();
}
