/*
 * Carries no state: equals treats any two MediaUserAttribute instances as equal, hashCode is
 * always 0 to match, and toString prints null for both key and value.
 */
package com.elvovia.ad.internal.media_user_attribute;

public class MediaUserAttribute {

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof MediaUserAttribute)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "MediaUserAttribute{" +
                "key='" + null + '\'' +
                ", value='" + null + '\'' +
                '}';
    }
}
