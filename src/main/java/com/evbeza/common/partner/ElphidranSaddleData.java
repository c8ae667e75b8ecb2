/*
 * Records, for each owner, which elphidran species have their saddle unlocked, kept as SavedData
 * under KEY in the overworld's data storage. get must be called before unlock because it attaches
 * the server that unlock saves through. unlock forces a save, reads the file back, and rolls back
 * the in-memory change unless the disk matches. A tag that fails validation, or a file that exists
 * but produced no loaded data, sets invalidSource; after that, unlocked reports false, unlock
 * refuses, and saving writes the source tag back unchanged.
 */
package com.evbeza.common.partner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class ElphidranSaddleData extends SavedData {
    private static final String KEY = "palforge_elphidran_saddles_v1";
    /**
     * Maps each owner to species keys, each one accepted by ElphidranData.forSpecies.
     */
    private final Map<java.util.UUID, Set<String>> unlocks = new HashMap<>();
    /**
     * When non-null, the data is quarantined and this tag is what gets saved; it is empty when the
     * file existed but was not loaded.
     */
    private CompoundTag invalidSource;
    private net.minecraft.server.MinecraftServer server;

    private ElphidranSaddleData() {
    }

    public static ElphidranSaddleData get(MinecraftServer server) {
        ElphidranSaddleData data = server.m_129783_().m_8895_().m_164861_(
                ElphidranSaddleData::load, () -> {
                    ElphidranSaddleData fresh = new ElphidranSaddleData();
                    // A file that exists but could not be loaded is kept untouched rather than overwritten.
                    if (Files.exists(server.m_129843_(LevelResource.f_78182_)
                            .resolve("data").resolve(KEY + ".dat"))) {
                        fresh.invalidSource = new CompoundTag();
                    }
                    return fresh;
                }, KEY);
        // The server is reattached on every get because load has no access to it.
        data.server = server;
        return data;
    }

    private static ElphidranSaddleData load(CompoundTag tag) {
        ElphidranSaddleData data = new ElphidranSaddleData();
        try {
            // Uses NBT tag ids: 9 is a list, 10 a compound and 8 a string.
            if (tag.m_128451_("Schema") != 1 || !tag.m_128425_("Unlocks", 9)) {
                throw new IllegalStateException("Saddle journal schema");
            }
            ListTag rows = (ListTag) tag.m_128423_("Unlocks");
            // Allows at most 8192 rows; an empty list is accepted whatever its element type.
            if (rows.size() > 8192
                    || (!rows.isEmpty() && rows.m_7264_() != 10)) {
                throw new IllegalStateException("Saddle journal capacity/type");
            }
            for (int i = 0; i < rows.size(); i++) {
                CompoundTag row = rows.m_128728_(i);
                String species = row.m_128461_("Species");
                // A missing Owner, a non-string or unknown species, or a duplicate owner/species
                // pair rejects the whole journal, not just that row.
                if (!row.m_128403_("Owner") || !row.m_128425_("Species", 8)
                        || ElphidranData.forSpecies(species) == null
                        || !data.unlocks.computeIfAbsent(row.m_128342_("Owner"), ignored -> new HashSet<>()).add(species)) {
                    throw new IllegalStateException("Invalid saddle unlock");
                }
            }
            // The 4096-owner cap matches the limit that unlock enforces.
            if (data.unlocks.size() > 4096) {
                throw new IllegalStateException("Saddle owner capacity");
            }
        } catch (RuntimeException failure) {
            // Any failure keeps a copy of the raw tag so it saves back unchanged. Rows added
            // before the failure stay in unlocks, but unlocked ignores them.
            data.invalidSource = tag.m_6426_();
        }
        return data;
    }

    public boolean unlocked(java.util.UUID owner, String species) {
        return invalidSource == null && unlocks.getOrDefault(owner, Set.of()).contains(species);
    }

    public boolean unlock(java.util.UUID owner, String species) {
        // Returns false for a null owner, a missing server, quarantined data, an unknown species,
        // an existing unlock, or a new owner once 4096 owners exist.
        if (owner == null || server == null || invalidSource != null || ElphidranData.forSpecies(species) == null
                || unlocked(owner, species)
                || (unlocks.size() >= 4096 && !unlocks.containsKey(owner))) return false;
        Set<String> owned = unlocks.computeIfAbsent(owner, ignored -> new HashSet<>());
        owned.add(species);
        // Serialised before saving so it can be compared with what reaches the disk.
        CompoundTag expected = m_7176_(new CompoundTag());
        setDirtyAndVerify:
        {
            m_77762_();
            try {
                // Write immediately and only report success once the file on disk holds the new state.
                server.m_129783_().m_8895_().m_78151_();
                Path path = server.m_129843_(LevelResource.f_78182_)
                        .resolve("data").resolve(KEY + ".dat");
                CompoundTag disk = net.minecraft.nbt.NbtIo.m_128937_(path.toFile());
                // Success needs the file's "data" compound to equal expected exactly.
                if (disk != null && disk.m_128469_("data").equals(expected)) return true;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // On a mismatch, a missing file or an exception, the change is undone (an owner left with
        // no species is removed) and the data is marked dirty again so the restored state is saved
        // next.
        owned.remove(species);
        if (owned.isEmpty()) unlocks.remove(owner);
        m_77762_();
        return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Quarantined data ignores the tag argument and returns a copy of the untouched source.
        if (invalidSource != null) return invalidSource.m_6426_();
        tag.m_128405_("Schema", 1);
        ListTag rows = new ListTag();
        // Sorting by owner UUID and then species makes the same state always serialise to the same
        // tag, which the disk comparison in unlock relies on.
        unlocks.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey()).forEach(entry ->
                entry.getValue().stream().sorted().forEach(species -> {
                    CompoundTag row = new CompoundTag();
                    row.m_128362_("Owner", entry.getKey());
                    row.m_128359_("Species", species);
                    rows.add(row);
                }));
        tag.m_128365_("Unlocks", rows);
        return tag;
    }
}
