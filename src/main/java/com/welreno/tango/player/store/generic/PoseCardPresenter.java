/*
 * Declares the presenter side of a pose card: int constants for the card's adapter type and
 * download state, and the calls a card makes to bind a pose and act on it.
 */
package com.welreno.tango.player.store.generic;

import com.welreno.tango.player.model.browse.Pose;

public interface PoseCardPresenter {

    int TYPE_BROWSE = 0;
    int TYPE_PROMOTION = 1;
    int TYPE_CHARACTER= 2;

    @interface PoseAdapterType{}

    int STATUS_DOWNLOADED = 0;
    int STATUS_DOWNLOADING = 1;
    int STATUS_NOT_DOWNLOADED = 2;

    @interface PoseDownloadStatus {}

    void registerPose(PoseCardView view, Pose pose);

    void deregisterPose();

    boolean shouldDisplayDelete();

    void onDeletePose();

    void onDownloadStartStop();

    void onOpenCharacter();
}
