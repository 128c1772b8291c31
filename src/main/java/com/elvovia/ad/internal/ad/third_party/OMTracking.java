/*
 * Links one VerificationStatus event type to a tracking URL; OMAdVerification keeps a list of
 * these.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

public class OMTracking {
    @NonNull
    public final VerificationStatus eventType;
    @NonNull
    public final String trackingUrl;

    public OMTracking(VerificationStatus eventType, String trackingUrl) {
        this.eventType = eventType;
        this.trackingUrl = trackingUrl;
    }

    @NonNull
    @Override
    public String toString() {
        // Puts the event type in single quotes but prints the URL without them.
        return "OMTracking{" +
                "eventType='" + eventType + '\'' +
                ", trackingURL=" + trackingUrl +
                '}';
    }
}
