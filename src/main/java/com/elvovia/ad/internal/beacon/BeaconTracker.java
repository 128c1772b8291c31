/*
 * Mutable per-condition progress that BeaconSet reads and updates in place. A tracker starts idle
 * with nothing accumulated, and once fired is set, every BeaconSet update skips it.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.ad.AdCreativeInfo;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;

public class BeaconTracker {
    public static interface Callback {
        void onReached(long eventTimeMs, BeaconCondition condition);
    }

    public final ErrorLogger sdk;
    public final BeaconCondition condition;

    public final Callback callback;
    public final AdCreativeInfo creative;

    /**
     * lastTimeMs is the previous event's position or timestamp, and accumulatedMs is the time
     * counted toward the condition's threshold.
     */
    public long lastTimeMs;
    public long accumulatedMs;
    public boolean tracking;
    public boolean fired;

    public BeaconTracker(@NonNull ErrorLogger sdk,
                         @NonNull BeaconCondition condition,
                         @NonNull Callback callback,
                         @NonNull AdCreativeInfo creative) {
        this.sdk = sdk;
        this.condition = condition;
        this.callback = callback;
        this.creative = creative;

        lastTimeMs = 0L;
        accumulatedMs = 0L;
        tracking = false;
        fired = false;
    }
}
