/*
 * Persists two kinds of per-player state for pal-mounted weapons in the world's saved data: which
 * species each owner has unlocked, and each owner-and-pal pair's remaining shots, cooldown end,
 * last fire time and shot counter. get attaches the server, and that reference is required before
 * unlock or spend can commit. load validates every stored row against PalWeaponMountRules and the
 * cross-row limits; any failure freezes the instance so reads report nothing and writes are
 * refused. Each successful mutation is committed by forcing a save and reading the file back.
 */
package com.evbeza.common.combat;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.player.PalWeaponMountRules;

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

public final class PartnerWeaponData extends SavedData {
    private static final String ID = "palforge_partner_equipment";
    /**
     * Key for a charge: the same pal UUID under two owners is tracked separately.
     */
    private record Identity(UUID owner, UUID pal) {}
    /**
     * until is the millisecond time the budget refills and is nonzero only once remaining reaches
     * 0; last is the time of the previous shot; shot cycles through 0 to 13.
     */
    public record Charge(String species, int remaining, long until, long last, int shot) {}
    private final Map<UUID, Set<String>> unlocks = new HashMap<>();
    private final Map<Identity, Charge> charges = new HashMap<>();
    /**
     * Non-null means the stored journal was rejected; every public method checks it, and m_7176_
     * then writes this tag instead of the maps.
     */
    private CompoundTag invalidSource;
    private MinecraftServer server;
    private PartnerWeaponData() {}

    public static PartnerWeaponData get(MinecraftServer server) {
        PartnerWeaponData data = server.m_129783_().m_8895_().m_164861_(
                PartnerWeaponData::load, () -> {
                    // The factory runs when no data could be loaded, so a file already on disk
                    // here leaves the new instance in the rejected state instead of starting
                    // empty.
                    PartnerWeaponData fresh = new PartnerWeaponData();
                    // a journal file that could not be loaded must not be overwritten
                    if (Files.exists(server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(ID + ".dat")))
                        fresh.invalidSource = new CompoundTag(); return fresh;
                }, ID);
        // server is not saved and is reattached on every lookup; spend and commit fail until this
        // has run once.
        data.server = server; return data;
    }

