/*
 * Holds the server domain and the relative REST paths for the account API, grouped by feature:
 * device id and account lookup, bind, switch, unbind, cancellation and Facebook friends. Each path
 * starts with a slash and carries its own version segment.
 */
package com.cynorix.msdk.account.request;

/**
 * 集中管理所有API
 */
public class MSDKNetworkConst {

    /**
     * Unlike every other member here, this is not final, so it can be reassigned at runtime while
     * the paths stay fixed.
     */
    public static String API_DOMAIN = "";

    // Global
    public static final String API_GET_DID = "/api/v1/getDid";
    public static final String API_ACCOUNT_ID = "/account/v1/account-id";
    public static final String API_ACCOUNT_DETAIL = "/account/v2/detail";

    // Bind
    public static final String API_ACCOUNT_BIND_GP = "/account/v2/bind/google";
    public static final String API_ACCOUNT_BIND_FB = "/account/v2/bind/facebook";
    public static final String API_ACCOUNT_BIND_TIKTOK = "/account/v2/bind/tiktok";
    public static final String API_ACCOUNT_BIND_DISCORD = "/account/v2/bind/discord";
    /**
     * A bind path with no provider segment, alongside the per-provider v2 bind paths above.
     */
    public static final String API_ACCOUNT_BIND_THIRD = "/account/v1/bind";

    // Switch
    public static final String API_ACCOUNT_SWITCH = "/account/v1/switch";
    public static final String API_ACCOUNT_SWITCH_TO_GP = "/account/v2/switch-to/google";
    public static final String API_ACCOUNT_SWITCH_TO_FB = "/account/v2/switch-to/facebook";
    public static final String API_ACCOUNT_SWITCH_TO_TIKTOK = "/account/v2/switch-to/tiktok";
    /**
     * The Discord switch path is on v1 while the other switch-to paths are on v2; editing a
     * version segment changes the server route called.
     */
    public static final String API_ACCOUNT_SWITCH_TO_DISCORD = "/account/v1/switch-to/discord";

    // Unbind
    public static final String API_ACCOUNT_UNBIND_GP = "/account/v1/unbind/google";
    public static final String API_ACCOUNT_UNBIND_FB = "/account/v1/unbind/facebook";
    public static final String API_ACCOUNT_UNBIND_TIKTOK = "/account/v1/unbind/tiktok";
    public static final String API_ACCOUNT_UNBIND_DISCORD = "/account/v1/unbind/discord";
    public static final String API_ACCOUNT_UNBIND_THIRD = "/account/v1/unbind";

    // Cancellation
    public static final String API_SUBMIT_CD = "/account/v1/submit-cancelation";
    public static final String API_REVOKE_CD = "/account/v1/revoke-cancelation";
    /**
     * Paths for submitting a cancellation, revoking it and querying its cooling status.
     */
    public static final String API_CD_STATUS = "/account/v1/cooling-status";

    // Facebook friend
    public static final String API_ACCOUNT_UPDATE_FRIEND_FB = "/account-support/v1/friends/update";
    public static final String API_ACCOUNT_GET_FRIEND_FB = "/account-support/v1/friends/get";

}
