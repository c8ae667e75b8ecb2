package com.evbeza.common.content;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Compass search text, id matching, block-scan recentring and the guide arrow. */
public final class PalCompassRules {
    /** Matches the search form's textMax. */
    private static final int MAX_QUERY = 64;
    /** Horizontal and vertical distance from the scan origin that restarts the block scan. */
    private static final double RECENTER_HORIZONTAL = 8.0;
    private static final int RECENTER_VERTICAL = 8;
    /** Clockwise from straight ahead, one glyph per 45 degrees. */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    private PalCompassRules() {}

    /**
     * Lower-cases, trims and joins words with underscores, so typed "red cap" reads like an id;
     * a stored id comes back unchanged. A null query becomes empty.
     */
    public static String query(String raw) {
        // Runs of whitespace collapse to one underscore, so "  Red   Cap " becomes "red_cap".
        String value = (raw == null ? "" : raw).strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", "_");
        // The cut comes after normalising, so underscores count toward the 64 characters.
        return value.length() > MAX_QUERY ? value.substring(0, MAX_QUERY) : value;
    }

    /**
     * A full id must match exactly; a query without a namespace matches the path in any
     * namespace, so "lamball" finds "palforge:lamball".
     */
    public static boolean matches(String registryId, String query) {
        // && binds tighter than ||, so the suffix match applies only to queries without a colon.
        // Any query containing a colon must match exactly.
        return registryId.equals(query) || query.indexOf(':') < 0 && registryId.endsWith(":" + query);
    }

    /** The chosen id itself; callers parse it and keep it only if it names a registered block. */
    public static Collection<String> blocks(String query) {
        return query.isEmpty() ? List.of() : List.of(query);
    }

    public static boolean recenterBlockSearch(double dx, int dy, double dz) {
        // Squared distances avoid a square root. A move of exactly 8 blocks, horizontally or
        // vertically, does not restart the scan.
        return dx * dx + dz * dz > RECENTER_HORIZONTAL * RECENTER_HORIZONTAL || Math.abs(dy) > RECENTER_VERTICAL;
    }

    /**
     * Direction of the target relative to where the player faces. Yaw 0 looks toward +z and grows
     * clockwise, so a target to the player's right gives "→".
     */
    public static Object arrow(float yaw, double dx, double dz) {
        double bearing = Math.toDegrees(Math.atan2(-dx, dz)) - yaw;
        // Math.round takes 22.5 degrees to the next glyph, and floorMod wraps negative bearings,
        // so -90 degrees gives index 6, "←".
        return ARROWS[Math.floorMod((int) Math.round(bearing / 45.0), ARROWS.length)];
    }
}
