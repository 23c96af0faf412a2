/*
 * Runs one repeating task on a single daemon scheduler thread. Each tick records an online-time
 * event that carries the interval, then asks the report manager to resend cached data.
 * startHeartbeat is synchronized, so concurrent calls cannot leave two beats scheduled.
 */
package com.cynorix.msdk.core.heartbeat;

import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Every interval seconds, tracks __online_time__ and resends what the report cache still holds.
 */
public class HeartbeatManager {
    private static final String TAG = "HeartbeatManager";
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "msdk-heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> beat;

    private static class Holder {
        private static final HeartbeatManager INSTANCE = new HeartbeatManager();
    }

    public static HeartbeatManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A second call restarts the beat with the new interval; 0 or less stops it.
     */
    public synchronized void startHeartbeat(int intervalSeconds) {
        if (beat != null) {
            // cancel(false) lets a tick that is already running finish, then drops the old
            // schedule.
            beat.cancel(false);
            beat = null;
        }
        if (intervalSeconds <= 0) {
            return;
        }
        BaseUtil.MSDKLogD(TAG, "startHeartbeat " + intervalSeconds + "s");
        // The first tick comes one interval after the call, not at once; with 60, the event
        // reports online_time 60 every 60 seconds.
        beat = timer.scheduleAtFixedRate(() -> {
            DataReportManager.getInstance().trackEvent("__online_time__", "{\"online_time\":" + intervalSeconds + "}");
            DataReportManager.getInstance().reUploadData();
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }
}
