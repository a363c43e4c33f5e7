// Stands in for the Facebook SDK's com.facebook.share.model.SharePhoto (one photo, by URI).
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto {

    private final Uri imageUrl;

    private SharePhoto(Builder builder) {
        this.imageUrl = builder.imageUrl;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public static final class Builder {
        private Uri imageUrl;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
