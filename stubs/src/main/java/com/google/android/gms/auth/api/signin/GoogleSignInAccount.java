/*
 * Stand-in for Google Sign-In (com.google.android.gms), which this device lacks: the sign-in
 * screen is started for result, and the account comes back in the result intent.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
