// Stands in for the Facebook SDK's com.facebook.share.model.SharePhotoContent (photos to share).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        super(builder.shareHashtag);
        this.photos = Collections.unmodifiableList(new ArrayList<>(builder.photos));
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();
        private ShareHashtag shareHashtag;

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
