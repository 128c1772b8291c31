/*
 * Carries everything needed to send one ad beacon: the ad, request context, setting, dispatcher,
 * playback flags, offset, duration and visible ratio, all fixed at construction. AdBeaconTask
 * hands it to BeaconUrlBuilder.buildBeaconUrl to form the GET URL.
 */
package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconSetting;
import com.elvovia.ad.internal.context.RequestContext;

import java.util.Map;

public class BeaconRequest {
    public final Ad ad;
    public final RequestContext context;
    public final BeaconSetting setting;
    public final BeaconDispatcher dispatcher;
    public final boolean isAutoplay;
    public final boolean isMuted;
    public final long offsetMs;
    public final long durationMs;
    public final double visibleRatio;

    /**
     * The constructor leaves these at their Java defaults (false or null), so callers must set
     * them after construction.
     */
    public boolean active;
    public BeaconCondition condition;
    public Map<String, String> params;
    public boolean sent;

    public BeaconRequest(Ad ad,
                         RequestContext context,
                         BeaconSetting setting,
                         BeaconDispatcher dispatcher,
                         boolean isAutoplay,
                         boolean isMuted,
                         long offsetMs,
                         long durationMs,
                         double visibleRatio) {
        this.context = context;
        this.ad = ad;
        this.setting = setting;
        this.dispatcher = dispatcher;
        this.isAutoplay = isAutoplay;
        this.isMuted = isMuted;
        this.offsetMs = offsetMs;
        this.durationMs = durationMs;
        this.visibleRatio = visibleRatio;
    }
}
