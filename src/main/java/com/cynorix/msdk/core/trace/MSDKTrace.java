package com.cynorix.msdk.core.trace;

import com.cynorix.msdk.core.xlog.XLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Times each named trace from startTrace to endTrace and logs its outcome and duration.
 */
public class MSDKTrace {
    private final ConcurrentHashMap<String, Long> starts = new ConcurrentHashMap<>();

    private static class Holder {
        private static final MSDKTrace INSTANCE = new MSDKTrace();
    }

    public static MSDKTrace getInstance() {
        return Holder.INSTANCE;
    }

    public void initTraceLog() {
        XLogger.d("trace", "trace log started");
    }

    public void startTrace(String name) {
        starts.put(name, System.nanoTime());
    }

    /**
     * A trace that was not started is logged with cost -1.
     */
    public void endTrace(String name, boolean success) {
        Long start = starts.remove(name);
        long duration = start == null ? -1 : (System.nanoTime() - start) / 1000000;
        XLogger.d("trace", name + (success ? " success" : " failed") + " cost=" + duration + "ms");
    }
}
