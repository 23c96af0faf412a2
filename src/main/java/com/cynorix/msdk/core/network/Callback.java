package com.cynorix.msdk.core.network;

/**
 * Result of one request; exactly one of the two is called, on a worker thread.
 */
public interface Callback {
    /**
     * @param code        the server's code, 0
     * @param msg         the server's message
     * @param data        the "data" part of the answer as JSON text
     * @param reqId       the server's request id
     * @param costMs      time the request took, in ms
     * @param traceParent the request's traceparent header
     */
    void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent);

    /**
     * @param code        the server's error code, the HTTP status, or -1 for a transport error
     */
    void onFailed(int code, String msg, String reqId, String traceParent);
}
