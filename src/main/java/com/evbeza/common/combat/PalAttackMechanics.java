/*
 * Turns one JSON attack row into an immutable record of typed mechanism flags and optional
 * sub-records. `read` finds the nested `jumpMotion`, `projectile.split`, `mine`, `barrier` and
 * `patternFollowup` objects. Each sub-record is null when its object is missing or is not a JSON
 * object. Scalar fields fall back to fixed defaults when their key is absent. Small lookup helpers
 * do the per-type reads, and Gson's `getAs` conversions throw when a present value has the wrong
 * shape.
 */
package com.evbeza.common.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Typed mechanism data parsed from an attack row. */
public record PalAttackMechanics(
        boolean sourceGrounded,
        boolean contactArea,
        boolean signatureClaim,
        boolean selfIncapacitate,
        String sourceLocator,
        double sweepDegrees,
        double[] patternAngles,
        Jump jump,
        Split split,
        Mine mine,
        Barrier barrier,
        Followup followup
) {
    /**
     * Each tick and motion field defaults to 0 when its key is absent from `jumpMotion`.
     */
    public record Jump(int launchTick, int end, int impactStart, double upSpeed, double maxRise) {}
    public record Split(int afterTicks, double[] angles, double speed) {}
    /**
     * Each `offsets` entry is a three-number array. Without an `offsets` key the array is empty.
     * `armTicks` defaults to 10, `lifetimeTicks` to 80, `triggerRadius` to 1.8 and `burstRadius`
     * to 2.2.
     */
    public record Mine(boolean targetCentered, double[][] offsets, int armTicks, int lifetimeTicks,
            double triggerRadius, double burstRadius, boolean timed) {}
    public record Barrier(int durationTicks, double width, double height, double health) {}
    public record Followup(int delayTicks, String pattern, double range) {}

    /**
     * Throws `IllegalArgumentException` for a mine offset that is not exactly three numbers, and
     * lets Gson's exceptions through for values of the wrong type.
     */
    static PalAttackMechanics read(JsonObject row) {
        JsonObject jump = obj(row, "jumpMotion");
        JsonObject projectile = obj(row, "projectile");
        // `split` is looked up only inside `projectile`, so a top-level `split` key is ignored.
        JsonObject split = projectile == null ? null : obj(projectile, "split");
        JsonObject mine = obj(row, "mine");
        JsonObject barrier = obj(row, "barrier");
        JsonObject followup = obj(row, "patternFollowup");
        // The empty default gives a mine without offsets a non-null array to iterate.
        double[][] offsets = new double[0][];
        if (mine != null && mine.has("offsets")) {
            JsonArray values = mine.getAsJsonArray("offsets");
            offsets = new double[values.size()][];
            for (int i = 0; i < offsets.length; i++) {
                JsonArray xyz = values.get(i).getAsJsonArray();
                // A two-element entry such as `[1, 0]` is rejected here rather than padded.
                if (xyz.size() != 3) throw new IllegalArgumentException("Invalid mine offset");
                offsets[i] = new double[] {
                        xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble()
                };
            }
        }
        // `signatureClaim` is true only when `damageGroup` equals `single_signature_contact`
        // exactly. `Split` speed falls back to the projectile's own speed and then to 0, so
        // `projectile.speed` 1.5 with no `split.speed` yields 1.5. `projectile` is non-null
        // whenever `split` is.
        return new PalAttackMechanics(
                bool(row, "sourceGrounded"), bool(row, "contactArea"),
                "single_signature_contact".equals(str(row, "damageGroup", "")),
                bool(row, "selfIncapacitate"), str(row, "sourceLocator", ""),
                num(row, "sweepDegrees", 0), angles(row, "patternAngles", new double[] {0}),
                jump == null ? null : new Jump(integer(jump, "launchTick", 0), integer(jump, "end", 0),
                        integer(jump, "impactStart", 0), num(jump, "upSpeed", 0), num(jump, "maxRise", 0)),
                split == null ? null : new Split(integer(split, "afterTicks", 0),
                        angles(split, "fanDegrees", new double[] {0}), num(split, "speed", num(projectile, "speed", 0))),
                mine == null ? null : new Mine(bool(mine, "targetCentered"), offsets,
                        integer(mine, "armTicks", 10), integer(mine, "lifetimeTicks", 80),
                        num(mine, "triggerRadius", 1.8), num(mine, "burstRadius", 2.2), bool(mine, "timed")),
                barrier == null ? null : new Barrier(integer(barrier, "durationTicks", 0), num(barrier, "width", 0),
                        num(barrier, "height", 0), num(barrier, "health", 0)),
                followup == null ? null : new Followup(integer(followup, "delayTicks", 0),
                        str(followup, "pattern", ""), num(followup, "range", 0))
        );
    }

    /**
     * A value of another kind, such as `"mine": true`, is treated the same as a missing key.
     */
    private static JsonObject obj(JsonObject row, String key) {
        return row.has(key) && row.get(key).isJsonObject() ? row.getAsJsonObject(key) : null;
    }

    /**
     * A missing key reads as false. Unlike `obj`, a present value is converted without a type
     * check.
     */
    private static boolean bool(JsonObject row, String key) {
        return row.has(key) && row.get(key).getAsBoolean();
    }

    private static String str(JsonObject row, String key, String fallback) {
        return row.has(key) ? row.get(key).getAsString() : fallback;
    }

    private static double num(JsonObject row, String key, double fallback) {
        return row.has(key) ? row.get(key).getAsDouble() : fallback;
    }

    private static int integer(JsonObject row, String key, int fallback) {
        return row.has(key) ? row.get(key).getAsInt() : fallback;
    }

    /**
     * A present key must hold an array. An empty array gives an empty result, not the fallback.
     */
    private static double[] angles(JsonObject row, String key, double[] fallback) {
        if (!row.has(key)) return fallback;
        JsonArray values = row.getAsJsonArray(key);
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i).getAsDouble();
        return result;
    }
}
