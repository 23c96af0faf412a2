/*
 * Stand-in for TikTok sharing (com.tiktok.open.sdk.share), which this device lacks: sharing starts
 * the TikTok app, and the intent it sends back carries the error code and message.
 */
package com.tiktok.open.sdk.share;

public class ShareResponse {
    private final int errorCode;
    private final String errorMsg;

    ShareResponse(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
