package org.mozilla.geckoview;

/** Stand-in for GeckoView's GeckoRuntimeSettings: the builder keeps nothing. */
public class GeckoRuntimeSettings {
    public static class Builder {
        public Builder configFilePath(String path) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
