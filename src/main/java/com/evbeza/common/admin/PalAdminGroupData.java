/*
 * Keeps a persistent journal of named operator groups in the world's saved data. Each group holds
 * a marker, a state and up to a fixed number of rows, one per Pal UUID. get loads or creates the
 * journal and validates it on every call. decode and validate enforce a single set of limits on
 * shape, counts and values, and saving re-validates before writing. An unreadable stored tag is
 * held aside, so every later get throws and saving writes the raw tag back unchanged. flush saves
 * the journal and then reads the file back to compare it against what was just written.
 */
package com.evbeza.common.admin;

import com.evbeza.common.balance.CaptureBalance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class PalAdminGroupData extends SavedData {
    private static final String KEY = "palforge_admin_groups";
    /**
     * Acts as the upper bound for group marker numbers: a marker "dgN" is only valid while N is at
     * most serial.
     */
    long serial;
    /**
     * Non-null only when the stored tag failed to decode; it then turns every validate call into
     * an exception.
     */
    private CompoundTag invalid;
    final Map<String, Group> groups = new LinkedHashMap<>();

    static final class Group {
        String marker;
        /**
         * New groups and rows start in "applying" and "planned", both states validate accepts. The
         * empty error string also gives validate a non-null value to measure.
         */
        String state = "applying";
        final List<Row> rows = new ArrayList<>();
    }

    static final class Row {
        UUID pal;
        UUID owner;
        UUID entity;
        String species;
        String dimension;
        String kind;
        String marker;
        String state = "planned";
        String error = "";
        int generation;
    }

    /**
     * The storage lookup is given load for stored data and the no-arg constructor for a fresh
     * journal. validate runs each time, so an invalid journal throws here instead of being
     * returned.
     */
    public static PalAdminGroupData get(MinecraftServer server) {
        var data = server.m_129783_().m_8895_().m_164861_(
                PalAdminGroupData::load, PalAdminGroupData::new, KEY);
        data.validate();
        return data;
    }

    static void name(String name) {
        // Names are 1 to 32 characters, must start with a letter or digit, and may then hold
        // underscores and hyphens: "base-1" passes, while "_x" and "" fail.
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,31}")) {
            throw new IllegalArgumentException("evbeza.admin.group_name");
        }
    }

    static boolean supportsDimension(String dimension) {
        return List.of("minecraft:overworld", "minecraft:the_nether",
                "minecraft:the_end").contains(dimension);
    }

    private static PalAdminGroupData load(CompoundTag tag) {
        try {
            return decode(tag);
        } catch (RuntimeException ignored) {
            // An unreadable journal is kept verbatim and blocks further use
            var data = new PalAdminGroupData();
            data.invalid = tag.m_6426_();
            return data;
        }
    }

    /**
     * The four numbers are NBT tag type ids.
     */
    private static PalAdminGroupData decode(CompoundTag tag) {
        // Tag type ids: 3 = int, 4 = long, 9 = list, 10 = compound
        if (!tag.m_128425_("schema", 3)
                || tag.m_128451_("schema") != 1
                || !tag.m_128425_("serial", 4)
                || !tag.m_128425_("groups", 9)) {
            throw new IllegalStateException("evbeza.admin.group_invalid");
        }
        // An empty list is allowed whatever its element type; a non-empty list must hold
        // compounds, otherwise the typed read below would not return the stored entries.
        if (!((ListTag) tag.m_128423_("groups")).isEmpty()
                && ((ListTag) tag.m_128423_("groups")).m_7264_() != 10) {
            throw new IllegalStateException("evbeza.admin.group_invalid");
        }
        var data = new PalAdminGroupData();
        data.serial = tag.m_128454_("serial");
        var groups = tag.m_128437_("groups", 10);
        for (int index = 0; index < groups.size(); index++) {
            var rawGroup = groups.m_128728_(index);
            var name = rawGroup.m_128461_("name");
            name(name);
            var group = new Group();
            group.marker = rawGroup.m_128461_("marker");
            group.state = rawGroup.m_128461_("state");
            if (!rawGroup.m_128425_("records", 9)
                    || (!((ListTag) rawGroup.m_128423_("records")).isEmpty()
                    && ((ListTag) rawGroup.m_128423_("records")).m_7264_() != 10)) {
                throw new IllegalStateException("evbeza.admin.group_invalid");
            }
            var rows = rawGroup.m_128437_("records", 10);
            for (int row = 0; row < rows.size(); row++) {
                var raw = rows.m_128728_(row);
                var value = new Row();
                // Only generation gets an explicit type check at this point; the other fields are
                // left to validate at the end.
                if (!raw.m_128425_("generation", 3))
                    throw new IllegalStateException("evbeza.admin.group_invalid");
                value.pal = raw.m_128342_("pal");
                value.species = raw.m_128461_("species");
                value.dimension = raw.m_128461_("dimension");
                value.kind = raw.m_128461_("kind");
                value.marker = raw.m_128461_("marker");
                value.state = raw.m_128461_("state");
                value.generation = raw.m_128451_("generation");
                value.error = raw.m_128461_("error");
                if (raw.m_128441_("owner")) value.owner = raw.m_128342_("owner");
                if (raw.m_128441_("entity")) value.entity = raw.m_128342_("entity");
                group.rows.add(value);
            }
            // Rejects a repeated group name, which would otherwise silently overwrite the earlier
            // group in the map.
            if (data.groups.putIfAbsent(name, group) != null) {
                throw new IllegalStateException("evbeza.admin.group_invalid");
            }
        }
        data.validate();
        return data;
    }

    void validate() {
        if (invalid != null) throw new IllegalStateException("evbeza.admin.group_invalid");
        // Caps the whole journal at 16 groups and keeps serial inside a fixed non-negative range.
        if (serial < 0 || serial > 9007199254740990L || groups.size() > 16) {
            throw new IllegalStateException("evbeza.admin.group_invalid");
        }
        var pals = new HashSet<UUID>();
        var markers = new HashSet<String>();
        int totalRecords = 0;
        for (var entry : groups.entrySet()) {
            name(entry.getKey());
            var group = entry.getValue();
            // The marker is "dg" followed by a number with no leading zero and at most 16 digits,
            // it must not exceed serial, and it must be unique across groups. With serial 5, "dg3"
            // passes, while "dg6" and "dg03" fail. Each group must hold at least one row.
            if (!group.marker.matches("dg[1-9][0-9]{0,15}")
                    || Long.parseLong(group.marker.substring(2)) > serial
                    || !markers.add(group.marker)
                    || !List.of("applying", "complete", "partial", "clearing")
                            .contains(group.state)
                    || group.rows.isEmpty() || group.rows.size() > PalAdminRules.MAX_GROUP_RECORDS) {
                throw new IllegalStateException("evbeza.admin.group_invalid");
            }
            for (var row : group.rows) {
                // Pal UUIDs must be unique across all groups, not just within one. Each row must
                // carry its group's marker, and an owned row must have an owner while a wild row
                // must not.
                if (row.pal == null || !pals.add(row.pal)
                        || !CaptureBalance.SPECIES.containsKey(row.species)
                        || !group.marker.equals(row.marker)
                        || !List.of("wild", "owned").contains(row.kind)
                        || !supportsDimension(row.dimension)
                        || row.generation < 0
                        || !List.of("planned", "started", "created", "clearing",
                                "cleared").contains(row.state)
                        || ("owned".equals(row.kind)) != (row.owner != null)
                        || row.error.length() > 160) {
                    throw new IllegalStateException("evbeza.admin.group_invalid");
                }
            }
            totalRecords += group.rows.size();
        }
        // Besides the per-group cap, all groups together may hold at most 128 rows.
        if (totalRecords > 128) throw new IllegalStateException("evbeza.admin.group_invalid");
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Returns a copy of the unreadable tag, so the stored data is written back unchanged
        // instead of being replaced by an empty journal.
        if (invalid != null) return invalid.m_6426_();
        // Validating first means an in-memory state that breaks the rules throws instead of being
        // saved.
        validate();
        tag.m_128405_("schema", 1);
        tag.m_128356_("serial", serial);
        var groups = new ListTag();
        for (var entry : this.groups.entrySet()) {
            var group = entry.getValue();
            var rawGroup = new CompoundTag();
            var rows = new ListTag();
            rawGroup.m_128359_("name", entry.getKey());
            rawGroup.m_128359_("marker", group.marker);
            rawGroup.m_128359_("state", group.state);
            for (var row : group.rows) {
                var raw = new CompoundTag();
                raw.m_128362_("pal", row.pal);
                raw.m_128359_("species", row.species);
                raw.m_128359_("dimension", row.dimension);
                raw.m_128359_("kind", row.kind);
                raw.m_128359_("marker", row.marker);
                raw.m_128359_("state", row.state);
                raw.m_128405_("generation", row.generation);
                // Optional fields are written only when set; decode reads owner and entity only
                // when they are present, so absence round-trips as null.
                if (row.owner != null) raw.m_128362_("owner", row.owner);
                if (row.entity != null) raw.m_128362_("entity", row.entity);
                if (!row.error.isEmpty()) raw.m_128359_("error", row.error);
                rows.add(raw);
            }
            rawGroup.m_128365_("records", rows);
            groups.add(rawGroup);
        }
        tag.m_128365_("groups", groups);
        return tag;
    }

    /**
     * The expected tag is built by the same serialiser before saving, so the file read back can be
     * compared against exactly what this instance produces.
     */
    static void flush(MinecraftServer server) {
        var data = get(server);
        var expected = data.m_7176_(new CompoundTag());
        data.m_77762_();
        server.m_129783_().m_8895_().m_78151_();
        try {
            // Read the saved file back to confirm the journal was written as expected
            var path = server.m_129843_(LevelResource.f_78182_)
                    .resolve("data/" + KEY + ".dat").toFile();
            // The saved file wraps the journal payload under a "data" compound, so only that part
            // is compared.
            var actual = NbtIo.m_128937_(path).m_128469_("data");
            if (!expected.equals(actual)) {
                throw new IOException("Operator group journal differs after save");
            }
        } catch (IOException failure) {
            data.m_77762_();
            throw new IllegalStateException("evbeza.admin.group_save", failure);
        }
    }

}
