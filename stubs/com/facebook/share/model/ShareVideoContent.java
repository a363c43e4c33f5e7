// Stands in for the Facebook SDK's com.facebook.share.model.ShareVideoContent (a video to share).
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {

    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        super(builder.shareHashtag);
        this.video = builder.video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public static final class Builder {
        private ShareVideo video;
        private ShareHashtag shareHashtag;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
