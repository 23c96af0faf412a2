package com.cynorix.msdk.account.callback;

/**
 * Outcome of the account start.
 */
public interface MSDKAccountInitCallback {
    void initCallbackSuccess();

    void initCallbackFailed(int code, String msg);
}
