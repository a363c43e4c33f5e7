/*
 * Click handler that shares the source media file through the Facebook SDK's ShareDialog. An image
 * becomes photo content and a video becomes video content. Both expose the file through a
 * FileProvider content URI and carry the same fixed hashtag. A null source file, or a file that is
 * neither image nor video, makes the click do nothing. The dialog is shown only when the stored
 * context is an Activity.
 */
package com.welreno.tango.player.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.welreno.holo.data.model.MediaFile;
import com.welreno.tango.player.utilities.Event;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

/**
 * A Facebook share {@link android.view.View.OnClickListener}
 */
class FacebookShareOnClickListener extends ShareOnClickListener {

    public static final Event<MediaFile> FACEBOOK_SHARE = new Event<>();

    FacebookShareOnClickListener(Context context, ResolveInfo resolveInfo, MediaFile sourceFile) {
        super(context, resolveInfo, sourceFile);
    }

    @Override
    public void onClick(View v, ResolveInfo resolveInfo) {
        MediaFile mediaFile = getSourceFile();

        if (mediaFile != null) {
            ShareContent shareContent;

            if (mediaFile.isImageFile()) {
                // getUriForFile needs this authority to match the app's configured FileProvider
                // and the file to lie under one of its paths; otherwise it throws
                // IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(getContext(), "com.welreno.tango.player.fileprovider", mediaFile);
                // A photo is passed by its content URI as the image URL, while a video below uses
                // setLocalUrl, since the SDK models the two differently.
                SharePhoto photo = new SharePhoto.Builder()
                        .setImageUrl(contentUri)
                        .build();

                SharePhotoContent.Builder builder = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .setShareHashtag(new ShareHashtag.Builder()
                                .setHashtag("#Holo")
                                .build());

                shareContent = builder.build();
            } else if (mediaFile.isVideoFile()) {
                Uri contentUri = FileProvider.getUriForFile(getContext(), "com.welreno.tango.player.fileprovider", mediaFile);
                ShareVideo shareVideo = new ShareVideo.Builder()
                        .setLocalUrl(contentUri)
                        .build();

                ShareVideoContent.Builder builder = new ShareVideoContent.Builder()
                        .setVideo(shareVideo)
                        .setShareHashtag(new ShareHashtag.Builder()
                                .setHashtag("#Holo")
                                .build());

                shareContent = builder.build();
            } else {
                // No share content can be built for other file types, so no dialog is shown.
                return;
            }

            // ShareDialog needs an Activity; with an application or service context the click
            // silently does nothing.
            if (getContext() instanceof Activity) {
                ShareDialog shareDialog = new ShareDialog((Activity) getContext());
                // AUTOMATIC lets the SDK choose how the dialog is presented.
                shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
            }
        }
    }
}
