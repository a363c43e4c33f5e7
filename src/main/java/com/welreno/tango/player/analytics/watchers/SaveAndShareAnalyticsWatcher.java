/*
 * Logs analytics for what the user does with a captured photo or video: save, delete or share taps
 * on the preview screen, and shares that complete through the native share sheet. beginWatching
 * attaches one listener per event. Preview listeners receive a file path, and completed-share
 * listeners receive NativeShareInfo. Each listener looks up the holograms recorded in Preferences
 * for the file's base name and substitutes the placeholder when there are none. It then logs one
 * event per hologram. Video listeners add a duration, and completed shares also POST a "share"
 * tracking event asynchronously.
 */
package com.welreno.tango.player.analytics.watchers;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.fragments.PreviewAndShareFragment;
import com.welreno.tango.player.share.NativeShareBroadcastReceiver;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.HoloBeta;
import com.welreno.tango.player.utilities.HoloHttpRequest;

import java.io.File;
import java.util.Set;

/**
 * This watcher listens for when a user chooses to save, as well as when a user chooses to share.
 */
public class SaveAndShareAnalyticsWatcher extends AnalyticsWatcher {

    /**
     * We'll send the poser if it's a photo or a movie from the preview
     */
    private static final String SHARE_TAG_PHOTO = "Shared Photo";
    /**
     * Category for completed video shares; the share target, the hologram identifier and the
     * duration follow it in the same logEvent call.
     */
    private static final String SHARE_TAG_VIDEO = "Shared Video ";
    /**
     * Category for every preview-screen event. The specific action (delete, save or share, for a
     * photo or a video) is passed as the second argument, so this one category groups six
     * different actions.
     */
    private static final String PREVIEW_TAG = "Preview";
    private static final String PREVIEW_DELETE_PHOTO_TAG = "Delete Photo";
    private static final String PREVIEW_DELETE_VIDEO_TAG = "Delete Video";
    private static final String PREVIEW_SAVE_PHOTO_TAG = "Save Photo";
    private static final String PREVIEW_SAVE_VIDEO_TAG = "Save Video";
    private static final String PREVIEW_SHARE_PHOTO_TAG = "Share Photo";
    private static final String PREVIEW_SHARE_VIDEO_TAG = "Share Video";

    /**
     * Placeholder identifier added when a file has no recorded holograms, so each action still
     * produces exactly one event instead of none.
     */
    private static final String UNKNOWN_HOLOGRAM = "UNKNOWN";

    /**
     * Nothing in this watcher is logged until this registration runs. The preview events pass a
     * file path, while the two native share events pass a NativeShareInfo carrying the target and,
     * for video, the duration.
     */
    @Override
    public void beginWatching() {

        //first show when the user starts the preview
        PreviewAndShareFragment.SAVE_PHOTO.register(new PreviewSavePhotoAction());
        PreviewAndShareFragment.SAVE_VIDEO.register(new PreviewSaveVideoAction());
        PreviewAndShareFragment.DELETE_PHOTO.register(new PreviewDeletePhotoAction());
        PreviewAndShareFragment.DELETE_VIDEO.register(new PreviewDeleteVideoAction());
        PreviewAndShareFragment.SHARE_PHOTO.register(new PreviewSharePhotoAction());
        PreviewAndShareFragment.SHARE_VIDEO.register(new PreviewShareVideoAction());

        //and only log that the user SHARED if the user shared!
        NativeShareBroadcastReceiver.NATIVE_SHARED_PHOTO.register(new CompletedSharePhotoAction());
        // The completed-share listeners are separate from the preview share listeners, so a share
        // tap and a finished share are logged as distinct events.
        NativeShareBroadcastReceiver.NATIVE_SHARED_VIDEO.register(new CompletedShareVideoAction());
    }

    /**
     * Logs a finished video share. The duration comes from the share info rather than from the
     * file, and a share is then reported to the tracking endpoint.
     */
    private class CompletedShareVideoAction implements Action<NativeShareBroadcastReceiver.NativeShareInfo> {

