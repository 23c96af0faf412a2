package com.cynorix.msdk.core.xlog;

/**
 * A log line with its category, written through XLogger.
 */
public class CustomLog {
    public static final String CL_GET_DID_ERR = "get_did";
    public static final String CL_PING = "ping";
    public static final String CL_GET_ACCOUNT_ERR = "init_account";

    public final String category;
    public final String msg;

    public CustomLog(String category, String msg) {
        this.category = category;
        this.msg = msg;
    }
}
