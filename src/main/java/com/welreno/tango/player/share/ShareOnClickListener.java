/*
 * Holds the context, resolved target app and source file given at construction, and routes each
 * click to the abstract two-argument onClick with the stored target; subclasses reach the context
 * and file through the package-private getters.
 */
package com.welreno.tango.player.share;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.welreno.holo.data.model.MediaFile;

abstract class ShareOnClickListener implements View.OnClickListener {

    private Context mContext;
    private MediaFile mSourceFile;
    private ResolveInfo mInfo;

    ShareOnClickListener(Context context, ResolveInfo info, MediaFile sourceFile) {
        mInfo = info;
        mContext = context;
        mSourceFile = sourceFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        onClick(v, mInfo);
    }

    Context getContext() {
        return mContext;
    }

    MediaFile getSourceFile() {
        return mSourceFile;
    }

    /**
     * Receives the resolve info stored at construction.
     */
    public abstract void onClick(View v, ResolveInfo info);
}
