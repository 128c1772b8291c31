/*
 * Pairs an optional button config with an optional position config used for display.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.Nullable;

public class AdDisplayConfig {
    public @Nullable ShowButtonConfig buttonConfig;
    public @Nullable PositionConfig layoutConfig;
}
