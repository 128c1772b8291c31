/*
 * Holds the settings parsed from a media configuration, keeping the raw JSON text alongside the
 * deliverable slots, sound, WebView media IDs, third-party measurement, autoplay, playback limit,
 * timeout and mute values.
 */
package com.elvovia.ad.internal.media_config;

import java.util.List;

/**
 * JSONパース後のDTOクラス
 */
public class MediaConfig {
    public final String jsonString;
    public final List<DeliverableSlot> deliverableSlots;
    /**
     * soundEnabled is the only field that is not final, so it can change after construction.
     */
    public boolean soundEnabled;
    public final List<Integer> webViewMediaIds;
    /**
     * MoatClient.initialize treats a null here as Moat being disabled.
     */
    public final ThirdPartyMediaFeature thirdPartyMediaFeature;//サードパーティの広告計測機能
    public final boolean autoPlayEnabled;
    public final int playbackLimit;
    public final long timeoutMillis;
    public final boolean muteOnStart;

    public MediaConfig(String jsonString, List<DeliverableSlot> deliverableSlots, boolean soundEnabled, List<Integer> webViewMediaIds, ThirdPartyMediaFeature thirdPartyMediaFeature, boolean autoPlayEnabled, int playbackLimit, long timeoutMillis, boolean muteOnStart) {
        this.jsonString = jsonString;
        this.deliverableSlots = deliverableSlots;
        this.soundEnabled = soundEnabled;
        this.webViewMediaIds = webViewMediaIds;
        this.thirdPartyMediaFeature = thirdPartyMediaFeature;
        this.autoPlayEnabled = autoPlayEnabled;
        this.playbackLimit = playbackLimit;
        this.timeoutMillis = timeoutMillis;
        this.muteOnStart = muteOnStart;
    }

    @Override
    public String toString() {
        // The text covers only the JSON, slots, sound flag, WebView media IDs and third-party
        // feature; autoplay, playback limit, timeout and mute are not printed.
        return "MediaConfig{" +
                "jsonString='" + jsonString + '\'' +
                ", deliverableSlots=" + deliverableSlots +
                ", soundEnabled=" + soundEnabled +
                ", webViewMediaIds=" + webViewMediaIds +
                ", thirdPartyMediaFeature=" + thirdPartyMediaFeature +
                '}';
    }
}
