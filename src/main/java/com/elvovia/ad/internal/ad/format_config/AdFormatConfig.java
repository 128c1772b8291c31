/*
 * Holds the settings for one ad format as public mutable fields: an id, an optional legacy
 * AdConfig, a format mode, optional format settings, and optional display, custom layout and
 * fullscreen configs that callers fill in directly.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenAdConfig;
import com.elvovia.ad.internal.ad.legacy_config.AdConfig;
import com.elvovia.ad.internal.ad.legacy_config.AdDisplayConfig;
import com.elvovia.ad.internal.ad.legacy_config.FullscreenConfig;

public class AdFormatConfig {
    public Integer id;
    @Nullable
    public AdConfig legacyConfig;
    /**
     * The mode starts as FIVE_DEFAULT_MODE, so it is non-null even when nothing assigns it.
     */
    @NonNull public FormatMode mode = FormatMode.FIVE_DEFAULT_MODE;
    @Nullable public FormatSettings formatSettings;

    @Nullable public AdDisplayConfig displayConfig;
    @Nullable public CustomLayoutConfig customLayoutConfig;
    @Nullable public FullscreenConfig fullscreenConfig;

    @Nullable public FullscreenAdConfig fullscreenAdConfig;

}
