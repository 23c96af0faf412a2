package com.cynorix.msdk.account.bean;

import com.google.gson.Gson;

/**
 * The account's detail, with the same fields as MSDKAccountLite.
 */
public class MSDKAccount extends MSDKAccountLite {
    /**
     * @return the account, or null for empty or unparsable JSON
     */
    public static MSDKAccount convertToObject(String accountJson) {
        try {
            return new Gson().fromJson(accountJson, MSDKAccount.class);
        } catch (Exception e) {
            return null;
        }
    }
}
