package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.iap.callback.IToJson;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Result of the account lookup by DID, sent to OnCallbackLoginWithDid.
 */
public class MSDKNormalCallbackResult implements Serializable, IToJson {
    public int resultCode;
    public String resultMessage;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
