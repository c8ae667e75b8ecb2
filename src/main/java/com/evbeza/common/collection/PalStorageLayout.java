/*
 * Keeps a trainer's pal storage arrangement in the trainer's feature tag under KEY and keeps it in
 * step with who is actually stored or in the party. stored picks the pals that belong in storage
 * cells, and read decodes the saved layout and passes it through PalStorageRules.normalize. write
 * normalizes again before encoding and raises the revision by one. decode is strict: any
 * unexpected key, duplicate or out-of-range value throws, while a missing entry gives the empty
 * layout. resetTeam keeps cell positions but clears row positions.
 */
package com.evbeza.common.collection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PalStorageLayout {
    /**
     * Its absence means nothing was ever saved: decode then returns the empty layout and resetTeam
     * does nothing.
     */
    public static final String KEY = "palboxLayout";

    private PalStorageLayout() {
    }

    /**
     * A pal counts as stored when it is not in the party, not assigned to a base and not reserved
     * by PalRecoveryJournal. The order follows iteration of trainer.pals, and place uses that
     * order when handing out free cells.
     */
    public static List<UUID> stored(TrainerData.Trainer trainer) {
        return trainer.pals.values().stream().filter(pal -> !trainer.party.contains(pal.id) && !pal.assignedToBase && !PalRecoveryJournal.reserved(pal)).map(pal -> pal.id).toList();
    }

    /**
     * Returns the normalized layout, so stale entries are dropped and new members placed. The
     * revision is the decoded one, or 0 when nothing is saved.
     */
    public static PalStorageRules.Layout read(TrainerData.Trainer trainer) {
        return PalStorageRules.normalize(decode(trainer), stored(trainer), trainer.party);
    }

    /**
     * True when the saved layout differs from its normalized form, for example when a pal joined
     * or left storage since the last write, or when the party order no longer matches the saved
     * partyOrder so rows would be reassigned.
     */
    public static boolean needsReconciliation(TrainerData.Trainer trainer) {
        var previous = decode(trainer);
        return !previous.equals(PalStorageRules.normalize(previous, stored(trainer), trainer.party));
    }

    private static PalStorageRules.Layout decode(TrainerData.Trainer trainer) {
        // A missing key gives revision 0 with no positions; a present but malformed value throws
        // instead of being repaired.
        if (!trainer.features.m_128441_(KEY)) return PalStorageRules.empty();
        if (!trainer.features.m_128425_(KEY, 10)) throw invalid();
        var tag = trainer.features.m_128469_(KEY);
        // The tag must hold exactly these five keys with version 1. The revision must be
        // non-negative and below Long.MAX_VALUE because write stores revision + 1.
        if (!tag.m_128431_().equals(Set.of("version", "revision", "cells", "rows", "partyOrder"))
                || !tag.m_128425_("version", 3) || tag.m_128451_("version") != 1
                || !tag.m_128425_("revision", 4) || tag.m_128454_("revision") < 0L
                || tag.m_128454_("revision") == Long.MAX_VALUE) throw invalid();
        // Cells accept positions 0 to 299 and rows accept 0 to 4, using the limits in
        // PalStorageRules.
        Map<UUID, Integer> cells = positions(tag, "cells", PalStorageRules.CELLS);
        Map<UUID, Integer> rows = positions(tag, "rows", PalStorageRules.ROWS);
        if (!tag.m_128425_("partyOrder", 9)) throw invalid();
        var raw = tag.m_128437_("partyOrder", 10);
        // The list read for the element type must equal the stored entry itself and may hold at
        // most ROWS ids, so a saved party order never exceeds the party size.
        if (!raw.equals(tag.m_128423_("partyOrder")) || raw.size() > PalStorageRules.ROWS) throw invalid();
        var party = new ArrayList<UUID>();
        for (Tag entry : raw) {
            // Each element must contain only an id key holding a UUID; anything else fails the
            // whole decode.
            if (((CompoundTag) entry).m_128431_().equals(Set.of("id")) && ((CompoundTag) entry).m_128403_("id")) {
                party.add(((CompoundTag) entry).m_128342_("id"));
            } else throw invalid();
        }
        // Duplicate ids are refused, for example [a, b, a] gives a set of size 2 against a list of
        // size 3.
        if (new HashSet<>(party).size() != party.size()) throw invalid();
        return new PalStorageRules.Layout(tag.m_128454_("revision"), cells, rows, party);
    }

    /**
     * Decodes id/cell pairs into an insertion-ordered map in which ids and cells are both unique
     * and each cell lies in 0..limit-1, so no two pals share a slot after a successful decode.
     */
    private static Map<UUID, Integer> positions(CompoundTag tag, String key, int limit) {
        if (!tag.m_128425_(key, 9)) throw invalid();
        var list = tag.m_128437_(key, 10);
        if (!list.equals(tag.m_128423_(key)) || list.size() > limit) throw invalid();
        var result = new LinkedHashMap<UUID, Integer>();
        var cells = new HashSet<Integer>();
        for (Tag raw : list) {
            var entry = (CompoundTag) raw;
            if (!entry.m_128431_().equals(Set.of("id", "cell")) || !entry.m_128403_("id")
                    || !entry.m_128425_("cell", 3)) throw invalid();
            int cell = entry.m_128451_("cell");
            // A false result from cells.add catches a repeated cell, and a non-null put result
            // catches a repeated id.
            if (cell < 0 || cell >= limit || !cells.add(cell)
                    || result.put(entry.m_128342_("id"), cell) != null) throw invalid();
        }
        return result;
    }

    /**
     * Callers may pass stale cell or row maps because they are normalized against current
     * membership first. The saved revision is the given one plus one, so 4 becomes 5, which is why
     * Long.MAX_VALUE is refused.
     */
    public static void write(TrainerData.Trainer trainer, PalStorageRules.Layout layout) {
        if (layout.revision() == Long.MAX_VALUE) throw invalid();
        var normalized = PalStorageRules.normalize(layout, stored(trainer), trainer.party);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", 1);
        tag.m_128356_("revision", layout.revision() + 1L);
        tag.m_128365_("cells", positions(normalized.cells()));
        tag.m_128365_("rows", positions(normalized.rows()));
        var order = new ListTag();
        // The saved order is the live trainer.party rather than layout.partyOrder, and normalize
        // later compares against it to decide whether rows still apply.
        for (var id : trainer.party) {
            var entry = new CompoundTag();
            entry.m_128362_("id", id);
            order.add(entry);
        }
        tag.m_128365_("partyOrder", order);
        trainer.features.m_128365_(KEY, tag);
    }

    /**
     * Encodes entries in map iteration order. decode accepts the result because normalize produced
     * unique ids and in-range slots.
     */
    private static ListTag positions(Map<UUID, Integer> positions) {
        var result = new ListTag();
        positions.forEach((id, cell) -> {
            var tag = new CompoundTag();
            tag.m_128362_("id", id);
            tag.m_128405_("cell", cell);
            result.add(tag);
        });
        return result;
    }

    /**
     * Keeps the revision and cells but passes empty rows, so normalize puts the party members in
     * rows 0, 1, 2 and so on in current party order.
     */
    public static void resetTeam(TrainerData.Trainer trainer) {
        if (!trainer.features.m_128441_(KEY)) return;
        var previous = decode(trainer);
        write(trainer, new PalStorageRules.Layout(previous.revision(), previous.cells(), Map.of(), trainer.party));
    }

    /**
     * Every decode and write failure uses this one message key.
     */
    private static IllegalStateException invalid() {
        return new IllegalStateException("evbeza.storage.error.invalid");
    }
}
