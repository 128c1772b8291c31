/*
 * Bundles an ad's optional MoatAdConfig and OMAdConfig; either one may be null, so readers must
 * check each before use.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ThirdPartyAdFeature {
    @Nullable
    public final MoatAdConfig moatAdConfig;
    @Nullable
    public final OMAdConfig omAdConfig;

    public ThirdPartyAdFeature(@Nullable MoatAdConfig moatAdConfig, @Nullable OMAdConfig omAdConfig) {
        this.moatAdConfig = moatAdConfig;
        this.omAdConfig = omAdConfig;
    }

    @NonNull
    @Override
    public String toString() {
        // A missing config prints as "null" through string concatenation.
        return "ThirdPartyAdFeature{" +
                "moatAdConfig=" + moatAdConfig +
                ", omAdConfig=" + omAdConfig +
                '}';
    }
}
