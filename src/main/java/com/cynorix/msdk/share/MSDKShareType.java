package com.cynorix.msdk.share;

/**
 * Where a share goes.
 */
public enum MSDKShareType {
    FACEBOOK,
    TIKTOK,
    MESSENGER
}
