/*
 * Stand-in for the ByteDance game crash service (com.bytedance.ttgame.module.crash), a service
 * this device cannot reach: it keeps the settings that it was started with.
 */
package com.bytedance.ttgame.module.crash;

import android.app.Application;

import java.util.Map;

public class CrashService {
    private static final CrashService INSTANCE = new CrashService();
    public CrashInitConfig config;
    public Application application;

    public static CrashService getInstance() {
        return INSTANCE;
    }

    public void init(Application application, CrashInitConfig config) {
        this.application = application;
        this.config = config;
    }

    public void setParams(Map<String, String> params) {
    }

    public void addCustomParams(Map<String, String> params) {
    }

    public void addTags(Map<String, String> tags) {
    }

    public void reportCrash(String category, String name, String detail) {
    }
}
