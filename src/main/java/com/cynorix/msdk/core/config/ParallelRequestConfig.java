/*
 * Holds the parallel request settings filled through setters: a version string, the interval and
 * heartbeat times, and the list of targets. The version can be set but has no getter, so nothing
 * here reads it back.
 */
package com.cynorix.msdk.core.config;

import java.util.ArrayList;

/**
 * The parallel_request section. Both times are in ms.
 */
public class ParallelRequestConfig {
    private String parallelVersion;
    private int parallelIntervalTime;
    private int parallelHeartBeatTime;
    private ArrayList<ParallelTarget> parallelTargets;

    public void setParallelVersion(String parallelVersion) {
        this.parallelVersion = parallelVersion;
    }

    public void setParallelIntervalTime(int parallelIntervalTime) {
        this.parallelIntervalTime = parallelIntervalTime;
    }

    public void setParallelHeartBeatTime(int parallelHeartBeatTime) {
        this.parallelHeartBeatTime = parallelHeartBeatTime;
    }

    public void setParallelTargets(ArrayList<ParallelTarget> parallelTargets) {
        this.parallelTargets = parallelTargets;
    }

    public int getParallelIntervalTime() {
        return parallelIntervalTime;
    }

    public int getParallelHeartBeatTime() {
        return parallelHeartBeatTime;
    }

    public ArrayList<ParallelTarget> getParallelTargets() {
        return parallelTargets;
    }

    /**
     * The interval time is not checked here. A heartbeat of 0, or a null or empty target list,
     * makes the config invalid, but interval 0 with heartbeat 500 and one target is still valid.
     */
    public boolean isValid() {
        return parallelHeartBeatTime > 0 && parallelTargets != null && !parallelTargets.isEmpty();
    }
}