        @Override
        public void invoke(NativeShareBroadcastReceiver.NativeShareInfo videoInfo) {

            // Holograms are stored under the file's base name, so a path such as
            // /a/b/HoloMix_1.mp4 is reduced to HoloMix_1.mp4 before the lookup.
            String shortFileName = new File(videoInfo.filename).getName();

            Set<String> poseIdentifiers = Preferences.getInstance()
                    .getFileHologramsUsed(shortFileName);

            // When no holograms are recorded, the placeholder is added so the loop below still
            // runs once.
            if(poseIdentifiers.size() == 0) {
                poseIdentifiers.add(UNKNOWN_HOLOGRAM);
            }

            // One event per hologram: a video made with two holograms logs two events with the
            // same target and duration.
            for(String poseIdentifier : poseIdentifiers) {
                getAnalyticsProvider().logEvent(SHARE_TAG_VIDEO,
                        videoInfo.shareTarget,
                        poseIdentifier,
                        videoInfo.videoDuration);
            }

            // Body for the tracking request; the same "share" name is sent for both photos and
            // videos.
            HoloBeta.TrackEventData data =  new HoloBeta.TrackEventData("share");

            // Sent asynchronously so this callback does not wait on the network; the response is
            // not inspected here.
            HoloHttpRequest.create("/api/v1/holobeta/track_event")
                    .setRequestMethod("POST")
                    .setBodyData(data)
                    .setAsync(true)
                    .execute();
        }
    }

    /**
     * Photo counterpart of the video share action: the same lookup, placeholder and tracking
     * request, but logEvent receives no duration.
     */
    private class CompletedSharePhotoAction implements Action<NativeShareBroadcastReceiver.NativeShareInfo> {
        @Override
        public void invoke(NativeShareBroadcastReceiver.NativeShareInfo info) {

            String shortFileName = new File(info.filename).getName();

            Set<String> poseIdentifiers = Preferences.getInstance()
                    .getFileHologramsUsed(shortFileName);

            if(poseIdentifiers.size() == 0) {
                poseIdentifiers.add(UNKNOWN_HOLOGRAM);
            }

            for(String poseIdentifier : poseIdentifiers) {
                getAnalyticsProvider().logEvent(SHARE_TAG_PHOTO,
                        info.shareTarget,
                        poseIdentifier);
            }

            HoloBeta.TrackEventData data =  new HoloBeta.TrackEventData("share");

            HoloHttpRequest.create("/api/v1/holobeta/track_event")
                    .setRequestMethod("POST")
                    .setBodyData(data)
                    .setAsync(true)
                    .execute();
        }
    }

    /**
     * Logs a Share tap on a video in the preview. The clip duration is read from the file itself
     * because only the path is passed in.
     */
    private class PreviewShareVideoAction implements Action<String> {
        @Override
        public void invoke(String filename) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getApplication().getApplicationContext(),
                    Uri.fromFile(new File(filename)));
            // The duration metadata is returned as a string of milliseconds, so a 3.5-second clip
            // gives "3500".
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // Parsed to a long so the four-argument logEvent overload with a duration is used.
            long videoDuration = Long.parseLong(time);

            String shortFileName = new File(filename).getName();

            Set<String> poseIdentifiers =
                    Preferences.getInstance().getFileHologramsUsed(shortFileName);

            if(poseIdentifiers.size() == 0) {
                poseIdentifiers.add(UNKNOWN_HOLOGRAM);
            }

