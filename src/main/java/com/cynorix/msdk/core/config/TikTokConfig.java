/*
 * Carries the TikTok login client key and redirect URI, stored by the constructor exactly as
 * passed, without checks.
 */
package com.cynorix.msdk.core.config;

/**
 * The login.tiktok section.
 */
public class TikTokConfig {
    public String clientKey;
    public String redirectUri;

    public TikTokConfig(String clientKey, String redirectUri) {
        this.clientKey = clientKey;
        this.redirectUri = redirectUri;
    }
}
