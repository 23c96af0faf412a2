/*
 * Stand-in for the ByteDance game crash service (com.bytedance.ttgame.module.crash), a service
 * this device cannot reach: the settings that it is started with.
 */
package com.bytedance.ttgame.module.crash;

public class CrashInitConfig {
    public final String aid;
    public final String channel;
    public final int serverRegion;

    private CrashInitConfig(Builder builder) {
        aid = builder.aid;
        channel = builder.channel;
        serverRegion = builder.serverRegion;
    }

    public static class Builder {
        private String aid;
        private String channel;
        private int serverRegion;

        public Builder aid(String aid) {
            this.aid = aid;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder serverRegion(int serverRegion) {
            this.serverRegion = serverRegion;
            return this;
        }

        public Builder gameActivityName(String gameActivityName) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder useDefaultDeviceId(boolean useDefaultDeviceId) {
            return this;
        }

        public CrashInitConfig build() {
            return new CrashInitConfig(this);
        }
    }
}
