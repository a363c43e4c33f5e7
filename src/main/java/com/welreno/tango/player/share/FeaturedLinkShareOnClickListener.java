/*
 * Shares a fixed link as plain text to the app named by the clicked ResolveInfo, through a
 * chooser; the source file is ignored.
 */
package com.welreno.tango.player.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.welreno.holo.data.model.MediaFile;

/**
 * A Featured link share {@link android.view.View.OnClickListener}
 */
class FeaturedLinkShareOnClickListener extends ShareOnClickListener {

    FeaturedLinkShareOnClickListener(Context context, ResolveInfo resolveInfo, MediaFile sourceFile) {
        super(context, resolveInfo, sourceFile);
    }

    @Override
    public void onClick(View v, ResolveInfo ri) {
        Intent shareIntent = getLinkShareIntent("http://featured.example");
        // Restricting the intent to the chosen package limits the chooser to that app's matching
        // activities.
        shareIntent.setPackage(ri.activityInfo.packageName);
        getContext().startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    private Intent getLinkShareIntent(String contentLink) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, contentLink)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    }
}
