/*
 * Describes one candidate in a SHOW_WIN_AD_LIST result; AdCheckResultHandler tries the candidates
 * in order and uses the first one that gets an ad handle.
 */
package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdCreativeInfo;

public class ShowInformation {
    // SHOW_FRESH_AD uses ad, SHOW_CACHED_AD uses adId.
    @NonNull public final ShowInformationType showType;
    @Nullable public final Ad ad;
    @Nullable public final AdCreativeInfo adId;

    /**
     * The constructor does not tie the show type to a non-null field, so the caller must supply
     * the field that type needs.
     */
    public ShowInformation(@NonNull ShowInformationType showType, @Nullable Ad ad, @Nullable AdCreativeInfo adId) {
        this.showType = showType;
        this.ad = ad;
        this.adId = adId;
    }
}
