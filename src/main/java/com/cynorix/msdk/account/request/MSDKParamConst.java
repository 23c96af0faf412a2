/*
 * Collects the request parameter keys for account calls and the third-party account type codes.
 * getThirdPartyInt maps the string codes to their int codes. Some keys share a wire name, so the
 * constant chosen marks intent while the request key is the same.
 */
package com.cynorix.msdk.account.request;

/**
 * 参数统一管理
 */
public class MSDKParamConst {
    // Global
    public static final String P_ACCOUND_ID = "account_id";
    public static final String P_THIRD_PARTY_TOKEN = "token";
    public static final String P_APP_ID = "app_id";
    public static final String P_PKG_NAME = "package_name";
    public static final String P_REGION_ID = "region_id";
    public static final String P_STORE_ID = "store_id";
    public static final String P_DID = "did";
    public static final String P_THIRD_TYPE_ID = "third_type_id";
    public static final String P_REGION_EN = "region_en";
    public static final String P_STORE_EN = "store_en";


    // Switch
    public static final String P_FROM_ACCOUNT_ID = "from_account_id";
    public static final String P_GP_ACCOUNT_ID = "google_account_id";
    public static final String P_ACCESS_TOKEN = "access_token";
    /**
     * P_DICORD_AUTH_CODE and P_TT_AUTH_CODE both equal auth_code, so both produce the same request
     * key.
     */
    public static final String P_DICORD_AUTH_CODE = "auth_code";

    // Tiktok
    public static final String P_TT_CLIENT_KEY = "client_key";
    public static final String P_TT_AUTH_CODE = "auth_code";
    public static final String P_TT_CODE_VERIFIER = "code_verifier";
    public static final String P_TT_REDIRECT_URI = "redirect_uri";
    public static final String TT_SCOPE_BASIC = "user.info.basic";
    public static final String TT_KEY_CODE_VERIFIER = "key_code_verifier";

    // Apple
    public static final String P_IDENTITY_TOKEN = "identity_token";
    public static final String P_OPEN_ID = "open_id";

    // Facebook friend
    public static final String P_IS_UPDATE_FRIEND = "is_update_friends";
    // third account type enum
    public static final String THIRD_PARTY_APPLE = "APPLE";
    /**
     * String codes for third-party account types; getThirdPartyInt matches them exactly, case
     * included.
     */
    public static final String THIRD_PARTY_GP = "GP";
    public static final String THIRD_PARTY_FB = "FB";
    public static final String THIRD_PARTY_TIKTOK = "TIKTOK";
    public static final String THIRD_PARTY_DISCORD = "DISCORD";

    /**
     * Numeric codes run 1 to 5 in a different order than the strings above: FB is 2 and GP is 3.
     */
    public static final int THIRD_PARTY_INT_APPLE = 1;
    public static final int THIRD_PARTY_INT_FB = 2;
    public static final int THIRD_PARTY_INT_GP = 3;
    public static final int THIRD_PARTY_INT_TIKTOK = 4;
    public static final int THIRD_PARTY_INT_DISCORD = 5;


    /**
     * Calls equals on each constant rather than on the argument, so a null input falls through
     * without an exception; for example "GP" gives 3, while "gp", null or any unknown string gives
     * -1.
     */
    public static int getThirdPartyInt(String thirdParty) {
        if (THIRD_PARTY_APPLE.equals(thirdParty)) {
            return THIRD_PARTY_INT_APPLE;
        } else if (THIRD_PARTY_FB.equals(thirdParty)) {
            return THIRD_PARTY_INT_FB;
        } else if (THIRD_PARTY_GP.equals(thirdParty)) {
            return THIRD_PARTY_INT_GP;
        } else if (THIRD_PARTY_TIKTOK.equals(thirdParty)) {
            return THIRD_PARTY_INT_TIKTOK;
        } else if (THIRD_PARTY_DISCORD.equals(thirdParty)) {
            return THIRD_PARTY_INT_DISCORD;
        } else {
            // -1 lies outside the 1 to 5 range of valid codes, so callers can tell an unknown type
            // from a real one.
            return -1;
        }
    }

}
