package com.cynorix.msdk.account.callback;

/**
 * Outcome of a request that answers with data.
 */
public interface MSDKNormalCallback {
    void successCallback(String data);

    void failedCallback(int resultCode, String message);
}
