package com.cynorix.msdk.share;

/**
 * The game's callback for the result of a share.
 */
public interface MSDKShareListener {
    void onShareSuccess();

    void onShareCancel();

    void onShareFailed(int code, String msg);
}
