/*
 * Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), the game's
 * launcher activity: it makes itself Unity's current activity, as the engine does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
