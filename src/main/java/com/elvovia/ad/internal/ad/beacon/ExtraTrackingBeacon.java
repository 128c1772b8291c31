/*
 * Describes one extra tracking beacon: the event type it belongs to, the URL to hit and the
 * condition that must hold before it fires.
 */
package com.elvovia.ad.internal.ad.beacon;

public class ExtraTrackingBeacon {
    public final ExtraTrackingEventType extraTrackingEventType;

    public final BeaconCondition beaconCondition;

    public final String url;

    /**
     * The URL comes before the condition here, unlike the field order, so callers must pass the
     * arguments in this order.
     */
    public ExtraTrackingBeacon(
            ExtraTrackingEventType extraTrackingEventType,
            String url,
            BeaconCondition beaconCondition) {
        this.extraTrackingEventType = extraTrackingEventType;
        this.url = url;
        this.beaconCondition = beaconCondition;
    }

    @Override
    public String toString() {
        return "ExtraTrackingBeacon{" +
                "extraTrackingEventType=" + extraTrackingEventType +
                ", beaconCondition=" + beaconCondition +
                ", url='" + url + '\'' +
                '}';
    }
}
