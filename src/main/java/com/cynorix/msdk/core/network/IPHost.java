package com.cynorix.msdk.core.network;

/**
 * An address to connect to (ip, with a port if any) and the host name it serves.
 */
public class IPHost {
    public String ip;
    public String host;

    public IPHost(String ip, String host) {
        this.ip = ip;
        this.host = host;
    }

    @Override
    public String toString() {
        return "IPHost{ip=" + ip + ", host=" + host + "}";
    }
}
