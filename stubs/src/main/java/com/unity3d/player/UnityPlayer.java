/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), the engine that hosts the game.
 * It holds the current activity and keeps and prints each message sent to the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Every message that reached the scripts: "object.method(message)".
     */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("[Unity] " + line);
    }
}
