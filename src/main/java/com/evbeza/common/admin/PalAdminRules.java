/*
 * Validates and computes values for pal admin commands, rejecting bad input with an
 * IllegalArgumentException whose message is "evbeza.admin.pal.error." plus a short key. Randomness
 * comes in as a DoubleSupplier that must yield values in [0, 1). The experience curve comes in as
 * a level-to-threshold function and an XP-to-level function, so the rules hold no game state.
 */
package com.evbeza.common.admin;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.IntToLongFunction;
import java.util.function.LongToIntFunction;

/** Pure validation rules for pal admin commands; invalid input throws. */
public final class PalAdminRules {
    public static final List<String> PROFILES = List.of(
            "default", "perfect", "alpha_perfect", "natural", "alpha_natural");
    public static final List<String> FIELDS = List.of("iv.hp", "iv.attack",
            "iv.defense", "alpha", "name", "health", "food", "energy", "sanity");
    public static final int MAX_TARGETS = 64, MAX_GROUP_RECORDS = 32;
    public static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    public record Profile(int hp, int attack, int defense, boolean alpha) {}
    public record Progress(long xp, int level) {}
    private PalAdminRules() {}

    /**
     * The default profile gives all three stats 0 and perfect gives 100. Natural profiles draw
     * each stat separately, and the alpha_ prefix only sets the flag, so "alpha_perfect" yields
     * (100, 100, 100, true).
     */
    public static Profile profile(String name, DoubleSupplier random) {
        if (!PROFILES.contains(name)) throw error("profile");
        boolean alpha = name.startsWith("alpha_");
        if (name.endsWith("natural"))
            return new Profile(draw(random), draw(random), draw(random), alpha);
        int steady = name.equals("default") ? 0 : 100;
        return new Profile(steady, steady, steady, alpha);
    }
    /**
     * Scaling by 101 maps [0, 1) onto 0–100 inclusive: 0.5 gives 50 and 0.999 gives floor(100.899)
     * = 100.
     */
    private static int draw(DoubleSupplier random) {
        double value = random.getAsDouble();
        if (!Double.isFinite(value) || value < 0 || value >= 1) throw error("random");
        return (int) Math.floor(value * 101);
    }
    /**
     * Uniform over [minimum, maximum]: with 5 and 10, a draw of 0.5 gives 5 + floor(0.5 × 6) = 8.
     */
    public static int naturalLevel(int minimum, int maximum, DoubleSupplier random) {
        if (minimum < 1 || maximum < minimum) throw error("level");
        double value = random.getAsDouble();
        if (!Double.isFinite(value) || value < 0 || value >= 1) throw error("random");
        return minimum + (int) Math.floor(value * (maximum - minimum + 1));
    }
    public static String name(String value) {
        // Length counts UTF-16 units, and null input is rejected rather than returned.
        if (value == null || value.length() > 32
                || value.chars().anyMatch(c -> c < 32 || c == 0xA7)) throw error("name");
        return value;
    }
    public static String marker(String value) {
        // Requires "dg" then 1 to 16 digits with no leading zero: "dg42" passes, while "dg0" and
        // "dg" fail.
        if (value == null || !value.matches("dg[1-9][0-9]{0,15}")) throw error("marker");
        return value;
    }
    /**
     * Returns a String for name, a Boolean for alpha and a Double for everything else. Numbers
     * must lie in 0–100 and iv fields must also be whole, so "50.5" is accepted for health but
     * rejected for iv.hp.
     */
    public static Object editValue(String field, String text) {
        if (!FIELDS.contains(field)) throw error("field");
        if (field.equals("name")) return name(text);
        if (field.equals("alpha")) {
            if (!text.equals("true") && !text.equals("false")) throw error("boolean");
            return Boolean.valueOf(text);
        }
        try {
            double value = Double.parseDouble(text);
            if (!Double.isFinite(value) || value < 0 || value > 100
                    || field.startsWith("iv.") && value != Math.floor(value))
                throw error("number");
            return Double.valueOf(value);
        } catch (NumberFormatException failure) { throw error("number"); }
    }
    /**
     * Stored XP is first clamped to the threshold of maximumLevel, and query returns that clamped
     * value with its level. Setting by levels needs at least 1, the other cases need at least 0,
     * and level arguments may not exceed maximumLevel.
     */
    public static Progress experience(long xp, String action, long argument,
            String unit, int maximumLevel, IntToLongFunction threshold,
            LongToIntFunction levelOf) {
        if (xp < 0) throw error("experience");
        long maximum = threshold.applyAsLong(maximumLevel);
        long current = Math.min(xp, maximum);
        int level = levelOf.applyAsInt(current);
        if (action.equals("query")) return new Progress(current, level);
        if (!action.equals("set") && !action.equals("add")) throw error("action");
        if (!unit.equals("levels") && !unit.equals("points")) throw error("unit");
        boolean levels = unit.equals("levels");
        if (argument < (levels && action.equals("set") ? 1 : 0)
                || argument > MAX_SAFE_INTEGER || levels && argument > maximumLevel)
            throw error("experience");
        long next;
        if (!levels) {
            // Adding points is capped without overflow: with maximum 1000 and current 900, adding
            // 500 gives 900 + min(500, 100) = 1000.
            next = action.equals("set") ? Math.min(argument, maximum)
                    : current + Math.min(argument, maximum - current);
        } else {
            int target = action.equals("set") ? (int) argument
                    : (int) Math.min(maximumLevel, level + argument);
            // Adding levels keeps the fraction already earned inside the current level. With
            // thresholds 0, 100 and 300 for levels 1 to 3, adding 1 level to 50 XP gives fraction
            // 0.5, carried floor(0.5 × 200) = 100, and next 200. Setting levels and reaching the
            // top level carry nothing.
            double recordedFraction = action.equals("add") && level < maximumLevel
                    ? (double) (current - threshold.applyAsLong(level))
                    / (threshold.applyAsLong(level + 1) - threshold.applyAsLong(level)) : 0;
            long carried = target < maximumLevel ? (long) Math.floor(recordedFraction
                    * (threshold.applyAsLong(target + 1) - threshold.applyAsLong(target))) : 0;
            next = threshold.applyAsLong(target) + carried;
        }
        return new Progress(next, levelOf.applyAsInt(next));
    }
    public static void destination(int total, int party, int storage, String destination,
            int count, int partyCapacity, int storageCapacity) {
        if (!destination.equals("party") && !destination.equals("storage"))
            throw error("destination");
        // Count must be 1–32, the chosen side must fit its own capacity, and the overall total may
        // exceed the two capacities combined by at most 5. For example, party 4 of 5 plus count 2
        // fails.
        if (count < 1 || count > MAX_GROUP_RECORDS
                || total + count > partyCapacity + storageCapacity + 5
                || destination.equals("party") && party + count > partyCapacity
                || destination.equals("storage") && storage + count > storageCapacity)
            throw error("capacity");
    }
    /**
     * Returned rather than thrown, so callers write throw error(...). The "evbeza." prefix makes
     * the queue's failure report render the message as a translation key.
     */
    public static IllegalArgumentException error(String key) {
        return new IllegalArgumentException("evbeza.admin.pal.error." + key);
    }
}
