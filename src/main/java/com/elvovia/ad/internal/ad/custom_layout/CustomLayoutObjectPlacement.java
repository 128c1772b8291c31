/*
 * Places one layout object on the layout: its position, size, stacking order, show condition and
 * anchor.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutObjectPlacement {
    public final CustomLayoutObject object;

    public final int x;
    public final int y;
    public final int zIndex;
    public final int width;
    public final int height;

    /**
     * Decides when the object is shown; the condition supplies defaults for its missing parts.
     */
    public final CustomLayoutCondition condition;

    /**
     * Stored as given; how it shifts the position is left to whoever uses it.
     */
    public final Anchor anchor;

    public CustomLayoutObjectPlacement(
            CustomLayoutObject object,
            int x,
            int y,
            int zIndex,
            int width,
            int height,
            CustomLayoutCondition condition,
            Anchor anchor) {
        this.object = object;
        this.x = x;
        this.y = y;
        this.zIndex = zIndex;
        this.width = width;
        this.height = height;
        this.condition = condition;
        this.anchor = anchor;
    }
}
