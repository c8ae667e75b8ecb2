/*
 * Keeps every trainer's Pal collection in the server's saved data, with one Trainer per owner,
 * each holding Pal records, party order, capture counts and idempotency receipts. Each mutation
 * goes through transact, which edits a copy, bumps the revision, validates the whole trainer and
 * only then swaps it in and saves. Summons and base placements are two-phase: a reserve call bumps
 * the Pal's generation and clears its entity id, then a confirm or rollback call must name that
 * same generation. Live entities later prove they are current by matching generation and entity
 * id. flushVerified writes the data file and reads it back to compare it with memory.
 */
package com.evbeza.common.collection;

import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.breeding.PalGrowth;
import com.evbeza.common.combat.PalCombatData;
import com.evbeza.common.combat.PalCombatMode;
import com.evbeza.common.combat.PalSkillCooldowns;
import com.evbeza.common.combat.PalSkills;
import com.evbeza.common.merchant.MerchantTradeService;
import com.evbeza.common.progression.PalProgression;
import com.evbeza.common.progression.PalTrainerAttributes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Serialized as a list of owner and trainer pairs under "trainers"; the maps use insertion order,
 * so saved output is stable between saves of the same state.
 */
public final class TrainerData extends SavedData {
    /**
     * Party size limit; the total collection limit elsewhere is 5 + 300 + 5 = 310 records.
     */
    public static final int PARTY_CAPACITY = 5;
    public static final int STORAGE_CAPACITY = 300;
    /**
     * Ten minutes, which reconcileRecovery adds to its clock for a fainted Pal in storage.
     */
    public static final long RECOVERY_DURATION_MS = 600_000L;
    /**
     * Also names the file that flushVerified reads back: data/palforge_trainers.dat in the world
     * folder.
     */
    private static final String DATA_ID = "palforge_trainers";

    /**
     * BASE goes with assignedToBase, and FAINTED may also be assigned; validate enforces which
     * combinations are allowed.
     */
    public enum State { STORED, ACTIVE, FAINTED, BASE }

    /**
     * One owned Pal, with identity, stats, needs and placement fields; generation and entityId tie
     * it to at most one live entity.
     */
    public static final class PalRecord {
        public UUID id;
        public String species;
        public long xp;
        public int hpIv;
        public int attackIv;
        public int defenseIv;
        public boolean alpha;
        public String name;
        public float healthRatio;
        /**
         * Needs default to the 100 maximum, and fromTag uses the same default when a key is
         * absent.
         */
        public double hunger = 100.0D;
        public double energy = 100.0D;
        public double sanity = 100.0D;
        public State state = State.STORED;
        /**
         * Raised on every summon, base reservation, respawn reservation and retirement, so
         * entities from older generations fail the projection checks.
         */
        public int generation;
        public UUID entityId;
        /**
         * Zero means no recovery timer; only a fainted Pal outside party and base may carry one.
         */
        public long recoveryEndsAt;
        public boolean assignedToBase;
        /**
         * Set by healAll for a base worker with a live entity; cleared by confirmHeal, faint or
         * retireBase.
         */
        public boolean healPending;
        /**
         * Records that reserveBase took the Pal out of the party, so rollbackBase can put it back;
         * validate allows it only before confirmBase sets an entity.
         */
        public boolean baseReserveWasParty;
        public CompoundTag features = new CompoundTag();
        public List<String> activeSkills;
        /**
         * A saved loadout that is not a list of strings, kept as-is so toTag can write it back
         * unchanged until equipSkills replaces it.
         */
        private Tag invalidSkills;
        /**
         * Skill id to the time it is ready again; read as 0 (ready) by skillReadyAt when absent.
         */
        public final Map<String, Long> skillCooldowns = new LinkedHashMap<>();

        public boolean hasInvalidSkills() { return invalidSkills != null; }
        public int level() { return PalProgression.palLevel(xp); }
        /**
         * Round-trips through toTag and fromTag, so the copy gets new lists and maps and passes
         * the same load checks.
         */
        public PalRecord copy() { return fromTag(toTag()); }

        /**
         * Optional fields are written only when set (entity id, non-zero timer, true flags,
         * non-empty features), which matches the defaults fromTag uses when they are absent.
         */
        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("id", id);
            tag.m_128359_("species", species);
            tag.m_128356_("xp", xp);
            tag.m_128405_("hpIv", hpIv);
            tag.m_128405_("attackIv", attackIv);
            tag.m_128405_("defenseIv", defenseIv);
            tag.m_128379_("alpha", alpha);
            tag.m_128359_("name", name);
            tag.m_128350_("healthRatio", healthRatio);
            tag.m_128347_("hunger", hunger);
            tag.m_128347_("energy", energy);
            tag.m_128347_("sanity", sanity);
            tag.m_128359_("state", state.name());
            tag.m_128405_("generation", generation);
            if (entityId != null) {
                tag.m_128362_("entityId", entityId);
            }
            if (recoveryEndsAt > 0L) {
                tag.m_128356_("recoveryEndsAt", recoveryEndsAt);
            }
            tag.m_128379_("assignedToBase", assignedToBase);
            if (healPending) {
                tag.m_128379_("healPending", true);
            }
            if (baseReserveWasParty) {
                tag.m_128379_("baseReserveWasParty", true);
            }
            if (!features.m_128456_()) {
                tag.m_128365_("features", features.m_6426_());
            }
            // An invalid loadout takes precedence, so a record loaded with one saves the same raw
            // tag again.
            if (invalidSkills != null) {
                tag.m_128365_("activeSkills", invalidSkills.m_6426_());
            } else if (activeSkills != null) {
                ListTag skills = new ListTag();
                for (String id : activeSkills) {
                    skills.add(StringTag.m_129297_(id));
                }
                tag.m_128365_("activeSkills", skills);
            }
            if (!skillCooldowns.isEmpty()) {
                CompoundTag timers = new CompoundTag();
                // Each cooldown becomes an entry in a nested compound keyed by skill id.
                skillCooldowns.forEach(timers::m_128356_);
                tag.m_128365_("skillCooldowns", timers);
            }
            return tag;
        }

