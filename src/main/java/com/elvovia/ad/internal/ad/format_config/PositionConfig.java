/*
 * Pairs two optional Position values, either of which may be null.
 */
package com.elvovia.ad.internal.ad.format_config;

import androidx.annotation.Nullable;

public class PositionConfig {
    @Nullable public Position firstPosition;
    @Nullable public Position secondPosition;
}
