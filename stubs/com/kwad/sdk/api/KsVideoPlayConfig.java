// Stand-in for the KS ad SDK, which cannot be had here; written for this project from its callers.
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
    final boolean videoSoundEnable;
    final boolean showLandscape;

    private KsVideoPlayConfig(Builder b) {
        videoSoundEnable = b.videoSoundEnable;
        showLandscape = b.showLandscape;
    }

    public static class Builder {
        private boolean videoSoundEnable;
        private boolean showLandscape;

        public Builder videoSoundEnable(boolean videoSoundEnable) {
            this.videoSoundEnable = videoSoundEnable;
            return this;
        }

        public Builder showLandscape(boolean showLandscape) {
            this.showLandscape = showLandscape;
            return this;
        }

        public KsVideoPlayConfig build() {
            return new KsVideoPlayConfig(this);
        }
    }
}
