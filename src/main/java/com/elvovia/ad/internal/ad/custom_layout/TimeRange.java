/*
 * Describes a span of playback time by type, with optional start and end offsets in milliseconds.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class TimeRange {
    public final TimeRangeType timeRangeType;

    /**
     * Both bounds are nullable Integers, so either can be left open; which bounds matter depends
     * on the range type.
     */
    public final Integer startPlayTimeMs;

    public final Integer endPlayTimeMs;

    public TimeRange(
            TimeRangeType timeRangeType,
            Integer startPlayTimeMs,
            Integer endPlayTimeMs) {
        this.timeRangeType = timeRangeType;
        this.startPlayTimeMs = startPlayTimeMs;
        this.endPlayTimeMs = endPlayTimeMs;
    }

    @Override
    public String toString() {
        return "TimeRange{" +
                "timeRangeType=" + timeRangeType +
                ", startPlayTimeMs=" + startPlayTimeMs +
                ", endPlayTimeMs=" + endPlayTimeMs +
                '}';
    }
}
