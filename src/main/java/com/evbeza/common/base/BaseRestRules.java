/*
 * Lists the footprint of each bed and hot spring and tests whether a given width fits one of them.
 */
package com.evbeza.common.base;

import java.util.Map;

final class BaseRestRules {
    record Size(double width, double depth, double height) {}

    static final Map<String, Size> SIZES = Map.of(
            "straw_pal_bed", new Size(17d / 16d, 1d, 2.2d),
            "fluffy_pal_bed", new Size(26d / 16d, 23d / 16d, 2.2d),
            "large_pal_bed", new Size(38d / 16d, 32d / 16d, 3d),
            "hot_spring", new Size(1.1d, 1.1d, 2.6d),
            "high_quality_hot_spring", new Size(1.8d, 1.8d, 3d));

    private BaseRestRules() {}

    /**
     * The width must be finite, positive and no larger than both the width and the depth; for
     * fluffy_pal_bed (1.625 by 1.4375), 1.5 fails on depth. An unknown name gives false.
     */
    static boolean fits(String size, double width) {
        Size value = SIZES.get(size);
        return value != null && Double.isFinite(width) && width > 0
                && width <= value.width && width <= value.depth;
    }
}
