/*
 * Exercises the admin rules for pal profiles, natural levels, names, markers, field edits,
 * experience changes and placement checks. Randomness comes in as a supplier of draws, and
 * experience runs on a five-level curve defined here. Every rejection must be an
 * IllegalArgumentException whose message is an evbeza.admin.pal.error key.
 */
package com.evbeza.common.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evbeza.common.admin.PalAdminRules.Profile;
import com.evbeza.common.admin.PalAdminRules.Progress;
import java.util.function.IntToLongFunction;
import java.util.function.LongToIntFunction;
import org.junit.jupiter.api.Test;

class PalAdminRulesTest {
    // Level n (1..5) starts at 100 * (n - 1) * n / 2: 0, 100, 300, 600, 1000.
    private static final IntToLongFunction THRESHOLD = level -> 50L * (level - 1) * level;
    /**
     * Climbs while the next level's threshold is reached, capped at 5: for 150 xp, level 2 starts
     * at 100 but level 3 needs 300, so it returns 2.
     */
    private static final LongToIntFunction LEVEL_OF = xp -> {
        int level = 1;
        while (level < 5 && THRESHOLD.applyAsLong(level + 1) <= xp) level++;
        return level;
    };

    private static Progress experience(long xp, String action, long argument, String unit) {
        // Passes 5 as the level cap, matching the ceiling in LEVEL_OF.
        return PalAdminRules.experience(xp, action, argument, unit, 5, THRESHOLD, LEVEL_OF);
    }

    private static void rejects(String key, Runnable call) {
        assertEquals("evbeza.admin.pal.error." + key,
                assertThrows(IllegalArgumentException.class, call::run).getMessage());
    }

    @Test
    void profilesGiveFixedOrDrawnIvsAndAlphaByPrefix() {
        // Fixed profiles ignore the draw: default is all zero and not alpha, alpha_perfect is all
        // 100 and alpha.
        assertEquals(new Profile(0, 0, 0, false), PalAdminRules.profile("default", () -> 0.5));
        assertEquals(new Profile(100, 100, 100, true), PalAdminRules.profile("alpha_perfect", () -> 0.5));
        double[] draws = {0.0, 0.5, 0.999};
        // The counter hands out the draws in call order, so the three IVs are expected to be drawn
        // one per field in order, giving 0, 50 and 100.
        int[] next = {0};
        assertEquals(new Profile(0, 50, 100, false), PalAdminRules.profile("natural", () -> draws[next[0]++]));
        // An alpha_ prefix sets alpha on top of a drawn profile.
        assertEquals(true, PalAdminRules.profile("alpha_natural", () -> 0.2).alpha());
        rejects("profile", () -> PalAdminRules.profile("best", () -> 0.5));
        // Draws outside [0, 1), including NaN, are rejected with the random key.
        rejects("random", () -> PalAdminRules.profile("natural", () -> 1.0));
        rejects("random", () -> PalAdminRules.profile("natural", () -> Double.NaN));
    }

    @Test
    void naturalLevelSpreadsEvenlyOverTheInclusiveRange() {
        // The expected values fit min + floor(r * (max - min + 1)): 5 + floor(0.5 * 6) = 8 and 5 +
        // floor(0.9999 * 6) = 10.
        assertEquals(8, PalAdminRules.naturalLevel(5, 10, () -> 0.5));
        assertEquals(10, PalAdminRules.naturalLevel(5, 10, () -> 0.9999));
        assertEquals(3, PalAdminRules.naturalLevel(3, 3, () -> 0.7));
        rejects("level", () -> PalAdminRules.naturalLevel(0, 3, () -> 0.5));
        rejects("level", () -> PalAdminRules.naturalLevel(5, 4, () -> 0.5));
        rejects("random", () -> PalAdminRules.naturalLevel(1, 4, () -> -0.1));
    }

    @Test
    void namesAndMarkersAreValidated() {
        // Names may be empty or up to 32 characters; longer names, line breaks, a section sign and
        // null are rejected.
        assertEquals("x".repeat(32), PalAdminRules.name("x".repeat(32)));
        assertEquals("", PalAdminRules.name(""));
        rejects("name", () -> PalAdminRules.name("x".repeat(33)));
        rejects("name", () -> PalAdminRules.name("a\nb"));
        rejects("name", () -> PalAdminRules.name("\u00a7cred"));
        rejects("name", () -> PalAdminRules.name(null));
        // Markers are dg followed by 1 to 16 digits with no leading zero.
        assertEquals("dg1234567890123456", PalAdminRules.marker("dg1234567890123456"));
        assertEquals("dg7", PalAdminRules.marker("dg7"));
        rejects("marker", () -> PalAdminRules.marker("dg12345678901234567"));
        rejects("marker", () -> PalAdminRules.marker("dg01"));
        rejects("marker", () -> PalAdminRules.marker("dg"));
        rejects("marker", () -> PalAdminRules.marker(null));
    }

