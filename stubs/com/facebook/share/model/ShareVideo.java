// Stands in for the Facebook SDK's com.facebook.share.model.ShareVideo (one video, by local URI).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo {

    private final Uri localUrl;

    private ShareVideo(Builder builder) {
        this.localUrl = builder.localUrl;
    }

    public Uri getLocalUrl() {
        return localUrl;
    }

    public static final class Builder {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(this);
        }
    }
}
