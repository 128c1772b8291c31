/*
 * Combines a playback time range with sound and playback requirements that decide when a layout
 * object or click region applies.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutCondition {
    public final TimeRange timeRange;

    public final SoundCondition soundCondition;

    public final PlaybackCondition playbackCondition;

    public CustomLayoutCondition(
            TimeRange timeRange,
            SoundCondition soundCondition,
            PlaybackCondition playbackCondition) {
        // Stored as given, so it can be null.
        this.timeRange = timeRange;
        // A missing sound requirement becomes SoundCondition.ALWAYS, so this field is never null
        // after construction.
        if (soundCondition != null) {
            this.soundCondition = soundCondition;
        } else {
            this.soundCondition = SoundCondition.ALWAYS;
        }
        // Likewise, a null playback requirement becomes PlaybackCondition.ALWAYS.
        if (playbackCondition != null) {
            this.playbackCondition = playbackCondition;
        } else {
            this.playbackCondition = PlaybackCondition.ALWAYS;
        }
    }

    @Override
    public String toString() {
        return "CustomLayoutCondition{" +
                "timeRange=" + timeRange +
                ", soundCondition=" + soundCondition +
                ", playbackCondition=" + playbackCondition +
                '}';
    }
}
