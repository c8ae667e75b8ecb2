/*
 * Feeds JSON objects to PalAttackMechanics.read and checks each field, nested block and default it
 * yields, plus the rule that mine offsets are triples.
 */
package com.evbeza.common.combat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class PalAttackMechanicsTest {
    /**
     * The string is parsed to a JSON object first; a non-object string would make getAsJsonObject
     * throw.
     */
    private static PalAttackMechanics read(String json) {
        return PalAttackMechanics.read(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void missingOrNonObjectBlocksAreNullAndAnglesDefaultToZero() {
        // A mine given as a number and a barrier given as an array read as absent, the same as
        // keys left out.
        PalAttackMechanics empty = read("{\"mine\": 5, \"barrier\": [1], \"damageGroup\": \"other\"}");
        assertNull(empty.jump());
        assertNull(empty.split());
        assertNull(empty.mine());
        assertNull(empty.barrier());
        assertNull(empty.followup());
        // A damageGroup of other gives no signature claim, while single_signature_contact below
        // does.
        assertFalse(empty.signatureClaim());
        assertEquals("", empty.sourceLocator());
        // With no patternAngles the angles are a single 0, but an explicit empty array stays
        // empty.
        assertArrayEquals(new double[] {0}, empty.patternAngles());
        assertArrayEquals(new double[0], read("{\"patternAngles\": []}").patternAngles());
    }

    @Test
    void nestedBlocksReadTheirFieldsWithDefaults() {
        PalAttackMechanics full = read("""
                {"sourceGrounded": true, "damageGroup": "single_signature_contact", "patternAngles": [-30, 30],
                 "jumpMotion": {"launchTick": 4, "end": 20, "impactStart": 12, "upSpeed": 0.6, "maxRise": 3},
                 "projectile": {"speed": 1.5, "split": {"afterTicks": 6, "fanDegrees": [-15, 15]}},
                 "mine": {"offsets": [[1, 0, -1]], "timed": true},
                 "barrier": {"durationTicks": 40, "width": 3, "height": 2, "health": 50},
                 "patternFollowup": {"delayTicks": 5, "pattern": "ring", "range": 8}}
                """);
        assertTrue(full.sourceGrounded() && full.signatureClaim());
        assertArrayEquals(new double[] {-30, 30}, full.patternAngles());
        assertEquals(new PalAttackMechanics.Jump(4, 20, 12, 0.6, 3), full.jump());
        assertEquals(6, full.split().afterTicks());
        assertArrayEquals(new double[] {-15, 15}, full.split().angles());
        // The split block gives no speed, so its 1.5 comes from the projectile's speed.
        assertEquals(1.5, full.split().speed());
        PalAttackMechanics.Mine mine = full.mine();
        assertArrayEquals(new double[] {1, 0, -1}, mine.offsets()[0]);
        // Arm time, lifetime and both radii are absent from the JSON, so these are the defaults.
        assertEquals(10, mine.armTicks());
        assertEquals(80, mine.lifetimeTicks());
        assertEquals(1.8, mine.triggerRadius());
        assertEquals(2.2, mine.burstRadius());
        // timed is read as given, while targetCentered defaults to false.
        assertTrue(mine.timed() && !mine.targetCentered());
        assertEquals(new PalAttackMechanics.Barrier(40, 3, 2, 50), full.barrier());
        assertEquals(new PalAttackMechanics.Followup(5, "ring", 8), full.followup());
        // An empty mine object yields a mine with no offsets, not null.
        assertEquals(0, read("{\"mine\": {}}").mine().offsets().length);
    }

    @Test
    void mineOffsetsMustBeTriples() {
        JsonObject row = JsonParser.parseString("{\"mine\": {\"offsets\": [[1, 2]]}}").getAsJsonObject();
        // An offset of two numbers is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PalAttackMechanics.read(row));
    }
}
