/*
 * Stand-in for the ByteDance game crash service (com.bytedance.ttgame.module.crash), a service
 * this device cannot reach: it keeps what it is given, the init settings, params, tags and the
 * crashes reported.
 */
package com.bytedance.ttgame.module.crash;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashService {
    private static final CrashService INSTANCE = new CrashService();
    public CrashInitConfig config;
    public Application application;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, String> customParams = new HashMap<>();
    public final Map<String, String> tags = new HashMap<>();
    /**
     * Each reported crash as "category/name: detail".
     */
    public final List<String> crashes = new ArrayList<>();

    public static CrashService getInstance() {
        return INSTANCE;
    }

    public void init(Application application, CrashInitConfig config) {
        this.application = application;
        this.config = config;
    }

    public void setParams(Map<String, String> params) {
        this.params.putAll(params);
    }

    public void addCustomParams(Map<String, String> params) {
        customParams.putAll(params);
    }

    public void addTags(Map<String, String> tags) {
        this.tags.putAll(tags);
    }

    public void reportCrash(String category, String name, String detail) {
        crashes.add(category + "/" + name + ": " + detail);
    }
}
