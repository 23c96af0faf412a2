/*
 * Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk), which this device lacks: authorizing
 * starts the TikTok app, whose redirect intent carries the code or the error.
 */
package com.tiktok.open.sdk.core.appcheck;

import android.content.Context;
import android.content.pm.PackageManager;

public final class TikTokAppCheckUtil {
    public static final TikTokAppCheckUtil INSTANCE = new TikTokAppCheckUtil();
    private static final String[] PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};

    /**
     * The installed TikTok app's package, or null.
     */
    public String installedPackage(Context context) {
        for (String name : PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not this one
            }
        }
        return null;
    }

    public boolean isTikTokAppInstalled(Context context) {
        return installedPackage(context) != null;
    }
}
