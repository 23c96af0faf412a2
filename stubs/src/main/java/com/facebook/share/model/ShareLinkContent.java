/*
 * Stand-in for Facebook sharing (com.facebook.share), which this device lacks: a dialog starts the
 * share screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;
    private final ShareHashtag hashtag;

    private ShareLinkContent(Uri contentUrl, ShareHashtag hashtag) {
        this.contentUrl = contentUrl;
        this.hashtag = hashtag;
    }

    @Override
    public void writeTo(Intent intent) {
        intent.putExtra("link", String.valueOf(contentUrl)).putExtra("hashtag", hashtag == null ? null : hashtag.hashtag);
    }

    public static final class Builder {
        private Uri contentUrl;
        private ShareHashtag hashtag;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl, hashtag);
        }
    }
}
