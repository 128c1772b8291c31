/*
 * Adapts a tracker callback to BeaconListener.onStart, passing the event time and dropping the
 * condition; BeaconSet uses it for the start tracker.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.BeaconCondition;

public class StartCallback implements BeaconTracker.Callback {

    public final BeaconListener listener;

    public StartCallback(@NonNull BeaconListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReached(long eventTimeMs, BeaconCondition condition) {
        this.listener.onStart(eventTimeMs);
    }
}
