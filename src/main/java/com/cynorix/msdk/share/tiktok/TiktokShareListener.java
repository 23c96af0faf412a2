package com.cynorix.msdk.share.tiktok;

/**
 * Results of a TikTok share.
 */
public interface TiktokShareListener {
    void onShareSuccess();

    void onShareFailed(int code, String errorMsg);

    void onShareCancel();
}
