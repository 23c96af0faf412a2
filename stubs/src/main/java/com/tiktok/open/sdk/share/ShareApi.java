/*
 * Stand-in for TikTok sharing (com.tiktok.open.sdk.share), which this device lacks: sharing starts
 * the TikTok app, and the intent it sends back carries the error code and message.
 */
package com.tiktok.open.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class ShareApi {
    public static final String ACTION_SHARE = "com.tiktok.open.sdk.SHARE";
    public static final String EXTRA_ERROR_CODE = "share_error_code";
    public static final String EXTRA_ERROR_MSG = "share_error_msg";
    private final Activity activity;

    public ShareApi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the installed TikTok app with the request; false when none is installed.
     */
    public boolean share(ShareRequest request) {
        String tiktok = TikTokAppCheckUtil.INSTANCE.installedPackage(activity);
        if (tiktok == null) {
            return false;
        }
        activity.startActivity(new Intent(ACTION_SHARE).setPackage(tiktok)
                .putExtra("client_key", request.clientKey)
                .putExtra("media_type", request.mediaContent.mediaType.name())
                .putStringArrayListExtra("media_paths", request.mediaContent.mediaPaths)
                .putExtra("format", request.format.name())
                .putExtra("caller_package", request.packageName)
                .putExtra("result_activity", request.resultActivityFullPath));
        return true;
    }

    /**
     * The answer the TikTok app sent back (extras share_error_code, share_error_msg), or null for
     * any other intent.
     */
    public ShareResponse getShareResponseFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ERROR_CODE)) {
            return null;
        }
        return new ShareResponse(intent.getIntExtra(EXTRA_ERROR_CODE, 0), intent.getStringExtra(EXTRA_ERROR_MSG));
    }
}
