/*
 * Keeps missile cooldown deadlines per owner and pal as world saved data. get fetches the shared
 * instance and attaches the server, which reserve needs for its save-and-verify step, so instances
 * must come from get. load checks the whole tag, and any bad row keeps a copy of the raw tag in
 * invalidSource. After that, remaining reports Long.MAX_VALUE and m_7176_ writes the copy back
 * unchanged. reserve prunes expired deadlines, enforces size caps, records the new deadline,
 * forces a save and reads the file back before granting.
 */
package com.evbeza.common.combat;

import com.evbeza.common.player.PalJetragonMountRules;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class JetragonMissileCooldownData extends SavedData {
    /**
     * Key equality uses both UUIDs, so one pal under two owners gives two separate entries.
     */
    private record Identity(UUID owner, UUID pal) {}
    private static final String ID = "palforge_aerial_missile_cooldowns";
    private final Map<Identity, Long> deadlines = new HashMap<>();
    private CompoundTag invalidSource;
    private MinecraftServer server;
    private JetragonMissileCooldownData() {}

    public static JetragonMissileCooldownData get(MinecraftServer server) {
        JetragonMissileCooldownData data = server.m_129783_().m_8895_().m_164861_(JetragonMissileCooldownData::load, JetragonMissileCooldownData::new, ID);
        data.server = server;
        return data;
    }

    private static JetragonMissileCooldownData load(CompoundTag tag) {
        JetragonMissileCooldownData data = new JetragonMissileCooldownData();
        // Requires Schema 1 and a Deadlines entry with NBT tag id 9 (list). Any failure marks the
        // whole instance invalid instead of loading a partial map.
        if (tag.m_128451_("Schema") != 1 || !tag.m_128425_("Deadlines", 9)) { data.invalidSource = tag.m_6426_(); return data; }
        ListTag rows = tag.m_128437_("Deadlines", 10);
        // More than 16384 rows is rejected outright, matching the total cap in reserve.
        if (rows.size() > 16384) { data.invalidSource = tag.m_6426_(); return data; }
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i);
            // Each row needs Owner and Pal UUIDs and a non-negative Until of tag id 4 (long).
            if (!row.m_128403_("Owner") || !row.m_128403_("Pal") || !row.m_128425_("Until", 4) || row.m_128454_("Until") < 0L) { data.invalidSource = tag.m_6426_(); return data; }
            Identity key = new Identity(row.m_128342_("Owner"), row.m_128342_("Pal"));
            // A repeated owner/pal pair invalidates the whole tag rather than keeping the first
            // value.
            if (data.deadlines.putIfAbsent(key, row.m_128454_("Until")) != null) { data.invalidSource = tag.m_6426_(); return data; }
        }
        return data;
    }

    /**
     * A pair with no entry reads a deadline of 0, so it has 0 remaining. For example, with
     * deadline 5000, now 3000 gives 2000 and now 6000 gives 0. An invalid load or a negative now
     * gives Long.MAX_VALUE, which blocks every reservation.
     */
    public long remaining(UUID owner, UUID pal, long now) { return invalidSource != null || now < 0L ? Long.MAX_VALUE : Math.max(0L, deadlines.getOrDefault(new Identity(owner, pal), 0L) - now); }

    public boolean reserve(UUID owner, UUID pal, long now) {
        // Rejects null ids and any active cooldown, which covers invalid data and a negative now.
        // It also rejects a now so large that adding COOLDOWN_MS would overflow.
        if (owner == null || pal == null || remaining(owner, pal, now) > 0L || now > Long.MAX_VALUE - PalJetragonMountRules.COOLDOWN_MS) return false;
        // Pruning happens before the cap checks, so expired deadlines don't count. A deadline
        // equal to now counts as expired, as it does in remaining.
        deadlines.entrySet().removeIf(entry -> entry.getValue() <= now);
        // Caps are 16384 entries in total and 128 per owner, counted after pruning.
        if (deadlines.size() >= 16384 || deadlines.keySet().stream().filter(key -> key.owner.equals(owner)).count() >= 128L) return false;
        long until = now + PalJetragonMountRules.COOLDOWN_MS;
        deadlines.put(new Identity(owner, pal), until);
        this.m_77762_();
        // Save immediately and only grant the reservation once it is confirmed on disk.
        server.m_129783_().m_8895_().m_78151_();
        try {
            // Reads data/<ID>.dat under the server's m_129843_ folder and takes its "data"
            // compound.
            CompoundTag disk = NbtIo.m_128937_(server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(ID + ".dat").toFile()).m_128469_("data");
            ListTag rows = disk.m_128437_("Deadlines", 10);
            for (int i = 0; i < rows.size(); i++) {
                CompoundTag row = rows.m_128728_(i);
                // Grants only when the file has Schema 1 and a row with this exact owner, pal and
                // until.
                if (row.m_128403_("Owner") && owner.equals(row.m_128342_("Owner")) && row.m_128403_("Pal") && pal.equals(row.m_128342_("Pal")) && row.m_128454_("Until") == until && disk.m_128451_("Schema") == 1) return true;
            }
        } catch (IOException | RuntimeException failure) { m_77762_(); return false; }
        m_77762_();
        return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Returns a fresh copy of the rejected tag instead of filling the given one, so unreadable
        // data is written back unchanged.
        if (invalidSource != null) return invalidSource.m_6426_();
        tag.m_128405_("Schema", 1);
        ListTag rows = new ListTag();
        // Sorting by the "owner/pal" string gives a stable row order whatever the HashMap order.
        deadlines.entrySet().stream().sorted(Comparator.comparing(entry -> entry.getKey().owner + "/" + entry.getKey().pal)).forEach(entry -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Owner", entry.getKey().owner); row.m_128362_("Pal", entry.getKey().pal); row.m_128356_("Until", entry.getValue()); rows.add(row);
        });
        tag.m_128365_("Deadlines", rows);
        return tag;
    }
}
