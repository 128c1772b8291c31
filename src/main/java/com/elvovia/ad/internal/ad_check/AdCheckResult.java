/*
 * Carries the outcome of an ad check to AdCheckResultHandler: the type decides which of ad, adId
 * or showInformations is read, so the fields that type does not use may be null.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdCreativeInfo;

import java.util.List;

public class AdCheckResult {
    @Nullable public final Ad ad;
    /**
     * Holds an AdCreativeInfo, which AdSelectorHelper.findCachedAd compares against the request's
     * cached ads.
     */
    @Nullable public final AdCreativeInfo adId;
    public final AdCheckResultType type;
    @Nullable public final List<ShowInformation> showInformations;

    public AdCheckResult(AdCheckResultType type, @Nullable Ad ad, @Nullable AdCreativeInfo adId, @Nullable List<ShowInformation> showInformations) {
        this.type = type;
        this.ad = ad;
        this.adId = adId;
        this.showInformations = showInformations;
    }
}