            for (String poseIdentifier : poseIdentifiers) {
                getAnalyticsProvider().logEvent(PREVIEW_TAG,
                        PREVIEW_SHARE_VIDEO_TAG,
                        poseIdentifier,
                        videoDuration);
            }
        }
    }

    /**
     * Logs a Share tap on a photo in the preview. Photos carry no duration, so the three-argument
     * logEvent is used.
     */
    private class PreviewSharePhotoAction implements Action<String> {

        @Override
        public void invoke(String filename) {

            String shortFileName = new File(filename).getName();

            Set<String> poseIdentifiers =
                    Preferences.getInstance().getFileHologramsUsed(shortFileName);

            if(poseIdentifiers.size() == 0) {
                poseIdentifiers.add(UNKNOWN_HOLOGRAM);
            }

            for(String poseIdentifier : poseIdentifiers) {
                getAnalyticsProvider().logEvent(PREVIEW_TAG,
                        PREVIEW_SHARE_PHOTO_TAG,
                        poseIdentifier);
            }
        }
    }

    /**
     * Same steps as the preview video share, logged under the Delete Video action with the file's
     * duration.
     */
    private class PreviewDeleteVideoAction implements Action<String> {
        @Override
        public void invoke(String filename) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getApplication().getApplicationContext(),
                    Uri.fromFile(new File(filename)));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            long videoDuration = Long.parseLong(time);

            String shortFileName = new File(filename).getName();

            Set<String> poseIdentifiers =
                    Preferences.getInstance().getFileHologramsUsed(shortFileName);

            if(poseIdentifiers.size() == 0) {
                poseIdentifiers.add(UNKNOWN_HOLOGRAM);
            }

            for (String poseIdentifier : poseIdentifiers) {
                getAnalyticsProvider().logEvent(PREVIEW_TAG,
                        PREVIEW_DELETE_VIDEO_TAG,
                        poseIdentifier,
                        videoDuration);
            }
        }
    }

    /**
     * Same steps as the preview photo share, logged under the Delete Photo action.
     */
    private class PreviewDeletePhotoAction implements Action<String> {

        @Override
        public void invoke(String filename) {

            String shortFileName = new File(filename).getName();

            Set<String> poseIdentifiers =
                    Preferences.getInstance().getFileHologramsUsed(shortFileName);

            if(poseIdentifiers.size() == 0) {
                poseIdentifiers.add(UNKNOWN_HOLOGRAM);
            }

            for(String poseIdentifier : poseIdentifiers) {
                getAnalyticsProvider().logEvent(PREVIEW_TAG,
                        PREVIEW_DELETE_PHOTO_TAG,
                        poseIdentifier);
            }
        }
    }

    /**
     * Same steps as the preview video share, logged under the Save Video action. The duration is
     * read from the file named by filename.
     */
    private class PreviewSaveVideoAction implements Action<String> {

        @Override
        public void invoke(String filename) {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getApplication().getApplicationContext(),
                    Uri.fromFile(new File(filename)));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            long videoDuration = Long.parseLong(time);

            String shortFileName = new File(filename).getName();

            Set<String> poseIdentifiers =
                    Preferences.getInstance().getFileHologramsUsed(shortFileName);

            if(poseIdentifiers.size() == 0) {
                poseIdentifiers.add(UNKNOWN_HOLOGRAM);
            }

            for(String poseIdentifier : poseIdentifiers) {
                getAnalyticsProvider().logEvent(PREVIEW_TAG,
                        PREVIEW_SAVE_VIDEO_TAG,
                        poseIdentifier,
                        videoDuration);
            }
        }
    }

    /**
     * Same steps as the preview photo share, logged under the Save Photo action.
     */
    private class PreviewSavePhotoAction implements Action<String> {

        @Override
        public void invoke(String filename) {

            String shortFileName = new File(filename).getName();

            Set<String> poseIdentifiers =
                    Preferences.getInstance().getFileHologramsUsed(shortFileName);

            if(poseIdentifiers.size() == 0) {
                poseIdentifiers.add(UNKNOWN_HOLOGRAM);
            }

            for(String poseIdentifier : poseIdentifiers) {
                getAnalyticsProvider().logEvent(PREVIEW_TAG,
                        PREVIEW_SAVE_PHOTO_TAG,
                        poseIdentifier);
            }
        }
    }
}
