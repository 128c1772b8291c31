/*
 * Describes a carousel element: the images it shows and a background color string.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.AdInfo;
import java.util.List;

public class CustomLayoutObjectCarousel {
    public final List<AdInfo> images;

    public final String backgroundColor;

    public CustomLayoutObjectCarousel(List<AdInfo> images, String backgroundColor) {
        this.images = images;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public String toString() {
        // Leaves no space after the comma between fields.
        return "CustomLayoutObjectCarousel{" +
                "images=" + images + "," +
                "backgroundColor=" + backgroundColor + "}";
    }
}
