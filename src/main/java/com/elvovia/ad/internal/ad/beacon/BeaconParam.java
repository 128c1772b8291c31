/*
 * Holds one key/value pair sent with a beacon, with value-based equality so pairs can be compared
 * or used as set and map keys.
 */
package com.elvovia.ad.internal.ad.beacon;

public class BeaconParam {
    public final String key;
    public final String value;

    public BeaconParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BeaconParam)) {
            return false;
        }
        BeaconParam rhs = (BeaconParam) obj;
        // Both key and value must be non-null, since equals and hashCode call methods on them.
        return this.key.equals(rhs.key) && this.value.equals(rhs.value);
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = result * 31 + value.hashCode();
        return result;
    }
}
