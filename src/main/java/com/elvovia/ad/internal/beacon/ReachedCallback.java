/*
 * Forwards tracker events unchanged to BeaconListener.onReached; BeaconSet attaches it to every
 * preset, extra and movie-position tracker.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.BeaconCondition;

public class ReachedCallback implements BeaconTracker.Callback {

    public final BeaconListener listener;

    public ReachedCallback(@NonNull BeaconListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReached(long eventTimeMs, BeaconCondition condition) {
        this.listener.onReached(eventTimeMs, condition);
    }
}
