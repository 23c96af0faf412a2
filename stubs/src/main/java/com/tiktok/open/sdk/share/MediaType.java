/*
 * Stand-in for TikTok sharing (com.tiktok.open.sdk.share), which this device lacks: sharing starts
 * the TikTok app, and the intent it sends back carries the error code and message.
 */
package com.tiktok.open.sdk.share;

public enum MediaType {
    IMAGE, VIDEO
}
