/*
 * Holds the two images for a progress bar element, the foreground drawn for progress and the
 * background behind it.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.AdInfo;

public class CustomLayoutObjectProgressBar {
    public final AdInfo foregroundImage;

    public final AdInfo backgroundImage;

    public CustomLayoutObjectProgressBar(AdInfo foregroundImage, AdInfo backgroundImage) {
        this.foregroundImage = foregroundImage;
        this.backgroundImage = backgroundImage;
    }

    @Override
    public String toString() {
        return "CustomLayoutObjectProgressBar{" +
                "foregroundImage=" + foregroundImage +
                ", backgroundImage=" + backgroundImage +
                "}";
    }
}
