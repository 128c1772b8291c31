/*
 * Groups the settings of one format; legacy behavior, MoatConfig and overlay config are marked
 * non-null, while the view and position configs may be absent.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.legacy_config.LegacyBehavior;

public class FormatSettings {
    @NonNull public LegacyBehavior legacyBehavior;

    @NonNull public MoatConfig moatConfig;
    @NonNull public OverlayConfig overlayConfig;
    @Nullable public ViewConfig viewConfig;
    @Nullable public PositionConfig positionConfig;
}