        /**
         * Reads one record and rejects malformed parts: an unknown or missing state name makes
         * State.valueOf throw, and a features entry of the wrong type throws.
         */
        private static PalRecord fromTag(CompoundTag tag) {
            PalRecord pal = new PalRecord();
            pal.id = tag.m_128342_("id");
            pal.species = tag.m_128461_("species");
            pal.xp = tag.m_128454_("xp");
            pal.hpIv = tag.m_128451_("hpIv");
            pal.attackIv = tag.m_128451_("attackIv");
            pal.defenseIv = tag.m_128451_("defenseIv");
            pal.alpha = tag.m_128471_("alpha");
            pal.name = tag.m_128461_("name");
            pal.healthRatio = tag.m_128457_("healthRatio");
            // Absent needs fall back to 100, so older records without them load as full.
            pal.hunger = tag.m_128441_("hunger") ? tag.m_128459_("hunger") : 100.0D;
            pal.energy = tag.m_128441_("energy") ? tag.m_128459_("energy") : 100.0D;
            pal.sanity = tag.m_128441_("sanity") ? tag.m_128459_("sanity") : 100.0D;
            pal.state = State.valueOf(tag.m_128461_("state"));
            pal.generation = tag.m_128451_("generation");
            pal.entityId = tag.m_128403_("entityId") ? tag.m_128342_("entityId") : null;
            pal.recoveryEndsAt = tag.m_128454_("recoveryEndsAt");
            pal.assignedToBase = tag.m_128471_("assignedToBase");
            pal.healPending = tag.m_128471_("healPending");
            pal.baseReserveWasParty = tag.m_128471_("baseReserveWasParty");
            // Type 10 is the compound type, as the later casts to CompoundTag show; a missing
            // features key reads as an empty compound.
            if (tag.m_128441_("features") && !tag.m_128425_("features", 10)) {
                throw new IllegalStateException("Invalid Pal feature journal");
            }
            pal.features = tag.m_128469_("features").m_6426_();
            if (tag.m_128441_("activeSkills")) {
                Tag raw = tag.m_128423_("activeSkills");
                // A list of strings is a loadout; anything else is kept verbatim as invalid
                if (raw instanceof ListTag list && (list.isEmpty() || list.m_7264_() == 8)) {
                    List<String> ids = new ArrayList<>();
                    for (Tag value : list) {
                        ids.add(PalSkills.savedId(value.m_7916_()));
                    }
                    pal.activeSkills = List.copyOf(ids);
                } else {
                    pal.invalidSkills = raw.m_6426_();
                }
            }
            // Keeps only entries of tag type 4 with non-negative values; two saved ids that map to
            // one id under PalSkills.savedId keep the later deadline through Math::max.
            if (tag.m_128425_("skillCooldowns", 10)) {
                CompoundTag timers = tag.m_128469_("skillCooldowns");
                for (String id : timers.m_128431_()) {
                    if (timers.m_128425_(id, 4) && timers.m_128454_(id) >= 0L) {
                        pal.skillCooldowns.merge(PalSkills.savedId(id), timers.m_128454_(id), Math::max);
                    }
                }
            }
            return pal;
        }
    }

    /**
     * One player's collection; revision doubles as the optimistic-lock token that moveParty,
     * upgradeCapture and the merchant calls compare against.
     */
    public static final class Trainer {
        /**
         * Raised by one on every committed change in transact, including a trainer's first commit.
         */
        public long revision;
        public long xp;
        public long researchPoints;
        public int capturePowerRank;
        public CompoundTag features = new CompoundTag();
        /**
         * Raw combat order tag; combatMode reads it, and setCombatMode always stores a string tag.
         */
        private Tag combatOrder;
        public final List<UUID> party = new ArrayList<>();
        public final Map<UUID, PalRecord> pals = new LinkedHashMap<>();
        public final Map<String, Integer> counts = new LinkedHashMap<>();
        /**
         * Attempt and reward ids already applied, capped at the 64 most recent by addReceipt.
         */
        public final List<UUID> receipts = new ArrayList<>();
        /**
         * Merchant operation ids already applied; this class checks them for duplicates but never
         * trims them.
         */
        public final List<UUID> merchantReceipts = new ArrayList<>();

        public int level() { return PalProgression.trainerLevel(xp); }
        /**
         * No stored order gives DEFEND, a string tag goes through PalCombatMode.fromStored, and a
         * tag of any other type gives PASSIVE.
         */
        public PalCombatMode combatMode() {
            return combatOrder == null ? PalCombatMode.DEFEND
                    : combatOrder.m_7060_() == 8
                    ? PalCombatMode.fromStored(combatOrder.m_7916_())
                    : PalCombatMode.PASSIVE;
        }
        /**
         * Storage means every record that is not in the party, not assigned to a base and not
         * reserved by PalRecoveryJournal.
         */
        public int storageCount() {
            int count = 0;
            for (PalRecord pal : pals.values()) {
                if (!party.contains(pal.id) && !pal.assignedToBase && !PalRecoveryJournal.reserved(pal)) {
                    count++;
                }
            }
            return count;
        }
        /**
         * For example, with 5 in the party and 300 in storage it is false even though the total of
         * 305 is under 310.
         */
        public boolean canCapture() {
            // Total collection limit: party plus storage plus up to five base workers
            return pals.size() < PARTY_CAPACITY + STORAGE_CAPACITY + 5
                    && (party.size() < PARTY_CAPACITY || storageCount() < STORAGE_CAPACITY);
        }

        public Trainer copy() { return fromTag(toTag()); }

        /**
         * Writes version 1, which fromTag demands; party and receipts are lists of compounds that
         * each hold one id.
         */
        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("version", 1);
            tag.m_128356_("revision", revision);
            tag.m_128356_("xp", xp);
            tag.m_128356_("researchPoints", researchPoints);
            tag.m_128405_("capturePowerRank", capturePowerRank);
            if (!features.m_128456_()) {
                tag.m_128365_("features", features.m_6426_());
            }
            if (combatOrder != null) {
                tag.m_128365_("combatOrder", combatOrder.m_6426_());
            }
            ListTag partyTags = new ListTag();
            for (UUID id : party) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("id", id);
                partyTags.add(entry);
            }
            tag.m_128365_("party", partyTags);

            ListTag palTags = new ListTag();
            for (PalRecord pal : pals.values()) {
                palTags.add(pal.toTag());
            }
            tag.m_128365_("pals", palTags);

            CompoundTag countTags = new CompoundTag();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                countTags.m_128405_(entry.getKey(), entry.getValue());
            }
            tag.m_128365_("counts", countTags);

            ListTag receiptTags = new ListTag();
            for (UUID receipt : receipts) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("id", receipt);
                receiptTags.add(entry);
            }
            tag.m_128365_("receipts", receiptTags);

            ListTag tradeTags = new ListTag();
            for (UUID receipt : merchantReceipts) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("id", receipt);
                tradeTags.add(entry);
            }
            tag.m_128365_("merchantReceipts", tradeTags);
            return tag;
        }

        /**
         * A missing version reads as 0 and is rejected like any other version, and a repeated Pal
         * id throws before validate runs.
         */
        private static Trainer fromTag(CompoundTag tag) {
            if (tag.m_128451_("version") != 1) {
                throw new IllegalStateException("Unsupported trainer record version");
            }
            Trainer trainer = new Trainer();
            trainer.revision = tag.m_128454_("revision");
            trainer.xp = tag.m_128454_("xp");
            trainer.researchPoints = tag.m_128454_("researchPoints");
            trainer.capturePowerRank = tag.m_128451_("capturePowerRank");
            if (tag.m_128441_("features") && !tag.m_128425_("features", 10)) {
                throw new IllegalStateException("Invalid trainer feature journal");
            }
            trainer.features = tag.m_128469_("features").m_6426_();
            trainer.combatOrder = tag.m_128441_("combatOrder") ? tag.m_128423_("combatOrder").m_6426_() : null;
            // Type 10 selects compound entries, and each is cast to CompoundTag to read its id.
            for (Tag raw : tag.m_128437_("party", 10)) {
                trainer.party.add(((CompoundTag) raw).m_128342_("id"));
            }
            for (Tag raw : tag.m_128437_("pals", 10)) {
                PalRecord pal = PalRecord.fromTag((CompoundTag) raw);
                if (trainer.pals.putIfAbsent(pal.id, pal) != null) {
                    throw new IllegalStateException("Duplicate Pal identity");
                }
            }
            CompoundTag countTags = tag.m_128469_("counts");
            for (String key : countTags.m_128431_()) {
                trainer.counts.put(key, countTags.m_128451_(key));
            }
            for (Tag raw : tag.m_128437_("receipts", 10)) {
                trainer.receipts.add(((CompoundTag) raw).m_128342_("id"));
            }
            for (Tag raw : tag.m_128437_("merchantReceipts", 10)) {
                trainer.merchantReceipts.add(((CompoundTag) raw).m_128342_("id"));
            }
            trainer.validate();
            return trainer;
        }

        /**
         * Checks the whole trainer, and transact runs it before every commit, so an edit that
         * breaks any rule throws and leaves the stored trainer as it was.
         */
        private void validate() {
            // These four external checks run first; their return values are discarded here, so any
            // effect they have on loading or committing comes from exceptions they raise.
            PalRecoveryJournal.validate(this);
            PalCaptureReceipts.validate(this);
            PalPartyPresets.read(this);
            PalTrainerAttributes.build(this);
            // Besides non-negative counters, this rejects a party over 5, more than 64 receipts,
            // more than 310 Pals, storage over 300 or a repeated party id.
            if (revision < 0L || xp < 0L || researchPoints < 0L || capturePowerRank < 0
                    || capturePowerRank > CaptureBalance.MAX_CAPTURE_POWER_RANK
                    || party.size() > PARTY_CAPACITY
                    || receipts.size() > 64
                    || pals.size() > PARTY_CAPACITY + STORAGE_CAPACITY + 5
                    || storageCount() > STORAGE_CAPACITY
                    || new LinkedHashSet<>(party).size() != party.size()) {
                throw new IllegalStateException("Invalid trainer capacity or progression");
            }
            if (new LinkedHashSet<>(merchantReceipts).size() != merchantReceipts.size()) {
                throw new IllegalStateException("Duplicate commerce receipt");
            }
            // Every party id must name an existing record; capture, reward and the rest depend on
            // this when they look party members up without a null check.
            for (UUID id : party) {
                if (!pals.containsKey(id)) {
                    throw new IllegalStateException("Party identity missing");
                }
            }
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                if (!CaptureBalance.SPECIES.containsKey(entry.getKey()) || entry.getValue() < 0) {
                    throw new IllegalStateException("Invalid capture count");
                }
            }
            for (PalRecord pal : pals.values()) {
                PalGrowth.validate(pal);
                PalTrainerAttributes.affection(pal);
                // Beyond ranges (xp up to level 80, IVs 0 to 100, names up to 32 characters, needs
                // 0 to 100), this ties placement fields together: base Pals stay out of the party,
                // BASE needs an assignment, stored Pals have no entity, and a recovery timer
                // appears only on fainted Pals in storage.
                if (pal.id == null
                        || !CaptureBalance.SPECIES.containsKey(pal.species)
                        || pal.xp < 0L || pal.xp > PalProgression.palXpForLevel(80)
                        || pal.hpIv < 0 || pal.hpIv > 100
                        || pal.attackIv < 0 || pal.attackIv > 100
                        || pal.defenseIv < 0 || pal.defenseIv > 100
                        || pal.name == null || pal.name.length() > 32
                        || !Float.isFinite(pal.healthRatio)
                        || pal.healthRatio < 0.0F || pal.healthRatio > 1.0F
                        || !need(pal.hunger) || !need(pal.energy) || !need(pal.sanity) || pal.state == null || pal.generation < 0
                        || pal.assignedToBase && party.contains(pal.id)
                        || pal.state == State.BASE && !pal.assignedToBase
                        || pal.assignedToBase && pal.state != State.BASE && pal.state != State.FAINTED
                        || pal.healPending && (!pal.assignedToBase || pal.state != State.BASE)
                        || pal.baseReserveWasParty && (!pal.assignedToBase || pal.state != State.BASE || pal.entityId != null)
                        || pal.state == State.STORED && pal.entityId != null
                        || pal.recoveryEndsAt > 0L && (pal.state != State.FAINTED || party.contains(pal.id) || pal.assignedToBase)) {
                    throw new IllegalStateException("Invalid Pal record");
                }
            }
        }

        private static boolean need(double value) {
            return Double.isFinite(value) && value >= 0.0D && value <= 100.0D;
        }
    }

    /**
     * Owner to trainer; transact replaces an entry with a new object rather than mutating it in
     * place.
     */
    private final Map<UUID, Trainer> trainers = new LinkedHashMap<>();
    /**
     * Set by get; while it is null, saves, thread checks, flushes and commerce checks are all
     * skipped.
     */
    private MinecraftServer server;

    private TrainerData() {
    }

    /**
     * Fetches the shared instance from the server's saved-data storage, loading with load or
     * creating with the private constructor, and rebinds the server on each call.
     */
    public static TrainerData get(MinecraftServer server) {
        TrainerData data = server.m_129783_().m_8895_().m_164861_(
                TrainerData::load, TrainerData::new, DATA_ID);
        data.server = server;
        return data;
    }

    /**
     * Every trainer is fully validated while loading, so one bad record or a repeated owner id
     * fails the whole load.
     */
    public static TrainerData load(CompoundTag tag) {
        TrainerData data = new TrainerData();
        for (Tag raw : tag.m_128437_("trainers", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            UUID owner = entry.m_128342_("owner");
            if (data.trainers.putIfAbsent(owner, Trainer.fromTag(entry.m_128469_("trainer"))) != null) {
                throw new IllegalStateException("Duplicate trainer identity");
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, Trainer> entry : trainers.entrySet()) {
            CompoundTag owner = new CompoundTag();
            owner.m_128362_("owner", entry.getKey());
            owner.m_128365_("trainer", entry.getValue().toTag());
            entries.add(owner);
        }
        tag.m_128365_("trainers", entries);
        return tag;
    }

    /**
     * Returns an independent copy, or a fresh empty trainer for an unknown owner without storing
     * it.
     */
    public Trainer snapshot(UUID owner) {
        Trainer trainer = trainers.get(owner);
        return trainer == null ? new Trainer() : trainer.copy();
    }

    public PalCombatMode combatMode(UUID owner) {
        Trainer trainer = trainers.get(owner);
        return trainer == null ? PalCombatMode.DEFEND : trainer.combatMode();
    }

    /**
     * Goes through transact, so the first call for a new owner also creates that trainer's record.
     */
    public void setCombatMode(UUID owner, PalCombatMode mode) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(mode);
        transact(owner, trainer -> {
            trainer.combatOrder = StringTag.m_129297_(mode.id());
            return null;
        });
    }

    /**
     * Rejects bad input before the commerce check and returns false when PalSkills refuses the
     * loadout for the Pal's species and current level.
     */
    public boolean equipSkills(UUID owner, UUID palId, List<String> skills) {
        if (owner == null || palId == null || skills == null || skills.size() > 3
                || skills.stream().anyMatch(Objects::isNull)) {
            return false;
        }
        requireCommerceIdle(owner);
        // Copied so later changes to the caller's list cannot reach the stored record.
        List<String> requested = List.copyOf(skills);
        return transact(owner, trainer -> {
            PalRecord pal = trainer.pals.get(palId);
            if (pal == null || !PalSkills.validateLoadout(pal.species, pal.level(), requested)) {
                return false;
            }
            pal.activeSkills = requested;
            // Cleared so toTag writes the new loadout instead of the old raw tag.
            pal.invalidSkills = null;
            return true;
        });
    }

    public List<PalCombatData.Attack> equippedSkills(UUID owner, UUID palId) {
        Trainer trainer = trainers.get(owner);
        PalRecord pal = trainer == null ? null : trainer.pals.get(palId);
        return pal == null ? List.of() : PalSkills.equipped(pal);
    }

    public long skillReadyAt(UUID owner, UUID palId, String skill) {
        Trainer trainer = trainers.get(owner);
        PalRecord pal = trainer == null ? null : trainer.pals.get(palId);
        // A missing Pal reads as never ready (Long.MAX_VALUE), and a skill with no entry reads as
        // ready (0).
        return pal == null ? Long.MAX_VALUE : pal.skillCooldowns.getOrDefault(skill, 0L);
    }

    /**
     * Accepts only a deadline not before now, from the current active or base entity, for a skill
     * that is still equipped; PalSkillCooldowns.commit decides the final result.
     */
    public boolean commitSkillCooldown(UUID owner, UUID palId, int generation, UUID actor,
                                       String skill, long now, long deadline) {
        if (deadline < now
                || !isActiveProjection(owner, palId, generation, actor)
                    && !isBaseProjection(owner, palId, generation, actor)) {
            return false;
        }
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (PalSkills.equipped(pal).stream().noneMatch(a -> a.id().equals(skill))) {
                return false;
            }
            return PalSkillCooldowns.commit(pal.skillCooldowns, skill, now, deadline);
        });
    }

    public List<UUID> activePartyEntityIds(UUID owner) {
        Trainer trainer = trainers.get(owner);
        if (trainer == null) {
            return List.of();
        }
        // Entity ids come out in party order, only for party members that are summoned and
        // confirmed.
        List<UUID> entities = new ArrayList<>(PARTY_CAPACITY);
        for (UUID id : trainer.party) {
            PalRecord pal = trainer.pals.get(id);
            if (pal != null && pal.state == State.ACTIVE && !pal.assignedToBase && pal.entityId != null) {
                entities.add(pal.entityId);
            }
        }
        return List.copyOf(entities);
    }

    /**
     * Matching generation and entity id rejects stale entities: after a recall and a second summon
     * the generation goes from 3 to 4, and an entity still holding 3 fails.
     */
    public boolean isActiveProjection(UUID owner, UUID palId, int generation, UUID entityId) {
        Trainer trainer = trainers.get(owner);
        PalRecord pal = trainer == null || palId == null ? null : trainer.pals.get(palId);
        return pal != null && pal.state == State.ACTIVE && !pal.assignedToBase
                && pal.generation == generation && Objects.equals(pal.entityId, entityId);
    }

    public boolean isPartyActiveProjection(UUID owner, UUID palId, int generation, UUID entityId) {
        Trainer trainer = trainers.get(owner);
        return trainer != null && trainer.party.contains(palId)
                && isActiveProjection(owner, palId, generation, entityId);
    }

    public boolean isPartyActiveProjection(UUID owner, UUID palId, int generation,
                                           UUID entityId, String species) {
        if (!isPartyActiveProjection(owner, palId, generation, entityId)) {
            return false;
        }
        // The owner lookup cannot be null here, because the check above already found the trainer.
        PalRecord pal = trainers.get(owner).pals.get(palId);
        return pal.species.equals(species) && pal.healthRatio > 0.0F && !PalDeathRecovery.reserved(pal);
    }

    public boolean isBaseProjection(UUID owner, UUID palId, int generation, UUID entityId) {
        Trainer trainer = trainers.get(owner);
        PalRecord pal = trainer == null || palId == null ? null : trainer.pals.get(palId);
        return pal != null && pal.state == State.BASE && pal.assignedToBase
                && pal.generation == generation && Objects.equals(pal.entityId, entityId);
    }

    /**
     * The public entry for arbitrary edits, which commits through transact and then flushes with a
     * read-back check even when nothing changed.
     */
    public <T> T update(UUID owner, Function<Trainer, T> edit) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(edit);
        if (server != null && !server.m_18695_()) {
            throw new IllegalStateException("Trainer edits require the server thread");
        }
        T result = transact(owner, edit);
        if (server != null) {
            TrainerData.flushVerified(server);
        }
        return result;
    }

    // Saves the trainer data and reads the file back to confirm it matches what is in memory
    public static void flushVerified(MinecraftServer server) {
        if (!server.m_18695_()) {
            throw new IllegalStateException("Trainer flush requires server thread");
        }
        // The expected content is serialized first and compared with the file's "data" compound; a
        // matching file returns early, so repeated calls with no change do not rewrite it.
        TrainerData data = get(server);
        CompoundTag expected = data.m_7176_(new CompoundTag());
        Path file = server.m_129843_(LevelResource.f_78182_)
                .resolve("data").resolve(DATA_ID + ".dat");
        try {
            if (expected.equals(NbtIo.m_128937_(file.toFile()).m_128469_("data"))) {
                return;
            }
        } catch (IOException ignored) {
        }
        data.m_77762_();
        server.m_129783_().m_8895_().m_78151_();
        try {
            if (!expected.equals(NbtIo.m_128937_(file.toFile()).m_128469_("data"))) {
                throw new IOException("Trainer journal differs from durable state");
            }
        } catch (IOException failure) {
            data.m_77762_();
            throw new IllegalStateException("Trainer journal could not be verified; source item retained", failure);
        }
    }

    // Edits a copy; only a changed, valid trainer replaces the stored one and is saved
    private <T> T transact(UUID owner, Function<Trainer, T> edit) {
        // A missing owner starts from an empty trainer, and that first commit always goes through,
        // even when the edit returned without changing anything.
        Trainer previous = trainers.get(owner);
        Trainer next = previous == null ? new Trainer() : previous.copy();
        // The edit works on the copy, so an exception thrown inside it leaves the stored trainer
        // untouched.
        T result = edit.apply(next);
        // Serialized forms are compared before the revision bump, so an edit that leaves
        // everything equal costs no revision and no save.
        if (previous == null || !next.toTag().equals(previous.toTag())) {
            next.revision++;
            next.validate();
            trainers.put(owner, next);
            m_77762_();
            if (server != null) {
                server.m_129783_().m_8895_().m_78151_();
            }
        }
        return result;
    }

    public boolean capture(UUID owner, PalRecord incoming, UUID attempt) {
        return capture(owner, incoming, attempt, null);
    }

    /**
     * Idempotent: a known attempt id, an existing Pal id or an already receipted captured entity
     * returns false before the capacity check, so a retried capture does not throw.
     */
    public boolean capture(UUID owner, PalRecord incoming, UUID attempt, UUID capturedEntity) {
        Objects.requireNonNull(incoming);
        Objects.requireNonNull(attempt);
        boolean captured = transact(owner, trainer -> {
            if (trainer.receipts.contains(attempt) || trainer.pals.containsKey(incoming.id)) {
                return false;
            }
            if (capturedEntity != null
                    && PalCaptureReceipts.contains(trainer, capturedEntity, incoming.id)) {
                return false;
            }
            if (!trainer.canCapture()) {
                throw new IllegalStateException("evbeza.collection.error.storage_full");
            }
            // The incoming record is copied and its placement fields are reset, so a capture
            // always enters as an unsummoned, stored Pal of generation 0.
            PalRecord pal = incoming.copy();
            pal.state = State.STORED;
            pal.entityId = null;
            pal.generation = 0;
            pal.recoveryEndsAt = 0L;
            pal.assignedToBase = false;
            // The reward is shared only by the existing party members, since the new Pal is added
            // after this loop.
            int reward = PalProgression.captureXpReward(pal.level());
            for (UUID id : trainer.party) {
                PalRecord member = trainer.pals.get(id);
                member.xp = PalProgression.addPalXp(member.xp, reward);
                if (reward > 0) {
                    PalTrainerAttributes.addAffection(member, 1);
                }
            }
            trainer.pals.put(pal.id, pal);
            // The new Pal joins the party only if there is room; otherwise it counts toward
            // storage, which canCapture already allowed.
            if (trainer.party.size() < PARTY_CAPACITY) {
                trainer.party.add(pal.id);
            }
            trainer.xp = saturatingAdd(trainer.xp, reward);
            trainer.counts.merge(pal.species, 1, Integer::sum);
            trainer.researchPoints = saturatingAdd(trainer.researchPoints, CaptureBalance.RESEARCH_POINTS_PER_CAPTURE);
            if (capturedEntity != null) {
                PalCaptureReceipts.add(trainer, capturedEntity, pal.id);
            }
            addReceipt(trainer, attempt);
            return true;
        });
        // Only entity captures force a verified flush; other captures rely on the save done in
        // transact.
        if (capturedEntity != null && server != null) {
            flushVerified(server);
        }
        return captured;
    }

    /**
     * Moves a stored or fainted Pal into or out of the party; a stale expectedRevision throws, and
     * a Pal already where it was asked to go returns false.
     */
    public boolean moveParty(UUID owner, UUID palId, boolean intoParty, long expectedRevision) {
        requireCommerceIdle(owner);
        return transact(owner, trainer -> {
            if (trainer.revision != expectedRevision) {
                throw new IllegalStateException("evbeza.collection.error.collection_changed");
            }
            PalRecord pal = required(trainer, palId);
            // Summoned and base Pals must be recalled before their party slot changes.
            if (pal.assignedToBase || pal.state == State.BASE || pal.state == State.ACTIVE) {
                throw new IllegalStateException("evbeza.collection.error.recall_first");
            }
            if (intoParty) {
                if (trainer.party.contains(palId)) {
                    return false;
                }
                if (pal.state == State.FAINTED || pal.healthRatio <= 0.0F || trainer.party.size() >= PARTY_CAPACITY) {
                    throw new IllegalStateException("evbeza.collection.error.party_unavailable");
                }
                trainer.party.add(palId);
            } else {
                if (!trainer.party.contains(palId)) {
                    return false;
                }
                // A Pal leaving the party adds one to storage, so a full storage of 300 blocks the
                // move.
                if (trainer.storageCount() >= STORAGE_CAPACITY) {
                    throw new IllegalStateException("evbeza.collection.error.storage_full");
                }
                trainer.party.remove(palId);
            }
            return true;
        });
    }

    /**
     * First phase of a summon: only one Pal per trainer can be ACTIVE, and the returned copy
     * carries the new generation that confirmSummon and rollbackSummon must present.
     */
    public PalRecord reserveSummon(UUID owner, UUID palId) {
        requireCommerceIdle(owner);
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (!trainer.party.contains(palId) || pal.assignedToBase || pal.state == State.FAINTED
                    || trainer.pals.values().stream().anyMatch(p -> p.state == State.ACTIVE)) {
                throw new IllegalStateException("evbeza.collection.error.summon_unavailable");
            }
            pal.state = State.ACTIVE;
            pal.generation++;
            pal.entityId = null;
            return pal.copy();
        });
    }

    /**
     * Second phase: binds the spawned entity, and only while the reservation with this generation
     * is still unbound.
     */
    public void confirmSummon(UUID owner, UUID palId, int generation, UUID entityId) {
        transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (pal.state != State.ACTIVE || pal.generation != generation || pal.entityId != null) {
                throw new IllegalStateException("evbeza.collection.error.summon_reservation_changed");
            }
            pal.entityId = entityId;
            return null;
        });
    }

    /**
     * Returns an unbound reservation to STORED and leaves the raised generation in place; a stale
     * or already bound generation is a silent no-op.
     */
    public void rollbackSummon(UUID owner, UUID palId, int generation) {
        transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (pal.state == State.ACTIVE && pal.generation == generation && pal.entityId == null) {
                pal.state = State.STORED;
            }
            return null;
        });
    }

    /**
     * Clamps health into 0.001 to 1, so 0 becomes 0.001 and 1.5 becomes 1, and a recalled Pal
     * never looks fainted to moveParty or merchantSell.
     */
    public boolean recall(UUID owner, UUID palId, int generation, UUID entityId, float healthRatio) {
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (pal.state != State.ACTIVE || pal.generation != generation
                    || !Objects.equals(pal.entityId, entityId)) {
                return false;
            }
            pal.state = State.STORED;
            pal.entityId = null;
            pal.healthRatio = Math.max(0.001F, Math.min(1.0F, healthRatio));
            return true;
        });
    }

    /**
     * Allows at most five assigned base workers; party.remove returning true records that the Pal
     * came from the party.
     */
    public PalRecord reserveBase(UUID owner, UUID palId) {
        requireCommerceIdle(owner);
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (pal.assignedToBase || pal.state != State.STORED
                    || trainer.pals.values().stream().filter(p -> p.assignedToBase).count() >= 5L) {
                throw new IllegalStateException("evbeza.collection.error.base_unavailable");
            }
            pal.baseReserveWasParty = trainer.party.remove(palId);
            pal.assignedToBase = true;
            pal.state = State.BASE;
            pal.generation++;
            pal.entityId = null;
            return pal.copy();
        });
    }

    /**
     * Binds the worker entity and drops the party marker, since validate forbids that marker once
     * an entity is set.
     */
    public void confirmBase(UUID owner, UUID palId, int generation, UUID entityId) {
        transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (!pal.assignedToBase || pal.state != State.BASE || pal.generation != generation || pal.entityId != null) {
                throw new IllegalStateException("evbeza.collection.error.worker_reservation_changed");
            }
            pal.entityId = entityId;
            pal.baseReserveWasParty = false;
            return null;
        });
    }

    /**
     * Needs are checked before the transaction, then the worker gets a new unbound generation;
     * confirmBase accepts that state, and rollbackBaseRespawn undoes it.
     */
    public PalRecord reserveBaseRespawn(UUID owner, UUID palId, int generation, UUID entityId,
                                        double hunger, double energy, double sanity) {
        if (!Trainer.need(hunger) || !Trainer.need(energy) || !Trainer.need(sanity)) {
            throw new IllegalArgumentException("Necesidades del trabajador inválidas");
        }
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (!pal.assignedToBase || pal.state != State.BASE || pal.generation != generation
                    || !Objects.equals(pal.entityId, entityId)) {
                throw new IllegalStateException("La identidad del trabajador cambió");
            }
            pal.generation++;
            pal.entityId = null;
            pal.hunger = hunger;
            pal.energy = energy;
            pal.sanity = sanity;
            return pal.copy();
        });
    }

    /**
     * Restores the old generation and entity only when the new generation is exactly one above the
     * old and still unbound; otherwise nothing changes.
     */
    public void rollbackBaseRespawn(UUID owner, UUID palId, int newGeneration, int oldGeneration, UUID oldEntityId) {
        transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (pal.assignedToBase && pal.state == State.BASE && pal.generation == newGeneration
                    && pal.entityId == null && oldGeneration + 1 == newGeneration) {
                pal.generation = oldGeneration;
                pal.entityId = oldEntityId;
            }
            return null;
        });
    }

    /**
     * Undoes an unconfirmed base reservation and returns the Pal to the party only if it came from
     * there and a slot is still free.
     */
    public void rollbackBase(UUID owner, UUID palId, int generation) {
        transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (pal.assignedToBase && pal.state == State.BASE && pal.generation == generation
                    && pal.entityId == null) {
                pal.assignedToBase = false;
                pal.state = State.STORED;
                if (pal.baseReserveWasParty && trainer.party.size() < PARTY_CAPACITY) {
                    trainer.party.add(palId);
                }
                pal.baseReserveWasParty = false;
            }
            return null;
        });
    }

    /**
     * Only the generation is matched, not the entity id; a pending heal counts as full health, and
     * a fainted worker stays FAINTED with its health unchanged.
     */
    public PalRecord retireBase(UUID owner, UUID palId, int expectedGeneration, float healthRatio,
                                double hunger, double energy, double sanity) {
        if (!Trainer.need(hunger) || !Trainer.need(energy) || !Trainer.need(sanity)) {
            throw new IllegalArgumentException("Necesidades del trabajador inválidas");
        }
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (!pal.assignedToBase || pal.generation != expectedGeneration) {
                throw new IllegalStateException("evbeza.collection.error.worker_identity_changed");
            }
            pal.assignedToBase = false;
            pal.entityId = null;
            pal.generation++;
            pal.baseReserveWasParty = false;
            pal.hunger = hunger;
            pal.energy = energy;
            pal.sanity = sanity;
            float retirementHealth = pal.healPending ? 1.0F : healthRatio;
            pal.healPending = false;
            // Retired fainted Pals stay fainted outside the base, which is where reconcileRecovery
            // starts their timer.
            if (pal.state != State.FAINTED) {
                pal.state = State.STORED;
                pal.healthRatio = Math.max(0.001F, Math.min(1.0F, retirementHealth));
            }
            return pal.copy();
        });
    }

    /**
     * Only the current active or base entity can faint its Pal; a base worker stays assigned while
     * fainted, which validate allows.
     */
    public boolean faint(UUID owner, UUID palId, int generation, UUID entityId) {
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if ((pal.state != State.ACTIVE && pal.state != State.BASE)
                    || pal.generation != generation || !Objects.equals(pal.entityId, entityId)) {
                return false;
            }
            pal.state = State.FAINTED;
            pal.entityId = null;
            pal.healthRatio = 0.0F;
            pal.recoveryEndsAt = 0L;
            pal.healPending = false;
            return true;
        });
    }

    /**
     * Ignored while a heal is pending or when the clamped change is under 0.01; for example 0.500
     * to 0.505 is not saved, which avoids a commit on small ticks.
     */
    public boolean updateHealth(UUID owner, UUID palId, int generation, UUID entityId, float ratio) {
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if ((pal.state != State.ACTIVE && pal.state != State.BASE)
                    || pal.generation != generation || !Objects.equals(pal.entityId, entityId)) {
                return false;
            }
            if (pal.healPending) {
                return false;
            }
            float value = Math.max(0.0F, Math.min(1.0F, ratio));
            if (Math.abs(pal.healthRatio - value) < 0.01F) {
                return false;
            }
            pal.healthRatio = value;
            return true;
        });
    }

    /**
     * Counts Pals below full health plus every base worker; live base workers get healPending so
     * their entity can apply the heal and report back through confirmHeal.
     */
    public int healAll(UUID owner) {
        requireCommerceIdle(owner);
        return transact(owner, trainer -> {
            int healed = 0;
            for (PalRecord pal : trainer.pals.values()) {
                if (pal.state != State.FAINTED && !PalRecoveryJournal.reserved(pal)) {
                    if (pal.healthRatio < 1.0F || pal.state == State.BASE) {
                        healed++;
                    }
                    pal.healthRatio = 1.0F;
                    pal.healPending = pal.state == State.BASE && pal.entityId != null;
                }
            }
            return healed;
        });
    }

    public boolean confirmHeal(UUID owner, UUID palId, int generation, UUID entityId) {
        return transact(owner, trainer -> {
            PalRecord pal = required(trainer, palId);
            if (!pal.healPending || pal.state != State.BASE || pal.generation != generation
                    || !Objects.equals(pal.entityId, entityId)) {
                return false;
            }
            pal.healPending = false;
            pal.healthRatio = 1.0F;
            return true;
        });
    }

    /**
     * On the first pass it starts a timer, then restores the Pal on a later pass at or after it
     * ends; for example a timer started at 1,000 ends at 601,000, and a call at 601,000 restores
     * it.
     */
    public boolean reconcileRecovery(UUID owner, long nowMillis) {
        return transact(owner, trainer -> {
            boolean changed = false;
            for (PalRecord pal : trainer.pals.values()) {
                // Fainted Pals in the party or at a base, and those reserved by the recovery
                // journal, get no timer here.
                if (pal.state != State.FAINTED || trainer.party.contains(pal.id)
                        || pal.assignedToBase || PalRecoveryJournal.reserved(pal)) {
                    continue;
                }
                if (pal.recoveryEndsAt == 0L) {
                    pal.recoveryEndsAt = nowMillis + RECOVERY_DURATION_MS;
                    changed = true;
                } else if (nowMillis >= pal.recoveryEndsAt) {
                    pal.state = State.STORED;
                    pal.healthRatio = 1.0F;
                    pal.recoveryEndsAt = 0L;
                    PalTrainerAttributes.addAffection(pal, 2);
                    changed = true;
                }
            }
            return changed;
        });
    }

    /**
     * Idempotent by receipt id; the XP goes to every party member and to the trainer, and
     * affection rises only for a positive amount.
     */
    public boolean reward(UUID owner, UUID receipt, int xp) {
        if (xp < 0) {
            throw new IllegalArgumentException("negative reward");
        }
        return transact(owner, trainer -> {
            if (trainer.receipts.contains(receipt)) {
                return false;
            }
            for (UUID id : trainer.party) {
                PalRecord pal = trainer.pals.get(id);
                pal.xp = PalProgression.addPalXp(pal.xp, xp);
                if (xp > 0) {
                    PalTrainerAttributes.addAffection(pal, 1);
                }
            }
            trainer.xp = saturatingAdd(trainer.xp, xp);
            addReceipt(trainer, receipt);
            return true;
        });
    }

    public boolean upgradeCapture(UUID owner, long expectedRevision) {
        return transact(owner, trainer -> {
            if (trainer.revision != expectedRevision) {
                throw new IllegalStateException("evbeza.collection.error.capture_rank_changed");
            }
            // A null cost ends further upgrades, so the call returns false with nothing changed.
            Integer cost = CaptureBalance.captureRankCost(trainer.capturePowerRank);
            if (cost == null || trainer.researchPoints < cost) {
                return false;
            }
            trainer.researchPoints -= cost;
            trainer.capturePowerRank++;
            return true;
        });
    }

    public boolean hasMerchantReceipt(UUID owner, UUID operationId) {
        return snapshot(owner).merchantReceipts.contains(operationId);
    }

    /**
     * A repeated operation id returns false before the revision check, so a retried purchase does
     * not throw; a bought Pal always goes to storage and adds no capture count or research points.
     */
    public boolean merchantBuy(UUID owner, PalRecord incoming, UUID operationId, long expectedRevision) {
        Objects.requireNonNull(incoming);
        Objects.requireNonNull(operationId);
        return transact(owner, trainer -> {
            if (trainer.merchantReceipts.contains(operationId)) {
                return false;
            }
            if (trainer.revision != expectedRevision) {
                throw new IllegalStateException("evbeza.collection.error.collection_changed");
            }
            if (trainer.storageCount() >= STORAGE_CAPACITY || trainer.pals.containsKey(incoming.id)
                    || trainer.pals.size() >= PARTY_CAPACITY + STORAGE_CAPACITY + 5) {
                throw new IllegalStateException("evbeza.collection.error.merchant_buy_unavailable");
            }
            PalRecord pal = incoming.copy();
            pal.state = State.STORED;
            pal.entityId = null;
            pal.generation = 0;
            pal.recoveryEndsAt = 0L;
            pal.assignedToBase = false;
            trainer.pals.put(pal.id, pal);
            trainer.merchantReceipts.add(operationId);
            return true;
        });
    }

    /**
     * A Pal can be sold only from storage, unsummoned, with no recovery timer and above zero
     * health.
     */
    public boolean merchantSell(UUID owner, UUID palId, UUID operationId, long expectedRevision) {
        Objects.requireNonNull(operationId);
        return transact(owner, trainer -> {
            if (trainer.merchantReceipts.contains(operationId)) {
                return false;
            }
            if (trainer.revision != expectedRevision) {
                throw new IllegalStateException("evbeza.collection.error.collection_changed");
            }
            PalRecord pal = required(trainer, palId);
            if (trainer.party.contains(palId) || pal.assignedToBase || pal.state != State.STORED
                    || pal.entityId != null || pal.recoveryEndsAt != 0L || pal.healthRatio <= 0.0F) {
                throw new IllegalStateException("evbeza.collection.error.merchant_sale_unavailable");
            }
            trainer.pals.remove(palId);
            trainer.merchantReceipts.add(operationId);
            return true;
        });
    }

    /**
     * Skipped while no server is bound, so edits without a server bypass this merchant check.
     */
    private void requireCommerceIdle(UUID owner) {
        if (server != null) {
            MerchantTradeService.requireIdle(server, owner);
        }
    }

    /**
     * Lookup used by every Pal-specific edit; a Pal reserved by PalRecoveryJournal throws just
     * like a missing one.
     */
    private static PalRecord required(Trainer trainer, UUID id) {
        PalRecord pal = trainer.pals.get(id);
        if (pal == null) {
            throw new IllegalStateException("evbeza.collection.error.not_found");
        }
        if (PalRecoveryJournal.reserved(pal)) {
            throw new IllegalStateException("evbeza.recovery.reserved");
        }
        return pal;
    }

    /**
     * Keeps at most 64 receipts by dropping the oldest, so an id older than the last 64 is no
     * longer recognized as applied.
     */
    private static void addReceipt(Trainer trainer, UUID receipt) {
        if (trainer.receipts.size() == 64) {
            trainer.receipts.remove(0);
        }
        trainer.receipts.add(receipt);
    }

    /**
     * Caps at Long.MAX_VALUE; for example a = MAX - 5 and b = 10 gives 5 < 10, so the result is
     * MAX rather than a wrapped negative.
     */
    private static long saturatingAdd(long a, long b) {
        return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }
}
