/*
 * Stand-in for TikTok sharing (com.tiktok.open.sdk.share), which this device lacks: sharing starts
 * the TikTok app, and the intent it sends back carries the error code and message.
 */
package com.tiktok.open.sdk.share.model;

import com.tiktok.open.sdk.share.MediaType;

import java.util.ArrayList;

public class MediaContent {
    public final MediaType mediaType;
    public final ArrayList<String> mediaPaths;

    public MediaContent(MediaType mediaType, ArrayList<String> mediaPaths) {
        this.mediaType = mediaType;
        this.mediaPaths = mediaPaths;
    }
}
