/*
 * Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk), which this device lacks: authorizing
 * starts the TikTok app, whose redirect intent carries the code or the error.
 */
package com.tiktok.open.sdk.auth.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

public final class PKCEUtils {
    public static final PKCEUtils INSTANCE = new PKCEUtils();
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * 32 random bytes, base64url without padding.
     */
    public String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, FLAGS);
    }

    /**
     * The S256 challenge of a verifier.
     */
    public String generateCodeChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, FLAGS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
