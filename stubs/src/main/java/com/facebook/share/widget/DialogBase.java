/*
 * Stand-in for Facebook sharing (com.facebook.share), which this device lacks: a dialog starts the
 * share screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/**
 * A share dialog: show starts the share screen ("com.facebook.SHARE") for result with the
 * content's fields. Its result: RESULT_OK succeeds (extra "post_id"), an "error" extra fails,
 * anything else is a cancel.
 */
abstract class DialogBase {
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    /**
     * The activity of the latest dialog; canShow asks its package manager.
     */
    static Activity lastActivity;
    private final Activity activity;
    private final int requestCode;

    DialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        lastActivity = activity;
    }

    static boolean installed(String packageName) {
        try {
            lastActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerHandler(requestCode, (resultCode, data) -> {
            if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result());
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE).putExtra("dialog", getClass().getSimpleName());
        content.writeTo(intent);
        activity.startActivityForResult(intent, requestCode);
    }
}
