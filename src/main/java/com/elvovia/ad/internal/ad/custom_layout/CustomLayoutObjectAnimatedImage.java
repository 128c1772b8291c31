/*
 * Describes an image animation that steps through a list of images with a fixed period, either
 * once or repeating.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.AdInfo;
import java.util.List;

public class CustomLayoutObjectAnimatedImage {
    public final boolean repeated;
    public final List<AdInfo> images;
    /**
     * Time in milliseconds for each step; no range is enforced here.
     */
    public final int periodMs;

    public CustomLayoutObjectAnimatedImage(
            boolean repeated,
            List<AdInfo> images,
            int periodMs) {
        this.repeated = repeated;
        this.images = images;
        this.periodMs = periodMs;
    }

    @Override
    public String toString() {
        return "CustomLayoutObjectAnimatedImage{" +
                "repeated=" + repeated +
                ", images=" + images +
                ", periodMs=" + periodMs +
                '}';
    }
}
