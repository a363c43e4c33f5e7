package com.welreno.tango.player.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.welreno.holo.data.model.MediaFile;

/**
 * A {@link FileShareOnClickListener} that shares the source file itself to the chosen application.
 */
class FileShareOnClickListener extends ShareOnClickListener {

    FileShareOnClickListener(Context context, ResolveInfo resolveInfo, MediaFile sourceFile) {
        super(context, resolveInfo, sourceFile);
    }

    @Override
    public void onClick(View v, ResolveInfo ri) {
        // Sends the source file itself to the one app the user picked.
        Intent shareIntent = getFileShareIntent();
        shareIntent.setPackage(ri.activityInfo.packageName);
        // The share is reported before the activity starts, so it counts even if the user then
        // cancels in the target app.
        NativeShareBroadcastReceiver.registerTargetedShare(getContext(), ri.activityInfo.packageName, getSourceFile());
        getContext().startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Build the shared intent for a file.
     *
     * @return an {@link Intent} that can be used to start an activity
     */
    private Intent getFileShareIntent() {
        MediaFile file = getSourceFile();
        // The authority must match the declared FileProvider, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(getContext(), "com.welreno.tango.player.fileprovider", file);
        return new Intent(Intent.ACTION_SEND)
                .setType(getSourceFile().getInferredMimeType())
                .putExtra(Intent.EXTRA_STREAM, contentUri)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    }
}
