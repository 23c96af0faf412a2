/*
 * Stand-in for the Facebook SDK (com.facebook), which this device lacks: login starts the login
 * screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * Login starts the login screen ("com.facebook.LOGIN") for result. Its result: RESULT_OK with
 * extras "token", "user_id" (and "name") signs in with the permissions asked for, an "error"
 * extra fails, anything else is a cancel.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;
    private ArrayList<String> requested = new ArrayList<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerHandler(REQUEST_CODE, this::onResult);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requested = new ArrayList<>(permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", requested), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void onResult(int resultCode, Intent data) {
        if (callback == null) {
            return;
        }
        if (data != null && data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("token")) {
            callback.onCancel();
        } else {
            long now = System.currentTimeMillis();
            AccessToken token = new AccessToken(data.getStringExtra("token"), data.getStringExtra("user_id"),
                    new HashSet<>(requested), new Date(now + 60 * DAY_MS), new Date(now + 90 * DAY_MS));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(token.getUserId(), data.getStringExtra("name")));
            callback.onSuccess(new LoginResult());
        }
    }
}
