/*
 * Holds one key/value pair, set once in the constructor, which MoatAdConfig keeps in its id list.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

public class MoatAdId {
    @NonNull
    public final String key;
    @NonNull
    public final String value;

    public MoatAdId(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        // The text form wraps both key and value in single quotes.
        return "MoatAdId{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

}
