/*
 * Stand-in for Google Sign-In (com.google.android.gms), which this device lacks: the sign-in
 * screen is started for result, and the account comes back in the result intent.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
