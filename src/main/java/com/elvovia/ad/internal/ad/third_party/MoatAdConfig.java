/*
 * Bundles a partner code, a list of MoatAdId key/value pairs and a tracking start timing; each
 * field is final and set once in the constructor.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

import java.util.List;

public class MoatAdConfig {
    @NonNull
    public final String partnerCode;
    @NonNull
    public final List<MoatAdId> moatAdIds;
    @NonNull
    public final MoatTrackingStartTiming moatTrackingStartTiming;

    /**
     * Arguments are stored as given with no null checks, so callers must honour the non-null
     * annotations themselves.
     */
    public MoatAdConfig(String partnerCode, List<MoatAdId> moatAdIds, MoatTrackingStartTiming moatTrackingStartTiming) {
        this.partnerCode = partnerCode;
        this.moatAdIds = moatAdIds;
        this.moatTrackingStartTiming = moatTrackingStartTiming;
    }

    @NonNull
    @Override
    public String toString() {
        // Quotes the partner code and relies on the list's and timing's own toString for the other
        // two parts.
        return "MoatAdConfig{" +
                "partnerCode='" + partnerCode + '\'' +
                ", moatAdIds=" + moatAdIds +
                ", moatTrackingStartTiming=" + moatTrackingStartTiming +
                '}';
    }
}
