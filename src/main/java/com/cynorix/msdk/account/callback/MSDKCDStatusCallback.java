package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKCDStatus;

/**
 * Outcome of the cancellation status request, submit and revoke.
 */
public interface MSDKCDStatusCallback {
    void CDStatusResultSuccess(MSDKCDStatus status);

    void CDStatusResultFailed(int code, String msg);

    void CDRequestSuccess();

    void CDRequestFailed(int code, String msg);

    void CDCancelSuccess();

    void CDCancelFailed(int code, String msg);
}
