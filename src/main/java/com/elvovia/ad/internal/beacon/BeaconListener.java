/*
 * Receives start, completion and reached-condition beacon events, each with the millisecond offset
 * at which it fired.
 */
package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.beacon.BeaconCondition;

public interface BeaconListener {
    void onStart(long offsetMs);
    void onComplete(long offsetMs);
    void onReached(long offsetMs, BeaconCondition condition);
}
