/*
 * Stand-in for the ByteDance game crash service (com.bytedance.ttgame.module.crash), a service
 * this device cannot reach: the init settings; it keeps every value that its builder is given.
 */
package com.bytedance.ttgame.module.crash;

public class CrashInitConfig {
    public final String aid;
    public final String channel;
    public final int serverRegion;
    public final String gameActivityName;
    public final String appName;
    public final boolean useDefaultDeviceId;

    private CrashInitConfig(Builder builder) {
        aid = builder.aid;
        channel = builder.channel;
        serverRegion = builder.serverRegion;
        gameActivityName = builder.gameActivityName;
        appName = builder.appName;
        useDefaultDeviceId = builder.useDefaultDeviceId;
    }

    public static class Builder {
        private String aid;
        private String channel;
        private int serverRegion;
        private String gameActivityName;
        private String appName;
        private boolean useDefaultDeviceId;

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
            this.gameActivityName = gameActivityName;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder useDefaultDeviceId(boolean useDefaultDeviceId) {
            this.useDefaultDeviceId = useDefaultDeviceId;
            return this;
        }

        public CrashInitConfig build() {
            return new CrashInitConfig(this);
        }
    }
}
