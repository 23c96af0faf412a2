package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.iap.callback.IToJson;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The account's friends on a third party: the other accounts bound to it.
 */
public class MSDKInfoFriendResult implements Serializable, IToJson {
    public MSDKAccountLite[] friends;
    public int resultCode;
    public String resultMessage;
    public String thirdParty;

    /**
     * Never null: empty or unparsable JSON gives a result without friends.
     */
    public static MSDKInfoFriendResult convertToObject(String json) {
        try {
            MSDKInfoFriendResult result = new Gson().fromJson(json, MSDKInfoFriendResult.class);
            return result == null ? new MSDKInfoFriendResult() : result;
        } catch (Exception e) {
            return new MSDKInfoFriendResult();
        }
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
