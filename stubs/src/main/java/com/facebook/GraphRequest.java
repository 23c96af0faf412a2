/*
 * Stand-in for the Facebook SDK (com.facebook), which this device lacks: login starts the login
 * screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * A Graph API call; only revoking the token's permissions (DELETE /me/permissions) is served.
 */
public class GraphRequest {
    private final AccessToken token;
    private final String path;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken token, String path, Bundle params, HttpMethod method, Callback callback) {
        this.token = token;
        this.path = path;
        this.method = method;
        this.callback = callback;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public void executeAsync() {
        String body;
        if (method == HttpMethod.DELETE && path.startsWith("/me/permissions") && token != null) {
            token.getPermissions().clear();
            body = "{\"success\":true}";
        } else {
            body = "{\"error\":\"unsupported request " + method + " " + path + "\"}";
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(body)));
    }
}
