/*
 * Loads the combat, wild and mount data tables from the classpath and checks values the jobs rely
 * on, then gathers every effect id named by the attack VFX sets and parses each definition file.
 * The first test walks PalSpecies.ALL for per-species entries; the second resolves each id to a
 * JSON resource path.
 */
package com.evbeza.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.PalSpecies;
import com.evbeza.common.client.vfx.PalVfxDefinition;
import com.evbeza.common.combat.wild.PalWildData;
import com.evbeza.common.combat.wild.PalWildRules;
import com.evbeza.common.entity.PalLocomotionProfiles;
import com.evbeza.common.partner.RosterPartnerData;
import com.evbeza.common.player.PalElphidranSeatData;
import com.evbeza.common.player.PalWeaponMountRules;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** The combat, wild and mount data files load and carry what the jobs read from them; every effect sent has a definition. */
class CombatDataFilesTest {
    @Test
    void attacksWildProfilesAndMountsLoadForEverySpecies() {
        // Combat data is keyed by the bare species id, wild profiles by the id with the palforge:
        // prefix.
        for (PalSpecies species : PalSpecies.ALL) {
            assertNotNull(PalCombatData.forSpecies(species.id()), species.id());
            assertNotNull(PalWildData.profile("palforge:" + species.id()), species.id());
        }
        // The attack kinds in use are exactly these four, no more and no fewer.
        assertEquals(Set.of("melee", "charge", "projectile", "pattern"), PalCombatData.all().values().stream()
                .map(PalCombatData.Attack::kind).collect(Collectors.toSet()));
        assertEquals("chill", PalCombatData.forSpecies("chillet").status().kind());
        // The partner attack stored under the anubis roster rule's key belongs to species anubis.
        assertEquals("anubis", PalCombatData.partnerAttacks().get(RosterPartnerData.rule("anubis").key()).species());
        assertTrue(PalCombatParticles.ids().size() > 0 && PalCombatSounds.ids().size() > 0);
        // The lamball profile, with null as the second argument, answers sight by escaping.
        assertEquals(PalWildRules.Response.ESCAPE, PalWildRules.response(PalWildData.profile("palforge:lamball"),
                null, PalWildRules.Stimulus.SIGHT));
        assertEquals(4, PalWeaponMountRules.all().size());
        assertNotNull(PalLocomotionProfiles.get("animation.palforge.relaxaurus.partner_run"));
        assertTrue(PalElphidranSeatData.has("animation.palforge.elphidran_aqua.mount_fast"));
        assertEquals(12, JetragonMountData.impactBurst());
        // Sockets are read in blocks: each muzzle sits on its mount, below the mount's height.
        for (PalWeaponMountRules.Rule rule : PalWeaponMountRules.all().values()) {
            // f_82480_ is the muzzle's height coordinate, compared against the rule's height.
            assertTrue(PalWeaponMountRules.muzzle(rule.species(), 0, 0, 0, false).f_82480_ < rule.height(), rule.species());
        }
    }

    @Test
    void everyEffectTheCombatSendsHasADefinitionTheClientParses() throws Exception {
        // The comet impact effect is checked alongside the ids derived from the attacks.
        List<String> effects = new ArrayList<>(List.of("palforge:beam_comet_impact"));
        for (String attack : Stream.concat(PalCombatData.attacks().keySet().stream(),
                PalCombatData.partnerAttacks().keySet().stream()).toList()) {
            PalAttackVfx vfx = PalAttackVfx.of(attack);
            effects.addAll(List.of(vfx.windup(), vfx.chargeHold(), vfx.aimMarker(), vfx.swing(), vfx.hit(), vfx.finisher(),
                    vfx.column(), vfx.columnSource(), vfx.columnEnd(), vfx.patternCenter()));
            Stream.of(vfx.windupExtras(), vfx.swingExtras(), vfx.hitExtras(), vfx.columnExtras(), vfx.attached())
                    .forEach(effects::addAll);
        }
        for (String effect : effects) {
            // Empty ids are skipped rather than looked up.
            if (effect.isEmpty()) continue;
            int colon = effect.indexOf(':');
            // An id without a colon falls in the palforge namespace; otherwise the part before the
            // colon is the namespace, so palforge:beam_comet_impact opens
            // /assets/palforge/bedrock_vfx/beam_comet_impact.json.
            try (InputStream input = getClass().getResourceAsStream("/assets/" + (colon < 0 ? "palforge" : effect.substring(0, colon))
                    + "/bedrock_vfx/" + effect.substring(colon + 1) + ".json")) {
                // A null stream means the file is missing, and the failing id is named.
                assertNotNull(input, effect);
                // Parsing must not throw; the parsed result itself is not checked.
                PalVfxDefinition.parse(JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
    }
}
