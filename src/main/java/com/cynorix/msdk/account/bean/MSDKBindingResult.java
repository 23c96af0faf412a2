/*
 * Carries a bind or unbind outcome as public fields that Gson writes out under their own names in
 * toJson; with Gson's default settings a field left null is left out of the JSON.
 */
package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.iap.callback.IToJson;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Result of a bind (isBinding true) or unbind (false), sent to OnCallbackThirdPartyBinding.
 */
public class MSDKBindingResult implements Serializable, IToJson {
    public int resultCode;
    public String resultMessage;
    public boolean isBinding;
    public String thirdParty;
    public MSDKInfoApple accountInfoApple;
    public MSDKInfoFB accountInfoFB;
    public MSDKInfoGP accountInfoGP;
    public MSDKInfoTiktok accountInfoTiktok;
    public MSDKInfoDiscord accountInfoDiscord;
    public MSDKTPInfo accountTPInfo;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
