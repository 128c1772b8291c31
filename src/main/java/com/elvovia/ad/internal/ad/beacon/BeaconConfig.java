/*
 * Groups one trigger, one firing condition and the list of key/value parameters sent with that
 * beacon.
 */
package com.elvovia.ad.internal.ad.beacon;

import java.util.List;

public class BeaconConfig {
    public final BeaconTrigger trigger;
    public final BeaconCondition condition;
    /**
     * Stored as given, without a copy.
     */
    public final List<BeaconParam> beacons;

    public BeaconConfig(
            BeaconTrigger trigger,
            BeaconCondition condition,
            List<BeaconParam> beacons) {
        this.trigger = trigger;
        this.condition = condition;
        this.beacons = beacons;
    }
}
