/*
 * Stand-in for the Facebook SDK (com.facebook), which this device lacks: login starts the login
 * screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook;

public abstract class ProfileTracker {
    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!Profile.trackers.contains(this)) {
            Profile.trackers.add(this);
        }
    }

    public void stopTracking() {
        Profile.trackers.remove(this);
    }
}
