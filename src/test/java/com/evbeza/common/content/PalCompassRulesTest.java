/*
 * Tests compass search text. query trims, lowercases and turns spaces into underscores, and null
 * gives an empty string. matches accepts a query equal to the whole id or to the path after the
 * colon, but not one that is only the start of a longer id or path. The second test shows a jump
 * allowed with both flags true and refused when either one is false.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PalCompassRulesTest {
    @Test
    void queriesAreNormalisedAndMatchWholeIdsOrPaths() {
        String typed = PalCompassRules.query("  Red Mushroom ");
        assertEquals("red_mushroom", typed);
        assertEquals("palforge:lamball", PalCompassRules.query("palforge:lamball"));
        assertEquals("", PalCompassRules.query(null));
        assertTrue(PalCompassRules.matches("minecraft:red_mushroom", typed));
        assertTrue(PalCompassRules.matches("minecraft:zombie", "minecraft:zombie"));
        assertFalse(PalCompassRules.matches("minecraft:zombie_villager", "minecraft:zombie"));
        assertFalse(PalCompassRules.matches("minecraft:red_mushroom_block", typed));
    }

    @Test
    void jumpsNeedCreativeAndOperator() {
        assertTrue(PalCompassJumpRules.allowed(true, true));
        assertFalse(PalCompassJumpRules.allowed(true, false));
        assertFalse(PalCompassJumpRules.allowed(false, true));
    }
}
