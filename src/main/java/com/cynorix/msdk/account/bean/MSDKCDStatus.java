package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The account's cancellation (cooling-off) state: 1 while cooling off, the seconds left, and how
 * often a cancellation was revoked.
 */
public class MSDKCDStatus implements Serializable {
    @SerializedName(value = "accountCDState", alternate = "cancelation_state")
    public int accountCDState;
    @SerializedName(value = "accountCDLeft", alternate = "cancelation_cooling_period_left")
    public int accountCDLeft;
    @SerializedName(value = "accountCRTimes", alternate = "cancelation_revoke_times")
    public int accountCRTimes;

    /**
     * @return the state, or null for empty or unparsable JSON
     */
    public static MSDKCDStatus convertToObject(String json) {
        try {
            return new Gson().fromJson(json, MSDKCDStatus.class);
        } catch (Exception e) {
            return null;
        }
    }
}
