package com.cynorix.msdk;

import com.unity3d.player.UnityPlayer;

/**
 * Sends SDK results to the Unity scripts. Callers run on any thread.
 */
public class UnityBridge {
    private static final String TAG = "UnityBridge";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        try {
            UnityPlayer.UnitySendMessage(gameObject, method, message == null ? "" : message);
        } catch (Throwable e) {
            com.cynorix.msdk.core.util.BaseUtil.MSDKLogE(TAG, "UnitySendMessage " + method + ", Throwable: " + e);
        }
    }
}
