/*
 * Wraps the crop settings for a movie element; a null crop config is stored as given.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutObjectMovie {
    public final CustomLayoutObjectMovieCropConfig cropConfig;

    public CustomLayoutObjectMovie(
            CustomLayoutObjectMovieCropConfig cropConfig) {
        this.cropConfig = cropConfig;
    }

    public String toString() {
        return "CustomLayoutObjectMovie{" +
                "cropConfig=" + cropConfig +
                '}';
    }
}
