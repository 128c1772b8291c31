/*
 * Holds a crop rectangle for a movie element, with value-based equality so crops with the same
 * origin and size compare equal.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutObjectMovieCropConfig {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public CustomLayoutObjectMovieCropConfig(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomLayoutObjectMovieCropConfig)) {
            return false;
        }

        CustomLayoutObjectMovieCropConfig rhs = (CustomLayoutObjectMovieCropConfig) o;
        // All four coordinates must match; any other type, or null, is never equal.
        return this.x == rhs.x &&
                this.y == rhs.y &&
                this.width == rhs.width &&
                this.height == rhs.height;
    }

    @Override
    public int hashCode() {
        // Uses a different multiplier at each step; for x=1, y=2, width=3, height=4 it gives
        // 1*23+2=25, then 25*17+3=428, then 428*13+4=5568.
        int result = x;
        result = result * 23 + y;
        result = result * 17 + width;
        result = result * 13 + height;
        return result;
    }

    public String toString() {
        return "CustomLayoutObjectMovieCropConfig{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
