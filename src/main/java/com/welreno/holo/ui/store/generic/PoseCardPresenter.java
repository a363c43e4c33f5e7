/*
 * Defines the int constants for a pose card's layout type and download status, with IntDef
 * annotations that let tools check int arguments against them, plus the presenter actions:
 * register or deregister a card view and pose, delete, start or stop a download, and open the
 * character.
 */
package com.welreno.holo.ui.store.generic;

import android.support.annotation.IntDef;

import com.welreno.holo.data.model.Pose;

/**
 * Interface defining which actions can be conducted based on a pose card's data
 */
public interface PoseCardPresenter {
    int TYPE_BROWSE = 0;
    int TYPE_PROMOTION = 1;
    int TYPE_CHARACTER = 2;

    @IntDef({TYPE_BROWSE, TYPE_PROMOTION, TYPE_CHARACTER})
    public @interface PoseAdapterType {
    }

    /**
     * PoseCardViewHolder.setDownloadStatus treats any value other than the first two as not
     * downloaded.
     */
    int STATUS_DOWNLOADED = 0;
    int STATUS_DOWNLOADING = 1;
    int STATUS_NOT_DOWNLOADED = 2;

    @IntDef({STATUS_DOWNLOADED, STATUS_DOWNLOADING, STATUS_NOT_DOWNLOADED})
    public @interface PoseDownloadStatus {
    }

    void deregisterPose();

    void registerPose(PoseCardView view, Pose model);

    public boolean shouldDisplayDelete();

    public void onDownloadStartStop();

    public void onDeletePose();

    public void onOpenCharacter();
}
