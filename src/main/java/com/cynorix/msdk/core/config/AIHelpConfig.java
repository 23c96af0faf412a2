/*
 * Stores three customer-service strings through setters and returns them through matching getters;
 * each stays null until it is set.
 */
package com.cynorix.msdk.core.config;

/**
 * The ai_help section: app key, domain and app id of the customer service.
 */
public class AIHelpConfig {
    private String appKey;
    private String appDomain;
    private String appID;

    public void setAIHelpAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAIHelpAppDomain(String appDomain) {
        this.appDomain = appDomain;
    }

    public void setAIHelpAppID(String appID) {
        this.appID = appID;
    }

    public String getAIHelpAppKey() {
        return appKey;
    }

    public String getAIHelpAppDomain() {
        return appDomain;
    }

    public String getAIHelpAppID() {
        return appID;
    }

    /**
     * Prints all three values, the app key included, in the form AIHelpConfig{appKey=...,
     * appDomain=..., appID=...}; any field never set prints as null.
     */
    @Override
    public String toString() {
        return "AIHelpConfig{appKey=" + appKey + ", appDomain=" + appDomain + ", appID=" + appID + "}";
    }
}
