/*
 * Represents one drawable element of a custom layout as a tagged union: the type field names the
 * element kind, and the matching payload field carries its data. The constructor takes every
 * payload; callers pass null for the ones that do not fit the type, as ofMovie does.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

public class CustomLayoutObject {
    public final CustomLayoutObjectType type;

    public final CustomLayoutObjectText text;

    public final AdInfo image;

    public final CustomLayoutObjectMovie movie;

    /**
     * Passed through unchanged; nothing here ties it to a particular type.
     */
    public final FormatConfig formatConfig;

    public final CustomLayoutObjectAnimatedImage animatedImage;

    public final CustomLayoutObjectProgressBar progressBar;

    public final CustomLayoutObjectCountCircle countCircle;

    public final CustomLayoutObjectCarousel carousel;

    /**
     * Nothing checks that the type matches the non-null payload, so callers must keep the two in
     * step.
     */
    public CustomLayoutObject(
            CustomLayoutObjectType type,
            CustomLayoutObjectText text,
            AdInfo image,
            CustomLayoutObjectMovie movie,
            FormatConfig formatConfig,
            CustomLayoutObjectAnimatedImage animatedImage,
            CustomLayoutObjectProgressBar progressBar,
            CustomLayoutObjectCountCircle countCircle,
            CustomLayoutObjectCarousel carousel) {
        this.type = type;
        this.text = text;
        this.image = image;
        this.movie = movie;
        this.formatConfig = formatConfig;
        this.animatedImage = animatedImage;
        this.progressBar = progressBar;
        this.countCircle = countCircle;
        this.carousel = carousel;
    }

    /**
     * Builds a MOVIE element whose only payload is the movie; every other payload is null.
     */
    public static CustomLayoutObject ofMovie(CustomLayoutObjectMovie movie) {
        return new CustomLayoutObject(
                CustomLayoutObjectType.MOVIE, null, null, movie, null, null, null, null, null);
    }
}
