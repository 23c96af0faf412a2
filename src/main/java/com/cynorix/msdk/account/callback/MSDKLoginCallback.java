/*
 * Login outcomes: success hands over the account for the named third party, failure a code and a
 * message.
 */
package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKAccountLite;

/**
 * Outcome of a third-party login.
 */
public interface MSDKLoginCallback {
    void loginSuccess(String thirdParty, MSDKAccountLite account);

    void loginFailed(String thirdParty, int code, String msg);
}
