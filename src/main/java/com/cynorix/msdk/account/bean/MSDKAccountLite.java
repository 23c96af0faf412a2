/*
 * Holds an account record that Gson decodes from a server response, extending MSDKBaseResp so the
 * shared response fields come along. Most scalar fields accept two JSON keys through
 * SerializedName alternates. The id token and the nested provider info objects take one key each.
 * convertToObject turns a JSON string into an instance, and toString gives a dump for logs.
 */
package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.account.request.MSDKBaseResp;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class MSDKAccountLite extends MSDKBaseResp implements Serializable {
    /**
     * Gson reads either accountAppID or app_id into this field but writes only accountAppID; for
     * example {"app_id": 7} sets 7, and a missing key leaves the default 0.
     */
    @SerializedName(value = "accountAppID", alternate = "app_id")
    public int accountAppID;
    /**
     * No alternate here, so only account_id fills this field; a JSON keyed accountID leaves it
     * null.
     */
    @SerializedName(value = "account_id")
    public String accountID;
    @SerializedName(value = "accountCreateTime", alternate = "create_time")
    public int accountCreateTime;
    /**
     * The wire key id_token maps onto accountToken, so the field name and the JSON name differ in
     * both directions.
     */
    @SerializedName(value = "id_token")
    public String accountToken;
    @SerializedName(value = "info_apple")
    public MSDKInfoApple accountInfoApple;
    @SerializedName(value = "info_facebook")
    public MSDKInfoFB accountInfoFB;
    @SerializedName(value = "info_google")
    public MSDKInfoGP accountInfoGP;
    @SerializedName(value = "info_tiktok")
    public MSDKInfoTiktok accountInfoTiktok;
    @SerializedName(value = "info_discord")
    public MSDKInfoDiscord accountInfoDiscord;
    @SerializedName(value = "accountStoreID", alternate = "store_id")
    public int accountStoreID;
    @SerializedName(value = "accountRegionID", alternate = "region_id")
    public int accountRegionID;
    @SerializedName(value = "accountCDState", alternate = "cancelation_state")
    public int accountCDState;
    @SerializedName(value = "accountCRTimes", alternate = "cancelation_revoke_times")
    public int accountCRTimes;
    @SerializedName(value = "accountCDLeft", alternate = "cancelation_cooling_period_left")
    public int accountCDLeft;
    @SerializedName(value = "accountRefundTotalPrice", alternate = "refund_malicious_total_price")
    public int accountRefundTotalPrice;
    @SerializedName(value = "accountRefundTotalNum", alternate = "refund_malicious_total_num")
    public int accountRefundTotalNum;
    /**
     * accountTPInfo holds one third-party record and accountTPInfos the array form; each comes
     * from its own keys, and either stays null when absent.
     */
    @SerializedName(value = "accountTPInfo", alternate = "third_party_user_info")
    public MSDKTPInfo accountTPInfo;
    @SerializedName(value = "accountTPInfos", alternate = "third_party_user_infos")
    public MSDKTPInfo[] accountTPInfos;

    @Override
    public String toString() {
        // Leaves out app id, create time, store id, region id and cancellation state, so those
        // never show in this text; the array goes through Arrays.toString to print its elements
        // rather than an identity hash.
        return "MSDKAccountLite{" +
                "accountID='" + accountID + '\'' +
                ", accountToken='" + accountToken + '\'' +
                ", accountInfoApple=" + accountInfoApple +
                ", accountInfoFB=" + accountInfoFB +
                ", accountInfoGP=" + accountInfoGP +
                ", accountInfoTiktok=" + accountInfoTiktok +
                ", accountInfoDiscord=" + accountInfoDiscord +
                ", accountCRTimes=" + accountCRTimes +
                ", accountCDLeft=" + accountCDLeft +
                ", accountRefundTotalPrice=" + accountRefundTotalPrice +
                ", accountRefundTotalNum=" + accountRefundTotalNum +
                ", accountTPInfo=" + accountTPInfo +
                ", accountTPInfos=" + Arrays.toString(accountTPInfos) +
                '}';
    }

    /**
     * Parse accountInfo json string to MSDKAccountLite
     *
     * @param accountJson accountInfo json string
     * @return the accountInfo object, or null if parsing fails
     */
    public static MSDKAccountLite convertToObject(String accountJson) {
        // Any exception from Gson, such as malformed JSON or a string where an int field is
        // expected, becomes a null result, so callers must null-check; a null input also yields
        // null.
        MSDKAccountLite accountLite;
        try {
            Gson gson = new Gson();
            accountLite = gson.fromJson(accountJson, MSDKAccountLite.class);
        } catch (Exception e) {
            return null;
        }
        return accountLite;
    }
}