    @Test
    void editValueParsesEachFieldKind() {
        // Each field returns its own type: name as text, alpha as Boolean, and numbers as Double,
        // even for whole IVs.
        assertEquals("Bob", PalAdminRules.editValue("name", "Bob"));
        assertEquals(Boolean.TRUE, PalAdminRules.editValue("alpha", "true"));
        assertEquals(55.5, PalAdminRules.editValue("health", "55.5"));
        assertEquals(100.0, PalAdminRules.editValue("iv.hp", "100"));
        // Unknown fields fail with field; a fractional IV, food above 100, negative energy, NaN
        // and text all fail as number, and a long name fails name validation.
        rejects("field", () -> PalAdminRules.editValue("iv.speed", "1"));
        rejects("boolean", () -> PalAdminRules.editValue("alpha", "yes"));
        rejects("number", () -> PalAdminRules.editValue("iv.attack", "5.5"));
        rejects("number", () -> PalAdminRules.editValue("food", "100.1"));
        rejects("number", () -> PalAdminRules.editValue("energy", "-1"));
        rejects("number", () -> PalAdminRules.editValue("sanity", "NaN"));
        rejects("number", () -> PalAdminRules.editValue("sanity", "lots"));
        rejects("name", () -> PalAdminRules.editValue("name", "x".repeat(40)));
    }

    @Test
    void experienceQueryClampsStoredXpToTheCap() {
        // Query ignores argument and unit but clamps stored xp to level 5's threshold, so 5000
        // becomes 1000.
        assertEquals(new Progress(150, 2), experience(150, "query", 0, "ignored"));
        assertEquals(new Progress(1000, 5), experience(5000, "query", 0, "ignored"));
        rejects("experience", () -> experience(-1, "query", 0, "points"));
    }

    @Test
    void experiencePointsSetOrAddWithinTheCap() {
        assertEquals(new Progress(450, 3), experience(150, "set", 450, "points"));
        // Setting or adding past the cap clamps to 1000, even when adding MAX_SAFE_INTEGER.
        assertEquals(new Progress(1000, 5), experience(150, "set", 4000, "points"));
        assertEquals(new Progress(0, 1), experience(150, "set", 0, "points"));
        assertEquals(new Progress(350, 3), experience(150, "add", 200, "points"));
        assertEquals(new Progress(1000, 5), experience(900, "add", PalAdminRules.MAX_SAFE_INTEGER, "points"));
    }

    @Test
    void experienceLevelsCarryTheFractionOnlyWhenAdding() {
        // 150 is halfway through level 2 (100..300); level 3 spans 300..600, so half is 150.
        assertEquals(new Progress(450, 3), experience(200, "add", 1, "levels"));
        // Setting levels lands exactly on the level's start and drops the fraction, so level 3 is
        // 300.
        assertEquals(new Progress(300, 3), experience(200, "set", 3, "levels"));
        // Adding 5 levels from level 2 overshoots and clamps to the cap.
        assertEquals(new Progress(1000, 5), experience(200, "add", 5, "levels"));
        assertEquals(new Progress(200, 2), experience(200, "add", 0, "levels"));
    }

    @Test
    void experienceRejectsBadActionUnitOrArgument() {
        rejects("action", () -> experience(0, "drop", 1, "points"));
        rejects("unit", () -> experience(0, "add", 1, "coins"));
        // Zero levels cannot be set, negative points are refused, and a level count above the cap
        // of 5 is refused outright, unlike a sum past the cap, which clamps.
        rejects("experience", () -> experience(0, "set", 0, "levels"));
        rejects("experience", () -> experience(0, "add", -1, "points"));
        rejects("experience", () -> experience(0, "add", 6, "levels"));
        rejects("experience", () -> experience(0, "set", PalAdminRules.MAX_SAFE_INTEGER + 1, "points"));
    }

    @Test
    void destinationAllowsFiveOverTotalButNeverOverflowsTheChosenPlace() {
        // With room 5 in the party and 10 in storage as the last two arguments, a request fails
        // when the chosen place's count plus the new count exceeds its room, or when the first
        // argument plus the count exceeds the combined room plus five: 18 + 2 = 20 passes, 19 + 2
        // = 21 does not.
        PalAdminRules.destination(10, 3, 7, "party", 2, 5, 10);
        PalAdminRules.destination(18, 0, 8, "storage", 2, 5, 10);
        rejects("destination", () -> PalAdminRules.destination(0, 0, 0, "base", 1, 5, 10));
        rejects("capacity", () -> PalAdminRules.destination(0, 0, 0, "party", 0, 5, 10));
        // A count of 33 fails even with storage room 100, so the count has its own ceiling.
        rejects("capacity", () -> PalAdminRules.destination(0, 0, 0, "storage", 33, 5, 100));
        rejects("capacity", () -> PalAdminRules.destination(19, 0, 0, "storage", 2, 5, 10));
        rejects("capacity", () -> PalAdminRules.destination(4, 4, 0, "party", 2, 5, 10));
        rejects("capacity", () -> PalAdminRules.destination(9, 0, 9, "storage", 2, 5, 10));
    }
}
