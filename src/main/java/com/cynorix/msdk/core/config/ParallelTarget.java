package com.cynorix.msdk.core.config;

import java.util.ArrayList;
import java.util.Random;

/**
 * One entry of parallel_request.policy.list: "domain" targets are base URLs, "ipv4" and "ipv6"
 * targets are addresses reached with paralletHost as the Host header.
 */
public class ParallelTarget {
    public String paralletHost;
    private final ArrayList<String> targets;
    private final String type;
    private static final Random RANDOM = new Random();

    public ParallelTarget(String host, ArrayList<String> targets, String type) {
        this.paralletHost = host;
        this.targets = targets;
        this.type = type;
    }

    public boolean isDomain() {
        return "domain".equalsIgnoreCase(type);
    }

    public boolean isIPV4() {
        return "ipv4".equalsIgnoreCase(type);
    }

    public boolean isIPV6() {
        return "ipv6".equalsIgnoreCase(type);
    }

    public String getRandomIP() {
        return targets == null || targets.isEmpty() ? "" : targets.get(RANDOM.nextInt(targets.size()));
    }

    @Override
    public String toString() {
        return "ParallelTarget{host=" + paralletHost + ", type=" + type + ", targets=" + targets + "}";
    }
}
