/*
 * Describes a whole custom layout: its size, the objects placed on it and the click regions laid
 * over it.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import java.util.List;

public class CustomLayoutConfig {
    public final int width;
    public final int height;

    /**
     * Placed objects, each carrying its own position, size, stacking order and show condition.
     */
    public final List<CustomLayoutObjectPlacement> objects;

    /**
     * Click regions are kept apart from the drawn objects, so a region need not line up with any
     * object.
     */
    public final List<CustomLayoutClickConfig> clicks;

    public CustomLayoutConfig(
            int width,
            int height,
            List<CustomLayoutObjectPlacement> objects,
            List<CustomLayoutClickConfig> clicks) {
        this.width = width;
        this.height = height;
        this.objects = objects;
        this.clicks = clicks;
    }

    @Override
    public String toString() {
        return "CustomLayoutConfig{" +
                "width=" + width +
                ", height=" + height +
                ", objects=" + objects +
                ", clicks=" + clicks +
                '}';
    }
}
