package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.iap.callback.IToJson;
import com.google.gson.Gson;

import java.io.Serializable;

public class MSDKLoginResult implements Serializable, IToJson {
    public int accountCDState;      // cancellation state
    public int accountCDLeft; // cancellation cooling period left
    public int accountCRTimes; // cancellation revoke times
    public int accountStoreID;    // store id
    public int accountRegionID;  // region id
    public int accountAppID;
    public int accountCreateTime;   // account creation time
    public int accountRefundTotalPrice;
    public int accountRefundTotalNum;
    /**
     * The JSON key is "accoundID" as spelled here; renaming the field changes the output key.
     */
    public String accoundID; // delta account id
    public String accountToken; // delta account token
    public String thirdParty; // third party
    public MSDKInfoFB accountInfoFB;
    public MSDKInfoGP accountInfoGP;
    public MSDKInfoTiktok accountInfoTiktok;
    public MSDKInfoApple accountInfoApple;
    public MSDKInfoDiscord accountInfoDiscord;
    public MSDKTPInfo[] accountTPInfos;
    public int resultCode; // login result code
    public String resultMessage;    // login result message

    @Override
    public String toJson() {
        // Gson's default settings leave null fields out of the output.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
