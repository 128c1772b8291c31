/*
 * Holds the single flag that MoatClient.initialize reads to decide whether to start the Moat SDK.
 */
package com.elvovia.ad.internal.media_config;

public class MoatMediaConfig {
    public final boolean enabled;

    public MoatMediaConfig(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "MoatMediaConfig{" +
                "enabled=" + enabled +
                '}';
    }
}
