/*
 * Carries legacy per-ad settings as public fields: trackers, size, image, click and landing URLs,
 * skip offset, duration, and optional button and position configs.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.AdInfo;

import java.util.ArrayList;
import java.util.List;

public class AdConfig {
    /**
     * Starts as an empty list, so callers can iterate or append without a null check.
     */
    @NonNull
    public List<AdInfo> trackers = new ArrayList<>();
    @Nullable
    public Integer width;
    @Nullable
    public Integer height;
    @Nullable
    public String imageUrl;
    @Nullable
    public String clickUrl;
    @Nullable
    public Integer skipOffset;
    @Nullable
    public String landingUrl;
    @Nullable
    public Integer duration;
    @Nullable public ShowButtonConfig showButtonConfig;
    @Nullable public PositionConfig positionConfig;
}
