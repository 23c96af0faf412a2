/*
 * Stand-in for Facebook sharing (com.facebook.share), which this device lacks: a dialog starts the
 * share screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook.share.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    /**
     * "photo_urls" for photos given by URL, "photo_sizes" ("width x height") for bitmaps.
     */
    @Override
    public void writeTo(Intent intent) {
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> sizes = new ArrayList<>();
        for (SharePhoto photo : photos) {
            if (photo.bitmap != null) {
                sizes.add(photo.bitmap.getWidth() + "x" + photo.bitmap.getHeight());
            } else {
                urls.add(String.valueOf(photo.imageUrl));
            }
        }
        intent.putStringArrayListExtra("photo_urls", urls).putStringArrayListExtra("photo_sizes", sizes);
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photos);
        }
    }
}
