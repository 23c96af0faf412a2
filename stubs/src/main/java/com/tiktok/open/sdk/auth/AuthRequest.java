/*
 * Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk), which this device lacks: authorizing
 * starts the TikTok app, whose redirect intent carries the code or the error.
 */
package com.tiktok.open.sdk.auth;

public class AuthRequest {
    final String clientKey;
    final String scope;
    final String redirectUri;
    final String codeVerifier;
    final String state;
    final String language;

    public AuthRequest(String clientKey, String scope, String redirectUri, String codeVerifier, String state, String language) {
        this.clientKey = clientKey;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
        this.state = state;
        this.language = language;
    }
}
