/*
 * Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk), which this device lacks: authorizing
 * starts the TikTok app, whose redirect intent carries the code or the error.
 */
package com.tiktok.open.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class AuthApi {
    public static final String ACTION_AUTHORIZE = "com.tiktok.open.sdk.AUTHORIZE";
    private final Activity activity;

    public enum AuthMethod {
        TikTokApp
    }

    public AuthApi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the installed TikTok app with the request; false when none is installed.
     */
    public boolean authorize(AuthRequest request, AuthMethod method) {
        String tiktok = TikTokAppCheckUtil.INSTANCE.installedPackage(activity);
        if (tiktok == null) {
            return false;
        }
        activity.startActivity(new Intent(ACTION_AUTHORIZE).setPackage(tiktok)
                .putExtra("client_key", request.clientKey)
                .putExtra("scope", request.scope)
                .putExtra("redirect_uri", request.redirectUri)
                .putExtra("code_challenge", PKCEUtils.INSTANCE.generateCodeChallenge(request.codeVerifier))
                .putExtra("state", request.state)
                .putExtra("language", request.language));
        return true;
    }

    /**
     * The answer in a redirect to redirectUri: "code", or "error_code" (0 when absent),
     * "error_msg", "error" and "error_description". Null for any other intent.
     */
    public AuthResponse getAuthResponseFromIntent(Intent intent, String redirectUri) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || redirectUri == null || !data.toString().startsWith(redirectUri)) {
            return null;
        }
        String errorCode = data.getQueryParameter("error_code");
        return new AuthResponse(data.getQueryParameter("code"), errorCode == null ? 0 : Integer.parseInt(errorCode),
                data.getQueryParameter("error_msg"), data.getQueryParameter("error"), data.getQueryParameter("error_description"));
    }
}
