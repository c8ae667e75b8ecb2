/*
 * Tests how a wild Pal picks its reaction, when it counts as free and whether a stored memory
 * still applies. A Profile holds a grade and a map from slot names to decoded responses. For
 * SIGHT, response reads the Discover slots; for HURT, it reads the Damaged slots. It takes the
 * Player slot when the other side is null, and otherwise Greater, Equal or Smaller by comparing
 * grades. free and validMemory are each checked one condition at a time.
 */
package com.evbeza.common.combat.wild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.combat.wild.PalWildRules.Authority;
import com.evbeza.common.combat.wild.PalWildRules.Profile;
import com.evbeza.common.combat.wild.PalWildRules.Response;
import com.evbeza.common.combat.wild.PalWildRules.Stimulus;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PalWildRulesTest {
    /**
     * Gives each of the eight slots a distinct answer per stimulus, so every assertion below shows
     * which slot response read. Only the grade differs between profiles.
     */
    private static Profile profile(int grade) {
        Map<String, Response> responses = new HashMap<>();
        Map.of("Discover_Player", "Escape", "Discover_Greater", "Observe", "Discover_Equal", "Ignore",
                "Discover_Smaller", "Battle", "Damaged_Player", "Battle", "Damaged_Greater", "Escape",
                "Damaged_Equal", "Observe", "Damaged_Smaller", "Ignore")
                .forEach((slot, value) -> responses.put(slot, PalWildRules.decode(value)));
        return new Profile("p", grade, 16, false, responses);
    }

    @Test
    void sightReadsDiscoverAndHurtReadsDamagedByPlayerOrGrade() {
        Profile self = profile(2);
        // A null other side reads the Player slot, and Discover_Player holds Escape.
        assertEquals(Response.ESCAPE, PalWildRules.response(self, null, Stimulus.SIGHT));
        // Against self's grade 2, grade 3 reads Greater, grade 2 reads Equal and grade 1 reads
        // Smaller.
        assertEquals(Response.OBSERVE, PalWildRules.response(self, profile(3), Stimulus.SIGHT));
        assertEquals(Response.IGNORE, PalWildRules.response(self, profile(2), Stimulus.SIGHT));
        assertEquals(Response.BATTLE, PalWildRules.response(self, profile(1), Stimulus.SIGHT));
        // HURT switches to the Damaged slots with the same grade comparison, so grade 5 reads
        // Damaged_Greater and grade 0 reads Damaged_Smaller.
        assertEquals(Response.BATTLE, PalWildRules.response(self, null, Stimulus.HURT));
        assertEquals(Response.ESCAPE, PalWildRules.response(self, profile(5), Stimulus.HURT));
        assertEquals(Response.OBSERVE, PalWildRules.response(self, profile(2), Stimulus.HURT));
        assertEquals(Response.IGNORE, PalWildRules.response(self, profile(0), Stimulus.HURT));
    }

    @Test
    void onlyAnUnheldPalAtFullScaleIsFree() {
        // The first two flags true, the other five false and a scale of 1.0 count as free. Each
        // following line flips one flag or halves the scale, and each of those is not free.
        assertTrue(PalWildRules.free(new Authority(true, true, false, false, false, false, false, 1.0F)));
        assertFalse(PalWildRules.free(new Authority(false, true, false, false, false, false, false, 1.0F)));
        assertFalse(PalWildRules.free(new Authority(true, false, false, false, false, false, false, 1.0F)));
        assertFalse(PalWildRules.free(new Authority(true, true, true, false, false, false, false, 1.0F)));
        assertFalse(PalWildRules.free(new Authority(true, true, false, true, false, false, false, 1.0F)));
        assertFalse(PalWildRules.free(new Authority(true, true, false, false, true, false, false, 1.0F)));
        assertFalse(PalWildRules.free(new Authority(true, true, false, false, false, true, false, 1.0F)));
        assertFalse(PalWildRules.free(new Authority(true, true, false, false, false, false, true, 1.0F)));
        assertFalse(PalWildRules.free(new Authority(true, true, false, false, false, false, false, 0.5F)));
    }

    @Test
    void memoryNeedsKnownVersionSamePalAndDimensionAndAnExpiryWithinOneDuration() {
        // Versions 1 and 2 pass and 3 fails, and the two keys and the two dimensions must match.
        // With 100 and 200 as the last two arguments, the expiry must be above 100 and at most
        // 300. So 101 and 300 pass, while 100 and 301 fail.
        assertTrue(PalWildRules.validMemory(1, "k", "k", "minecraft:overworld", "minecraft:overworld", 300, 100, 200));
        assertTrue(PalWildRules.validMemory(2, "k", "k", "minecraft:overworld", "minecraft:overworld", 101, 100, 200));
        assertFalse(PalWildRules.validMemory(3, "k", "k", "minecraft:overworld", "minecraft:overworld", 200, 100, 200));
        assertFalse(PalWildRules.validMemory(2, "k", "other", "minecraft:overworld", "minecraft:overworld", 200, 100, 200));
        assertFalse(PalWildRules.validMemory(2, "k", "k", "minecraft:the_nether", "minecraft:overworld", 200, 100, 200));
        assertFalse(PalWildRules.validMemory(2, "k", "k", "minecraft:overworld", "minecraft:overworld", 100, 100, 200));
        assertFalse(PalWildRules.validMemory(2, "k", "k", "minecraft:overworld", "minecraft:overworld", 301, 100, 200));
    }
}
