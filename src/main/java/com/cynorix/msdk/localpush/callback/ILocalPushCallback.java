package com.cynorix.msdk.localpush.callback;

/**
 * Outcome of adding a local notification.
 */
public interface ILocalPushCallback {
    /**
     * @param json the notification's identifier
     */
    void onSuccess(String json);

    /**
     * @param errorCode 0 when the stored limit is reached
     */
    void onFail(int errorCode);
}
