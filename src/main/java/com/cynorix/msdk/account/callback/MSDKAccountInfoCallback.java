package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKAccount;

/**
 * Outcome of the account detail request.
 */
public interface MSDKAccountInfoCallback {
    void accountInfoSuccess(MSDKAccount account);

    void accountInfoFailed(int code, String msg);
}
