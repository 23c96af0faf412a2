package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A third-party user bound to an account: its type (MSDKParamConst's numbers) and its user id.
 */
public class MSDKTPInfo implements Serializable {
    @SerializedName(value = "thirdType", alternate = "third_type")
    public int thirdType;
    @SerializedName(value = "openID", alternate = "open_id")
    public String openID;

    @Override
    public String toString() {
        return "MSDKTPInfo{thirdType=" + thirdType + ", openID='" + openID + "'}";
    }
}
