/*
 * Wraps one ad with an active flag, which starts true; AdHandlePool counts active handles.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

public class AdHandle {
    @NonNull public final Ad ad;
    public boolean active;

    public AdHandle(@NonNull Ad ad) {
        this.ad = ad;
        this.active = true;
    }
}
