/*
 * Describes one clickable region of a custom layout: its click type, position, stacking order,
 * size, the condition under which it is active, and the URL it leads to.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutClickConfig {
    public final ClickType clickType;
    /**
     * Position and size are in the same integer units as the enclosing layout's width and height.
     */
    public final int x;
    public final int y;
    /**
     * Stacking order among regions and placed objects; ties are not broken in this class.
     */
    public final int zIndex;
    public final int width;
    public final int height;

    /**
     * Limits when the region is active; the condition itself supplies the defaults for its missing
     * parts.
     */
    public final CustomLayoutCondition condition;

    public final String url;

    public CustomLayoutClickConfig(
            ClickType clickType,
            int x,
            int y,
            int zIndex,
            int width,
            int height,
            CustomLayoutCondition condition,
            String url) {
        this.clickType = clickType;
        this.x = x;
        this.y = y;
        this.zIndex = zIndex;
        this.width = width;
        this.height = height;
        this.condition = condition;
        this.url = url;
    }

    @Override
    public String toString() {
        return "CustomLayoutClickConfig{" +
                "clickType=" + clickType +
                ", x=" + x +
                ", y=" + y +
                ", zIndex=" + zIndex +
                ", width=" + width +
                ", height=" + height +
                ", condition=" + condition +
                ", url=" + url +
                '}';
    }
}
