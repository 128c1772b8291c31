/*
 * Sets the show type and delay for the skip, close and replay buttons; each type defaults to NONE,
 * and all three delays share one default value.
 */
package com.elvovia.ad.internal.ad.legacy_config;

import androidx.annotation.NonNull;

public class ShowButtonConfig {
    public @NonNull ShowButtonType skipButtonType = ShowButtonType.NONE;
    public @NonNull ShowButtonType closeButtonType = ShowButtonType.NONE;
    public @NonNull ShowButtonType replayButtonType = ShowButtonType.NONE;
    public @NonNull Double skipButtonDelay = 0.09375;
    public @NonNull Double closeButtonDelay = 0.09375;
    public @NonNull Double replayButtonDelay = 0.09375;
}
