/*
 * Describes a text element: its string, colors, alignment, framing, boldness and optional font
 * size. The constructor fills in defaults for missing options, so gravity, frame and bold always
 * have values.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutObjectText {
    public final String text;

    public final String textColorArgb;

    public final String backgroundColorArgb;

    public final Gravity gravity;

    public final boolean isRenderFrame;

    public final boolean isBold;

    /**
     * Stays null when not given, leaving the size to whoever renders the text.
     */
    public final Integer fontSize;

    /**
     * Optional as well, stored as given.
     */
    public final Integer tvsHackHorizontalSpace;

    public CustomLayoutObjectText(
            String text,
            String textColorArgb,
            String backgroundColorArgb,
            Gravity gravity,
            Boolean isRenderFrame,
            Boolean isBold,
            Integer fontSize,
            Integer tvsHackHorizontalSpace) {
        this.text = text;
        this.textColorArgb = textColorArgb;
        this.backgroundColorArgb = backgroundColorArgb;
        // A null gravity falls back to Gravity.CENTER.
        if (gravity != null) {
            this.gravity = gravity;
        } else {
            this.gravity = Gravity.CENTER;
        }
        // A null Boolean becomes true for the frame and false for bold, so callers can pass null
        // to mean the default.
        this.isRenderFrame = (isRenderFrame != null ? isRenderFrame : true);
        this.isBold = (isBold != null ? isBold : false);
        this.fontSize = fontSize;
        this.tvsHackHorizontalSpace = tvsHackHorizontalSpace;
    }

    @Override
    public String toString() {
        return "CustomLayoutObjectText{" +
                "text='" + text + '\'' +
                ", textColorArgb='" + textColorArgb + '\'' +
                ", backgroundColorArgb='" + backgroundColorArgb + '\'' +
                ", gravity='" + gravity + '\'' +
                ", isRenderFrame='" + isRenderFrame + '\'' +
                ", fontSize='" + fontSize + '\'' +
                ", tvsHackHorizontalSpace=" + tvsHackHorizontalSpace +
                '}';
    }
}
