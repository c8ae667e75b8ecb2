package com.evbeza.common.combat;

import com.evbeza.common.collection.TrainerData;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class PalSkills {
    public static final int SLOT_COUNT = 3;
    private PalSkills() {}

    /** Normalize a saved attack id to the canonical attack it selects at runtime. */
    public static String savedId(String id) {
        // The unique-prefixed Chillet id is stored under the shared canonical id, so both
        // spellings select one attack; any other id passes through unchanged.
        return "chillet_unique_weasel_dragon_flying_tackle".equals(id)
                ? "chillet_weasel_dragon_flying_tackle" : id;
    }

    /** All attacks in a species' authored progression available at or below one level. */
    public static List<PalCombatData.Attack> learned(String species, int level) {
        // Strips only a leading "palforge:" namespace; an unprefixed species is looked up as
        // given.
        String unique = species.startsWith("palforge:") ? species.substring("palforge:".length()) : species;
        return PalCombatData.skillsForSpecies(unique).stream().filter(attack -> attack.minLevel() <= level).toList();
    }

    /** A loadout is valid when it contains up to three distinct, currently learned attacks. */
    public static boolean validateLoadout(String species, int level, List<String> candidate) {
        // Rejects null lists, more than three entries, null ids and duplicates before the learned
        // check; an empty list passes.
        if (candidate == null || candidate.size() > SLOT_COUNT || candidate.stream().anyMatch(Objects::isNull)
                || new HashSet<>(candidate).size() != candidate.size()) return false;
        List<String> allowed = learned(species, level).stream().map(PalCombatData.Attack::id).toList();
        return allowed.containsAll(candidate);
    }

    /** Runtime selection. Invalid data never degrades into a partial loadout. */
    public static List<PalCombatData.Attack> equipped(TrainerData.PalRecord pal) {
        if (pal.hasInvalidSkills()) return List.of();
        if (pal.activeSkills == null) return defaultSkills(pal.species, pal.level());
        // A set but invalid loadout yields no attacks rather than falling back to defaults.
        if (!validateLoadout(pal.species, pal.level(), pal.activeSkills)) return List.of();
        return pal.activeSkills.stream().map(PalCombatData::byId).toList();
    }

    /** The last three learned attacks, preserving progression order. */
    public static List<PalCombatData.Attack> defaultSkills(String species, int level) {
        List<PalCombatData.Attack> rows = learned(species, level);
        // With fewer than three learned attacks the whole list is returned; e.g. five learned
        // gives indexes 2 to 4. The result is a view of the learned list.
        return rows.subList(Math.max(0, rows.size() - SLOT_COUNT), rows.size());
    }
}
