/*
 * Tracks the UUIDs of deaths whose partner loot bonus has already been granted, kept as SavedData
 * under KEY. claim loads or creates the data, adds the UUID, forces a save, and succeeds only if
 * the file read back matches. A stored tag that fails validation, or a file that exists but was
 * not loaded, is quarantined and saved back untouched, and while quarantined every claim returns
 * false.
 */
package com.evbeza.common.partner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class PalPartnerLootData extends SavedData {
    private static final String KEY = "palforge_partner_deaths_v1";
    private final Set<java.util.UUID> claimed = new HashSet<>();
    private CompoundTag quarantined;

    private static PalPartnerLootData load(CompoundTag tag) {
        PalPartnerLootData data = new PalPartnerLootData();
        // The schema must be 1 and Deaths must be a list (NBT id 9).
        if (tag.m_128451_("Schema") != 1 || !tag.m_128425_("Deaths", 9)) {
            data.quarantined = tag.m_6426_();
            return data;
        }
        ListTag rows = tag.m_128437_("Deaths", 10);
        // A list of any other element type reads back empty here, so a size mismatch means foreign content.
        if (tag.m_128437_("Deaths", 10).size() != ((ListTag) tag.m_128423_("Deaths")).size()) {
            data.quarantined = tag.m_6426_();
            return data;
        }
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i);
            // A row without an id, or with a duplicate id, quarantines the whole set.
            if (!row.m_128403_("id") || !data.claimed.add(row.m_128342_("id"))) {
                data.quarantined = tag.m_6426_();
                return data;
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (quarantined != null) return quarantined.m_6426_();
        tag.m_128405_("Schema", 1);
        ListTag rows = new ListTag();
        // Sorted so that identical sets produce identical tags for the comparison in claim.
        claimed.stream().sorted().forEach(id -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("id", id);
            rows.add(row);
        });
        tag.m_128365_("Deaths", rows);
        return tag;
    }

    public static boolean claim(net.minecraft.server.MinecraftServer server, java.util.UUID death) {
        PalPartnerLootData data = server.m_129783_().m_8895_().m_164861_(
                PalPartnerLootData::load, () -> {
                    PalPartnerLootData fresh = new PalPartnerLootData();
                    if (Files.exists(server.m_129843_(LevelResource.f_78182_)
                            .resolve("data").resolve(KEY + ".dat"))) fresh.quarantined = new CompoundTag();
                    return fresh;
                }, KEY);
        // A UUID that is already present returns false without saving, which is what limits each
        // death to one payout.
        if (data.quarantined == null && data.claimed.add(death)) {
            data.m_77762_();
            CompoundTag expected = data.m_7176_(new CompoundTag());
            // Write immediately and only grant the claim once the file on disk records it.
            server.m_129783_().m_8895_().m_78151_();
            try {
                Path file = server.m_129843_(LevelResource.f_78182_)
                        .resolve("data").resolve(KEY + ".dat");
                // A null read result throws inside the try and is handled like a mismatch.
                if (expected.equals(net.minecraft.nbt.NbtIo.m_128937_(file.toFile()).m_128469_("data"))) return true;
                throw new IOException("Partner death receipt differs from disk");
            } catch (IOException | RuntimeException failure) {
                // The UUID stays in claimed, so later claims for this death also return false;
                // marking dirty again makes the next save write it.
                data.m_77762_();
                return false;
            }
        }
        return false;
    }
}
