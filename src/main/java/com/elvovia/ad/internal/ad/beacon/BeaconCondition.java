/*
 * Holds the condition under which a beacon fires: which clock drives it, which measurement mode
 * applies, a time threshold and an area-ratio threshold. The ratio is kept both as the given
 * double and as a whole number of millionths. Equality and hashing use only the millionths form,
 * so two conditions whose ratios match to six decimal places are treated as the same key.
 */
package com.elvovia.ad.internal.ad.beacon;

public class BeaconCondition {
    public final BeaconType eventClockType;

    public final BeaconMode measurementStrategy;

    // The threshold time to fire the beacon.
    public final long eventThresholdMs;

    /**
     * Kept as passed in; toString prints this value, while equals and hashCode ignore it.
     */
    public final double eventThresholdAreaRatio;

    // eventThresholdAreaRatio scaled by 1e6,
    // to allow exact comparison.
    public final int eventThresholdAreaRatioMicros;

    public BeaconCondition(
            BeaconType eventClockType,
            BeaconMode measurementStrategy,
            long eventThresholdMs,
            double eventThresholdAreaRatio) {
        this.eventClockType = eventClockType;
        this.measurementStrategy = measurementStrategy;
        this.eventThresholdMs = eventThresholdMs;
        this.eventThresholdAreaRatio = eventThresholdAreaRatio;
        // The cast truncates toward zero, so 0.5 gives 500000 and 0.5000009 also gives 500000.
        this.eventThresholdAreaRatioMicros = (int) (1e6 * eventThresholdAreaRatio);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BeaconCondition)) {
            return false;
        }
        BeaconCondition rhs = (BeaconCondition) obj;
        // Compares the enums by reference and the ratio by its millionths, so ratios 0.5 and
        // 0.5000009 count as equal.
        return
            this.eventClockType == rhs.eventClockType &&
            this.measurementStrategy == rhs.measurementStrategy &&
            this.eventThresholdMs == rhs.eventThresholdMs &&
            this.eventThresholdAreaRatioMicros == rhs.eventThresholdAreaRatioMicros;
    }

    @Override
    public int hashCode() {
        // Folds each field into the result with multiplier 2969; only the low 32 bits of the
        // millisecond threshold take part, which still agrees with equals.
        int result = 2969 + this.eventClockType.value;
        result = result * 2969 + this.measurementStrategy.value;
        result = result * 2969 + (int) this.eventThresholdMs;
        result = result * 2969 + this.eventThresholdAreaRatioMicros;
        return result;
    }

    @Override
    public String toString() {
        return "BeaconCondition{" +
                "eventClockType=" + eventClockType +
                ", measurementStrategy=" + measurementStrategy +
                ", eventThresholdMs=" + eventThresholdMs +
                ", eventThresholdAreaRatio=" + eventThresholdAreaRatio +
                '}';
    }
}
