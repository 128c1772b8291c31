package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.omid.OmidState;

/**
 * Holds the OMID SDK version, its state and the partner name.
 */
public class PartnerInfo {
    /**
     * In the manager, omidPartner carries the OMID state, not a partner object.
     */
    public PartnerInfo(@NonNull String sdkVersion, @NonNull OmidState omidPartner, @NonNull String partnerName) {
        this.sdkVersion = sdkVersion;
        this.omidPartner = omidPartner;
        this.partnerName = partnerName;
    }

    @NonNull public final String sdkVersion;

    @NonNull public final OmidState omidPartner;

    @NonNull public final String partnerName;
}
