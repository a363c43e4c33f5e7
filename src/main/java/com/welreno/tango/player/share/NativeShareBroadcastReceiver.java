/*
 * Reports which app a shared media file went to, through two static events: one for photos and one
 * for videos. Both entry points build the same NativeShareInfo. onReceive reads the file path and
 * the chosen component from a broadcast intent. registerTargetedShare takes the package name
 * directly and fires at once; FileShareOnClickListener calls it just before starting its chooser.
 * A video's duration is read in milliseconds from its metadata; photos report 0.
 */
package com.welreno.tango.player.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.welreno.holo.data.model.MediaFile;
import com.welreno.tango.player.utilities.Event;

/**
 * Broadcast receiver that reports which application a shared media file was sent to.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class NativeShareBroadcastReceiver extends BroadcastReceiver {

    /**
     * videoDuration is in milliseconds; it is 0 for photos and -1 when a video's duration cannot
     * be read or parsed.
     */
    public static class NativeShareInfo {
        public String shareTarget;
        public String filename;
        public long videoDuration;

        public NativeShareInfo(String shareTarget, String filename, long videoDuration) {
            this.shareTarget = shareTarget;
            this.filename = filename;
            this.videoDuration = videoDuration;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The file path travels in a custom string extra, and EXTRA_CHOSEN_COMPONENT is filled by
        // the system when a chooser reports the selected target.
        MediaFile sourceFile = new MediaFile(intent.getStringExtra("com.welreno.tango.SHARE_FILE_NAME"));
        ComponentName targetApplication = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

        // Any file that is not an image takes the video branch, including other file types.
        if (sourceFile.isImageFile()) {
            NativeShareInfo info = new NativeShareInfo(targetApplication.getPackageName(), sourceFile.getAbsolutePath(), 0);
            NATIVE_SHARED_PHOTO.invoke(info);
        } else {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, Uri.fromFile(sourceFile));
            // The duration comes back as a string of milliseconds or null. Long.parseLong throws
            // NumberFormatException for null or non-numeric text, which leaves -1, while "15320"
            // gives 15320.
            String videoLength = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long videoDuration = -1;

            try {
                videoDuration = Long.parseLong(videoLength);
            } catch (NumberFormatException ignored) {
            }

            NativeShareInfo info = new NativeShareInfo(targetApplication.getPackageName(), sourceFile.getAbsolutePath(), videoDuration);
            NATIVE_SHARED_VIDEO.invoke(info);
        }
    }


    /**
     * Listeners receive one NativeShareInfo per reported share; every invocation in this class
     * runs on the caller's thread.
     */
    public final static Event<NativeShareInfo> NATIVE_SHARED_VIDEO = new Event<>();
    public final static Event<NativeShareInfo> NATIVE_SHARED_PHOTO = new Event<>();

    /**
     * Fires the event when called, before the user completes anything in the target app, and keeps
     * the same image and video rules as onReceive.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static void registerTargetedShare(Context context, String packageName, MediaFile sourceFile) {

        if (sourceFile.isImageFile()) {
            NativeShareInfo info = new NativeShareInfo(packageName, sourceFile.getAbsolutePath(), 0);
            NATIVE_SHARED_PHOTO.invoke(info);
        } else {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, Uri.fromFile(sourceFile));
            String videoLength = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long videoDuration = -1;

            try {
                videoDuration = Long.parseLong(videoLength);
            } catch (NumberFormatException ignored) {
            }

            NativeShareInfo info = new NativeShareInfo(packageName, sourceFile.getAbsolutePath(), videoDuration);
            NATIVE_SHARED_VIDEO.invoke(info);
        }
    }
}
