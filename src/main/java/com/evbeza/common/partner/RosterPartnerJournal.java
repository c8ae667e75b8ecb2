/*
 * Keeps saved data on partner unlocks per owner and on cooldowns per owner-and-pal pair, stored in
 * the data storage of server.m_129783_(). get() attaches the server, which commit() needs. unlock
 * and commitCooldown change memory, force a save, and then check that the file on disk matches
 * what was expected. A journal whose existing file did not load becomes invalid: reads deny,
 * writes are refused, and saving writes back the stored raw tag.
 */
package com.evbeza.common.partner;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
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

public final class RosterPartnerJournal extends SavedData {
    /**
     * ID is also the file name, as ID + ".dat" under the "data" folder; get() and commit() both
     * build that path.
     */
    private static final String ID = "palforge_roster_partners";

    private record Key(UUID owner, UUID pal) {
    }

    private record Cooldown(String species, long until) {
    }

    /**
     * Capped at 4,096 owners, checked both on load and in unlock.
     */
    private final Set<UUID> unlocks = new HashSet<>();
    /**
     * Capped at 16,384 rows, checked on load and for new keys in commitCooldown.
     */
    private final Map<Key, Cooldown> cooldowns = new HashMap<>();
    /**
     * When this is not null, the journal is invalid and this tag is what gets saved in place of
     * live state.
     */
    private CompoundTag invalid;
    private MinecraftServer server;

    public static RosterPartnerJournal get(MinecraftServer server) {
        var data = server.m_129783_().m_8895_().m_164861_(RosterPartnerJournal::load,
                () -> {
                    var fresh = new RosterPartnerJournal();
                    // A file that exists but did not load must not be overwritten by an empty journal.
                    if (Files.exists(server.m_129843_(LevelResource.f_78182_)
                            .resolve("data").resolve(ID + ".dat"))) fresh.invalid = new CompoundTag();
                    return fresh;
                }, ID);
        data.server = server;
        return data;
    }

    /**
     * Any rule break rejects the whole tag. This covers a schema other than 1, missing lists, a
     * non-compound element type (10), lists over the caps, a missing or duplicate owner, an
     * unknown species, an Until that is not a long or is negative, and a duplicate key.
     */
    private static RosterPartnerJournal load(CompoundTag tag) {
        var data = new RosterPartnerJournal();
        try {
            if (tag.m_128451_("Schema") != 1
                    || !(tag.m_128423_("Unlocks") instanceof ListTag unlocks)
                    || !(tag.m_128423_("Cooldowns") instanceof ListTag rows)
                    || (!unlocks.isEmpty() && unlocks.m_7264_() != 10)
                    || (!rows.isEmpty() && rows.m_7264_() != 10)
                    || unlocks.size() > 4_096 || rows.size() > 16_384) {
                throw new IllegalArgumentException("Partner journal schema");
            }
            for (int i = 0; i < unlocks.size(); i++) {
                var row = unlocks.m_128728_(i);
                if (!row.m_128403_("Owner") || !data.unlocks.add(row.m_128342_("Owner"))) {
                    throw new IllegalArgumentException("Partner unlock identity");
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                var row = rows.m_128728_(i);
                String species = row.m_128461_("Species");
                if (!row.m_128403_("Owner") || !row.m_128403_("Pal") || RosterPartnerData.rule(species) == null
                        || !row.m_128425_("Until", 4) || row.m_128454_("Until") < 0L
                        || data.cooldowns.putIfAbsent(new Key(row.m_128342_("Owner"), row.m_128342_("Pal")),
                        new Cooldown(species, row.m_128454_("Until"))) != null) {
                    throw new IllegalArgumentException("Partner cooldown identity");
                }
            }
        } catch (RuntimeException error) {
            // The tag is kept as a copy, and the partly filled collections are left unused because
            // invalid blocks every read.
            data.invalid = tag.m_6426_();
        }
        return data;
    }

    public boolean unlocked(UUID owner) {
        return invalid == null && unlocks.contains(owner);
    }

    /**
     * Returns false for an invalid journal, a null or duplicate owner, or a full set. If commit
     * fails, the owner is removed and the data is marked dirty again so a later save writes the
     * restored state.
     */
    public boolean unlock(UUID owner) {
        if (invalid != null || owner == null || unlocks.contains(owner) || unlocks.size() >= 4_096) return false;
        unlocks.add(owner);
        if (commit()) return true;
        unlocks.remove(owner);
        m_77762_();
        return false;
    }

    /**
     * Returns 0 when no row exists, meaning ready now. A row kept under a different species
     * returns Long.MAX_VALUE, so that pal key can never switch species through commitCooldown.
     */
    public long readyAt(UUID owner, UUID pal, String species) {
        if (invalid != null) return Long.MAX_VALUE;
        var saved = cooldowns.get(new Key(owner, pal));
        return saved == null ? 0L : saved.species.equals(species) ? saved.until : Long.MAX_VALUE;
    }

    public boolean commitCooldown(UUID owner, UUID pal, String species, long now) {
        var rule = RosterPartnerData.rule(species);
        // The overflow guard ensures now + cooldownMs fits in a long, and the size cap only blocks
        // new keys, so existing keys can be rewritten. Example: now 1000 with cooldownMs 30000
        // stores 31000.
        if (rule == null || now < 0L || now > Long.MAX_VALUE - rule.cooldownMs()
                || readyAt(owner, pal, species) > now
                || cooldowns.size() >= 16_384 && !cooldowns.containsKey(new Key(owner, pal))) return false;
        cooldowns.put(new Key(owner, pal), new Cooldown(species, now + rule.cooldownMs()));
        // Unlike unlock, a failed commit here leaves the new cooldown in memory.
        return commit();
    }

    private boolean commit() {
        if (invalid != null || server == null) return false;
        // Save right away and confirm that the file on disk holds exactly this state.
        var expected = m_7176_(new CompoundTag());
        m_77762_();
        try {
            server.m_129783_().m_8895_().m_78151_();
            var disk = NbtIo.m_128937_(server.m_129843_(LevelResource.f_78182_)
                    .resolve("data").resolve(ID + ".dat").toFile());
            // The file's "data" compound must equal the tag serialized before the save.
            return disk != null && disk.m_128469_("data").equals(expected);
        } catch (IOException | RuntimeException failure) {
            // Marking dirty again lets a later save try to write this state once more.
            m_77762_();
            return false;
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (invalid != null) return invalid.m_6426_();
        tag.m_128405_("Schema", 1);
        var owners = new ListTag();
        var rows = new ListTag();
        // Sorting gives a fixed list order: owners are sorted by UUID, and cooldowns by the string
        // "owner/pal". This way the save and commit's comparison see the same list order.
        unlocks.stream().sorted().forEach(owner -> {
            var row = new CompoundTag();
            row.m_128362_("Owner", owner);
            owners.add(row);
        });
        cooldowns.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().owner + "/" + entry.getKey().pal))
                .forEach(entry -> {
                    var row = new CompoundTag();
                    row.m_128362_("Owner", entry.getKey().owner);
                    row.m_128362_("Pal", entry.getKey().pal);
                    row.m_128359_("Species", entry.getValue().species);
                    row.m_128356_("Until", entry.getValue().until);
                    rows.add(row);
                });
        tag.m_128365_("Unlocks", owners);
        tag.m_128365_("Cooldowns", rows);
        return tag;
    }
}
