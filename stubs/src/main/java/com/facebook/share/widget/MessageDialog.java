/*
 * Stand-in for Facebook sharing (com.facebook.share), which this device lacks: a dialog starts the
 * share screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends DialogBase {
    public static final int REQUEST_CODE = 64208;

    public MessageDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    /**
     * Messenger shares need the Messenger app.
     */
    public static boolean canShow(Class<?> contentType) {
        return installed("com.facebook.orca");
    }
}
