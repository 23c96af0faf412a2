package com.cynorix.msdk.share.facebook;

/**
 * Results of the Facebook and Messenger share dialogs.
 */
public interface FacebookShareListener {
    void onShareSuccess();

    void onShareCancel();

    void onShareError(int code, String errorMsg);
}
