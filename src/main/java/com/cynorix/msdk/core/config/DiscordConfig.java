/*
 * Keeps the Discord auth URI, set once by the constructor and read through getDiscordAuthUri.
 */
package com.cynorix.msdk.core.config;

/**
 * The login.discord section.
 */
public class DiscordConfig {
    private final String authUri;

    public DiscordConfig(String authUri) {
        this.authUri = authUri;
    }

    public String getDiscordAuthUri() {
        return authUri;
    }
}
