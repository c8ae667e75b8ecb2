/*
 * Maps a combat attack id and a numeric phase to a sound event, and lists every custom sound id
 * that needs registering. Custom ids live in the palforge namespace as combat.<attack>.<phase>.
 * createIds builds them once at class load from the fixed audio list plus the skill attacks in
 * PalCombatData, and event resolves the same names when a sound plays, falling back to vanilla
 * sounds for a few attacks.
 */
package com.evbeza.common.combat;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class PalCombatSounds {
    /**
     * Attacks that always get all three phase sounds under the palforge namespace, whether or not
     * PalCombatData knows them.
     */
    private static final List<String> AUDIO_ATTACKS = List.of(
            "roly_poly", "sand_blast", "wind_cutter", "polapup_ice_missile", "stone_blast",
            "air_cannon", "chicken_rush", "power_shot", "botan_wind_cutter", "beam_comet");
    /**
     * Built during class initialization, so PalCombatData must already be usable when this class
     * first loads.
     */
    private static final List<ResourceLocation> IDS = createIds();

    private PalCombatSounds() {
    }

    public static List<ResourceLocation> ids() {
        return IDS;
    }

    /** Charges of skill attacks without a charge sound, and of a few melee attacks, are silent. */
    public static boolean silent(String attackId, int phase) {
        PalCombatData.Attack attack = PalCombatData.byId(attackId);
        // A skill attack is one with a non-empty skillKey. Its charge is silent exactly when
        // chargeSound is empty, which matches createIds registering no charge id in that case.
        if (attack != null && !attack.skillKey().isEmpty() && phase == 0 && attack.chargeSound().isEmpty()) {
            return true;
        }
        // The four melee ids are silent at phase 0 even when PalCombatData does not know them.
        return phase == 0 && ("antler_uppercut".equals(attackId) || "mud_horn".equals(attackId)
                || "cat_punch".equals(attackId) || "somersault_scratch".equals(attackId));
    }

    public static SoundEvent event(String attackId, int phase) {
        PalCombatData.Attack bound = PalCombatData.byId(attackId);
        ResourceLocation id;
        // Skill attacks are checked first, so a skill attack that is also listed in AUDIO_ATTACKS
        // takes this branch and can be silenced.
        if (bound != null && !bound.skillKey().isEmpty()) {
            // Phase 0 is charge, 1 is launch, and any other value, such as 2 or -1, is impact.
            String phaseName = phase == 0 ? "charge" : phase == 1 ? "launch" : "impact";
            if (silent(attackId, phase)) {
                return null;
            }
            id = new ResourceLocation("palforge", "combat." + attackId + "." + phaseName);
        } else if (AUDIO_ATTACKS.contains(attackId)) {
            String phaseName = phase == 0 ? "charge" : phase == 1 ? "launch" : "impact";
            id = new ResourceLocation("palforge", "combat." + attackId + "." + phaseName);
        } else {
            // Non-skill attacks outside AUDIO_ATTACKS borrow vanilla sounds. For the four melee
            // ids, phase 1 gives one sound and every other phase, including 0, gives the other.
            String minecraftName = switch (attackId) {
                case "spark_blast" -> phase == 0 ? "block.amethyst_block.chime"
                        : phase == 1 ? "item.trident.throw" : "block.conduit.attack.target";
                case "aqua_gun" -> phase == 0 ? "block.bubble_column.upwards_inside"
                        : phase == 1 ? "item.trident.throw" : "entity.generic.splash";
                case "cat_punch", "somersault_scratch" -> phase == 1
                        ? "entity.player.attack.nodamage" : "entity.player.attack.strong";
                case "antler_uppercut", "mud_horn" -> phase == 1
                        ? "entity.player.attack.nodamage" : "entity.player.attack.strong";
                case "ignis_blast" -> phase == 0 ? "block.fire.ambient"
                        : phase == 1 ? "entity.blaze.shoot" : "item.firecharge.use";
                case "poison_blast" -> phase == 0 ? "entity.slime.squish_small"
                        : phase == 1 ? "entity.llama.spit" : "entity.slime.attack";
                case "chillet_ice_missile" -> phase == 0 ? "entity.experience_orb.pickup"
                        : phase == 1 ? "entity.arrow.shoot" : "block.glass.break";
                default -> null;
            };
            if (minecraftName == null) {
                return null;
            }
            id = new ResourceLocation("minecraft", minecraftName);
        }
        // Looks the id up in the built-in registry and yields null when nothing is registered
        // under it, so a missing sound behaves like a silent phase.
        return BuiltInRegistries.f_256894_.m_6612_(id).orElse(null);
    }

    private static List<ResourceLocation> createIds() {
        // A LinkedHashSet drops ids produced twice, for example by an attack in both AUDIO_ATTACKS
        // and the skill data, while keeping first-seen order.
        LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
        for (String attack : AUDIO_ATTACKS) {
            for (String phase : List.of("charge", "launch", "impact")) {
                ids.add(new ResourceLocation("palforge", "combat." + attack + "." + phase));
            }
        }
        for (PalCombatData.Attack attack : Stream.concat(
                PalCombatData.attacks().values().stream(),
                PalCombatData.partnerAttacks().values().stream()).toList()) {
            if (attack.skillKey().isEmpty()) {
                continue;
            }
            // Charge ids exist only for skill attacks with a charge sound; launch and impact ids
            // are always added.
            if (!attack.chargeSound().isEmpty()) {
                ids.add(new ResourceLocation("palforge", "combat." + attack.id() + ".charge"));
            }
            ids.add(new ResourceLocation("palforge", "combat." + attack.id() + ".launch"));
            ids.add(new ResourceLocation("palforge", "combat." + attack.id() + ".impact"));
        }
        // The returned list cannot be modified.
        return List.copyOf(ids);
    }
}
