/*
 * Binding outcomes: bind and unbind each report success or failure, every method names its third
 * party, and only a bind success passes an account.
 */
package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKAccountLite;

/**
 * Outcome of a third-party bind or unbind.
 */
public interface MSDKBindingCallback {
    void bindingSuccess(String thirdParty, MSDKAccountLite account);

    void bindingFailed(String thirdParty, int code, String msg);

    void unBindingSuccess(String thirdParty);

    void unBindingFailed(String thirdParty, int code, String msg);
}
