/*
 * Pairs the API domain with its list of IP hosts, both filled through setters and returned as
 * stored.
 */
package com.cynorix.msdk.core.config;

import com.cynorix.msdk.core.network.IPHost;

import java.util.ArrayList;

/**
 * The domain_ip section: the API domain and the IPs that serve it.
 */
public class DomainIPConfig {
    private String domain;
    private ArrayList<IPHost> ipHosts;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setIPs(ArrayList<IPHost> ipHosts) {
        this.ipHosts = ipHosts;
    }

    public String getDomain() {
        return domain;
    }

    public ArrayList<IPHost> getIPHosts() {
        return ipHosts;
    }

    /**
     * Valid only with a non-empty domain and at least one IP host; the entries in the list are not
     * checked.
     */
    public boolean isValid() {
        return domain != null && !domain.isEmpty() && ipHosts != null && !ipHosts.isEmpty();
    }
}
