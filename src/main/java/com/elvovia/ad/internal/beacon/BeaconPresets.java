/*
 * Three shared real-time conditions that BeaconSet always tracks, all in succession mode with a
 * zero millisecond threshold, needing visible ratios of 0, 0.5 and 1.0 respectively.
 */
package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;
import com.elvovia.ad.internal.ad.beacon.BeaconType;

public class BeaconPresets {

    public static final BeaconCondition IMMEDIATE =
            new BeaconCondition(BeaconType.REAL, BeaconMode.SUCCESSION, 0, 0.0d);

    public static final BeaconCondition HALF_VISIBLE =
            new BeaconCondition(BeaconType.REAL, BeaconMode.SUCCESSION, 0, 0.5d);

    public static final BeaconCondition fullyVisible =
            new BeaconCondition(BeaconType.REAL, BeaconMode.SUCCESSION, 0, 1.0d);
}
