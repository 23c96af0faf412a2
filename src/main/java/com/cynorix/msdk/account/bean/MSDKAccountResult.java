package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.iap.callback.IToJson;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Result of the account detail request, sent to OnCallbackAccountInfo.
 */
public class MSDKAccountResult implements Serializable, IToJson {
    public int resultCode;
    public String resultMessage;
    public MSDKAccount msdkAccount;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
