// Stands in for the Facebook SDK's com.facebook.share.model.ShareHashtag (a hashtag attached to a share).
package com.facebook.share.model;

public class ShareHashtag {

    private final String hashtag;

    private ShareHashtag(Builder builder) {
        this.hashtag = builder.hashtag;
    }

    public String getHashtag() {
        return hashtag;
    }

    public static class Builder {
        private String hashtag;

        public Builder setHashtag(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag(this);
        }
    }
}