    private static PartnerWeaponData load(CompoundTag source) {
        PartnerWeaponData data = new PartnerWeaponData();
        // Any RuntimeException, including a cast or validation failure, keeps a copy of the raw
        // tag, and the partly filled maps are then ignored.
        try {
            // Tag type 9 is a list and 10 a compound; empty lists are accepted whatever their
            // element type.
            if (source.m_128451_("Schema") != 1 || !source.m_128425_("Unlocks", 9) || !source.m_128425_("Charges", 9))
                throw new IllegalStateException("Partner journal schema");
            ListTag unlockRows = (ListTag) source.m_128423_("Unlocks"), chargeRows = (ListTag) source.m_128423_("Charges");
            if ((unlockRows.size() > 0 && unlockRows.m_7264_() != 10)
                    || (chargeRows.size() > 0 && chargeRows.m_7264_() != 10))
                throw new IllegalStateException("Partner journal list type");
            if (unlockRows.size() > 16384 || chargeRows.size() > 16384)
                throw new IllegalStateException("Partner journal capacity");
            for (int i = 0; i < unlockRows.size(); i++) {
                CompoundTag row = unlockRows.m_128728_(i); String species = row.m_128461_("Species");
                PalWeaponMountRules.Rule rule = PalWeaponMountRules.get(species);
                // Species must match the rule's own species string exactly, and the set's add
                // returning false turns a duplicate owner-and-species row into a rejection.
                if (!row.m_128403_("Owner") || !row.m_128425_("Species", 8) || rule == null
                        || !rule.species().equals(species) || !data.unlocks.computeIfAbsent(
                                row.m_128342_("Owner"), ignored -> new HashSet<>()).add(species))
                    throw new IllegalStateException("Partner unlock row");
            }
            if (data.unlocks.size() > 4096) throw new IllegalStateException("Partner owner capacity");
            Map<UUID, Integer> ownerCharges = new HashMap<>();
            for (int i = 0; i < chargeRows.size(); i++) {
                CompoundTag row = chargeRows.m_128728_(i);
                PalWeaponMountRules.Rule rule = PalWeaponMountRules.get(row.m_128461_("Species"));
                int remaining = row.m_128451_("Remaining"), shot = row.m_128451_("Shot"); long until = row.m_128454_("Until"), last = row.m_128454_("Last");
                // With remaining 0 the row must be cooling down exactly one cooldown after its
                // last shot, e.g. last 1000 and cooldownMs 5000 require until 6000; with shots
                // left, until must be 0.
                if (rule == null || !rule.species().equals(row.m_128461_("Species")) || !row.m_128425_("Species", 8)
                        || !row.m_128403_("Owner") || !row.m_128403_("Pal") || !row.m_128425_("Remaining", 3)
                        || !row.m_128425_("Shot", 3) || !row.m_128425_("Until", 4) || !row.m_128425_("Last", 4)
                        || remaining < 0 || remaining > rule.budget() || shot < 0 || shot >= 14
                        || until < 0L || last <= 0L || (remaining > 0 && until != 0L) || (remaining == 0 && (until < last
                        || until - last != rule.cooldownMs())))
                    throw new IllegalStateException("Partner charge row");
                Identity key = new Identity(row.m_128342_("Owner"), row.m_128342_("Pal"));
                // Each owner may hold at most 512 charge rows, and only for species that owner has
                // unlocked, so unlock rows are read first.
                if (ownerCharges.merge(key.owner, 1, Integer::sum) > 512
                        || !data.unlocks.getOrDefault(key.owner, Set.of()).contains(rule.species()))
                    throw new IllegalStateException("Partner charge owner");
                if (data.charges.putIfAbsent(key, new Charge(rule.species(), remaining, until, last, shot)) != null)
                    throw new IllegalStateException("Duplicate partner charge");
            }
        } catch (RuntimeException failed) { data.invalidSource = source.m_6426_(); }
        return data;
    }

    public boolean unlocked(UUID owner, String species) {
        return invalidSource == null && unlocks.getOrDefault(owner, Set.of()).contains(species);
    }

    /**
     * New owners are refused once 4096 owners exist; an owner already present may still add
     * species.
     */
    public boolean unlock(UUID owner, String species) {
        if (owner == null || invalidSource != null || PalWeaponMountRules.get(species) == null
                || unlocked(owner, species) || unlocks.size() >= 4096 && !unlocks.containsKey(owner)) return false;
        Set<String> owned = unlocks.computeIfAbsent(owner, ignored -> new HashSet<>()); owned.add(species);
        // If the write cannot be confirmed, the species is taken back out and the data marked
        // dirty again so the next save writes the restored state.
        if (commit()) return true; owned.remove(species); m_77762_(); return false;
    }

    /**
     * Builds the charge view without storing it: a pal never fired, or one whose cooldown has
     * ended, gets a full budget with until and last at 0. For example, remaining 0 and until 6000
     * at now 6000 yields a fresh budget, while the shot counter carries over.
     */
    public Charge charge(UUID owner, UUID pal, String species, long now) {
        PalWeaponMountRules.Rule rule = PalWeaponMountRules.get(species);
        if (owner == null || pal == null || rule == null || invalidSource != null || now < 0L) return null;
        Charge saved = charges.get(new Identity(owner, pal));
        // A pal recorded under a different species yields null, so it cannot fire as another
        // species.
        if (saved != null && !saved.species.equals(species)) return null;
        if (saved == null || saved.remaining == 0 && saved.until <= now)
            return new Charge(species, rule.budget(), 0L, 0L, saved == null ? 0 : saved.shot);
        return saved;
    }

