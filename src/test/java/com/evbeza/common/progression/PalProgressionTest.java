/*
 * Checks PalProgression's tables for pals and trainers over levels 1 to 80. It covers XP
 * thresholds, capture rewards, the lookup from XP back to level and addPalXp's clamping.
 */
package com.evbeza.common.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PalProgressionTest {
    @Test
    void levelThresholdsAndRewardsCoverOnlyLevelsOneToEighty() {
        // Level 1 starts at zero XP; pal level 2 needs 25 XP while trainer level 2 needs 50.
        assertEquals(0L, PalProgression.palXpForLevel(1));
        assertEquals(25L, PalProgression.palXpForLevel(2));
        assertEquals(50L, PalProgression.trainerXpForLevel(2));
        assertEquals(10, PalProgression.captureXpReward(1));
        assertEquals(17851, PalProgression.captureXpReward(80));
        // 0 and 81 lie just outside the table, and each function throws for them.
        for (int bad : new int[] {0, 81}) {
            assertThrows(IllegalArgumentException.class, () -> PalProgression.palXpForLevel(bad));
            assertThrows(IllegalArgumentException.class, () -> PalProgression.trainerXpForLevel(bad));
            assertThrows(IllegalArgumentException.class, () -> PalProgression.captureXpReward(bad));
        }
    }

    @Test
    void levelFromXpIsTheInverseOfEveryThresholdAndCapsAtEighty() {
        // Every threshold maps back to its own level, and one XP less maps to the level below.
        // This proves the thresholds strictly increase and that the level functions return the
        // highest level reached.
        for (int level = 1; level <= 80; level++) {
            long pal = PalProgression.palXpForLevel(level);
            long trainer = PalProgression.trainerXpForLevel(level);
            assertEquals(level, PalProgression.palLevel(pal));
            assertEquals(level, PalProgression.trainerLevel(trainer));
            if (level > 1) {
                assertEquals(level - 1, PalProgression.palLevel(pal - 1));
                assertEquals(level - 1, PalProgression.trainerLevel(trainer - 1));
                assertTrue(PalProgression.captureXpReward(level) > PalProgression.captureXpReward(level - 1));
            }
        }
        // XP beyond the level 80 threshold stays at 80, up to Long.MAX_VALUE; negative XP throws.
        assertEquals(80, PalProgression.palLevel(Long.MAX_VALUE));
        assertEquals(80, PalProgression.trainerLevel(Long.MAX_VALUE));
        assertThrows(IllegalArgumentException.class, () -> PalProgression.palLevel(-1L));
        assertThrows(IllegalArgumentException.class, () -> PalProgression.trainerLevel(-1L));
    }

    @Test
    void addingXpClampsAtTheLevelEightyThresholdAndTreatsNegativeTotalsAsZero() {
        long cap = PalProgression.palXpForLevel(80);
        assertEquals(130L, PalProgression.addPalXp(100L, 30L));
        // A negative current total counts as zero, so -500 plus 30 gives 30.
        assertEquals(30L, PalProgression.addPalXp(-500L, 30L));
        // Sums past the level 80 threshold clamp to it, including a Long.MAX_VALUE gain that would
        // otherwise overflow; a negative gain throws.
        assertEquals(cap, PalProgression.addPalXp(cap - 1, 10L));
        assertEquals(cap, PalProgression.addPalXp(cap, Long.MAX_VALUE));
        assertThrows(IllegalArgumentException.class, () -> PalProgression.addPalXp(0L, -1L));
    }
}
