/*
 * Holds the four color strings for a countdown circle element: remaining arc, background, progress
 * arc and the count text.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutObjectCountCircle {
    /**
     * Colors stay unparsed strings, so any format check happens when they are used.
     */
    public final String remainingColorArgb;

    public final String backgroundColorArgb;

    public final String progressColorArgb;

    public final String countTextColorArgb;

    public CustomLayoutObjectCountCircle(
            String remainingColorArgb,
            String backgroundColorArgb,
            String progressColorArgb,
            String countTextColorArgb) {
        this.remainingColorArgb = remainingColorArgb;
        this.backgroundColorArgb = backgroundColorArgb;
        this.progressColorArgb = progressColorArgb;
        this.countTextColorArgb = countTextColorArgb;
    }

    /**
     * Labels the first three colors with a "circle" prefix that the field names lack.
     */
    public String toString() {
        return "CustomLayoutObjectCountCircle{" +
                "circleRemainingColorArgb=" + remainingColorArgb +
                ", circleBackgroundColorArgb=" + backgroundColorArgb +
                ", circleProgressColorArgb=" + progressColorArgb +
                ", countTextColorArgb=" + countTextColorArgb +
                '}';
    }
}