    public boolean spend(UUID owner, UUID pal, String species, long now) {
        if (server == null || owner == null || pal == null || invalidSource != null) return false;
        // The pal must currently belong to the owner in TrainerData; charges for pals the owner no
        // longer has are discarded before the new shot is checked.
        Set<UUID> owned = TrainerData.get(server).snapshot(owner).pals.keySet();
        if (!owned.contains(pal)) return false; charges.keySet().removeIf(identity ->
                identity.owner.equals(owner) && !owned.contains(identity.pal));
        Charge before = charge(owner, pal, species, now); PalWeaponMountRules.Rule rule = PalWeaponMountRules.get(species);
        Identity key = new Identity(owner, pal);
        // Refuses when the clock is behind the last shot, when a shot comes sooner than intervalMs
        // after the previous one (skipped for a fresh budget, whose last is 0), when now plus
        // cooldown would overflow, and when a new key would exceed 16384 charges overall or 512
        // for this owner.
        if (before == null || before.remaining < 1 || !unlocked(owner, species) || before.last > now || before.last > 0L
                && now - before.last < rule.intervalMs() || now > Long.MAX_VALUE - rule.cooldownMs()
                || charges.size() >= 16384 && !charges.containsKey(key)
                || !charges.containsKey(key) && charges.keySet().stream().filter(
                        identity -> identity.owner.equals(owner)).count() >= 512L) return false;
        // Spending the last shot starts the cooldown: remaining 1 at now 10000 with cooldown 5000
        // stores remaining 0, until 15000 and last 10000, which is exactly what load requires.
        charges.put(key, new Charge(species, before.remaining - 1,
                before.remaining == 1 ? now + rule.cooldownMs() : 0L, now,
                (before.shot + 1) % 14));
        return commit();
    }

    // saves immediately and confirms the file on disk holds exactly the expected state
    private boolean commit() {
        if (server == null || invalidSource != null) return false;
        // Snapshots the expected tag before saving so the read-back can be compared with it.
        CompoundTag expected = m_7176_(new CompoundTag()); m_77762_();
        try {
            // Forces the data storage to write its dirty entries now instead of at the next
            // autosave.
            server.m_129783_().m_8895_().m_78151_();
            CompoundTag disk = NbtIo.m_128937_(server.m_129843_(LevelResource.f_78182_).resolve("data")
                    .resolve(ID + ".dat").toFile());
            // SavedData stores its payload under the "data" key; only an exact match with the
            // snapshot counts as success.
            if (disk != null && disk.m_128469_("data").equals(expected)) return true;
        } catch (IOException | RuntimeException ignored) {}
        // Marks dirty again so a failed or mismatched write is retried on a later save.
        m_77762_(); return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // A rejected journal is written back as its stored tag, so the maps never replace it on
        // disk.
        if (invalidSource != null) return invalidSource.m_6426_(); tag.m_128405_("Schema", 1);
        ListTag unlockRows = new ListTag(), chargeRows = new ListTag();
        // Rows are sorted by owner, then species, and charges by "owner/pal", so that the saved
        // lists match the snapshot in commit row for row.
        unlocks.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
                entry.getValue().stream().sorted().forEach(species -> {
                    CompoundTag row = new CompoundTag(); row.m_128362_("Owner", entry.getKey());
                    row.m_128359_("Species", species); unlockRows.add(row);
                }));
        charges.entrySet().stream().sorted(Comparator.comparing(entry ->
                entry.getKey().owner + "/" + entry.getKey().pal)).forEach(entry -> {
            CompoundTag row = new CompoundTag(); Charge charge = entry.getValue();
            row.m_128362_("Owner", entry.getKey().owner); row.m_128362_("Pal", entry.getKey().pal);
            row.m_128359_("Species", charge.species); row.m_128405_("Remaining", charge.remaining);
            row.m_128356_("Until", charge.until); row.m_128356_("Last", charge.last);
            row.m_128405_("Shot", charge.shot); chargeRows.add(row);
        });
        tag.m_128365_("Unlocks", unlockRows); tag.m_128365_("Charges", chargeRows); return tag;
    }
}
