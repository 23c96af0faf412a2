package com.cynorix.msdk.core.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes requests; they run on a shared pool of daemon threads.
 */
public class HttpClientUtils {
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "msdk-http");
        thread.setDaemon(true);
        return thread;
    });

    private static class Holder {
        private static final HttpClientUtils INSTANCE = new HttpClientUtils();
    }

    public static HttpClientUtils getInstance() {
        return Holder.INSTANCE;
    }

    public Request doPost(String base) {
        return new Request(this, "POST", base);
    }

    public Request doGet(String base) {
        return new Request(this, "GET", base);
    }

    /**
     * A POST whose body is the raw text given by setRequestData.
     */
    public Request doDataReport(String base) {
        return new Request(this, "POST", base);
    }
}
