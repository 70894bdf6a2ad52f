// Stand-in for the ad SDK's init config (not the ad SDK).
package com.tapsdk.tapad.group;

public final class DirichletAdConfig {
    final long mediaId;
    final String mediaName, mediaKey;
    final DirichletAdCustomController controller;

    private DirichletAdConfig(Builder builder) {
        mediaId = builder.mediaId;
        mediaName = builder.mediaName;
        mediaKey = builder.mediaKey;
        controller = builder.controller;
    }

    public static final class Builder {
        private long mediaId;
        private String mediaName, mediaKey;
        private boolean debug, shake;
        private long initTimeoutMs, configTimeoutMs, biddingTimeoutMs, waterfallTimeoutMs, adNetworkTimeoutMs;
        private DirichletAdCustomController controller = new DirichletAdCustomController();

        public Builder withMediaId(long mediaId) { this.mediaId = mediaId; return this; }
        public Builder withMediaName(String mediaName) { this.mediaName = mediaName; return this; }
        public Builder withMediaKey(String mediaKey) { this.mediaKey = mediaKey; return this; }
        public Builder enableDebug(boolean debug) { this.debug = debug; return this; }
        public Builder shakeEnabled(boolean shake) { this.shake = shake; return this; }
        public Builder withInitTimeoutMs(long ms) { initTimeoutMs = ms; return this; }
        public Builder withConfigTimeoutMs(long ms) { configTimeoutMs = ms; return this; }
        public Builder withBiddingTimeoutMs(long ms) { biddingTimeoutMs = ms; return this; }
        public Builder withWaterfallTimeoutMs(long ms) { waterfallTimeoutMs = ms; return this; }
        public Builder withAdNetworkTimeoutMs(long ms) { adNetworkTimeoutMs = ms; return this; }
        public Builder withCustomController(DirichletAdCustomController controller) {
            this.controller = controller;
            return this;
        }
        public DirichletAdConfig build() { return new DirichletAdConfig(this); }
    }
}
