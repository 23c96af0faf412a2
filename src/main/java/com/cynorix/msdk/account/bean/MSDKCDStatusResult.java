package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.iap.callback.IToJson;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Result of a cancellation status request, submit or revoke, sent to OnCallbackAccountCDStatus;
 * resultAction tells which.
 */
public class MSDKCDStatusResult implements Serializable, IToJson {
    public static final int ACTION_REQUEST_CD = 1;
    public static final int ACTION_REQUEST_STATUS = 2;
    public static final int ACTION_CANCEL_CD = 3;

    public int resultCode;
    public String resultMessage;
    public int resultAction;
    public MSDKCDStatus msdkAccountCDStatus;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
