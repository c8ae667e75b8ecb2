/*
 * Administrative operations on pals: preparing records, giving them to a trainer or spawning them,
 * editing owned pal data and experience, releasing owned or wild pals, inspecting pals and listing
 * nearby ones. Each prepared record is tracked with a copy taken at prepare time, and givePrepared
 * or spawnPrepared consume it only if it still matches, so it can be used once. Owned-pal edits
 * take a snapshot, check the owner is idle and find the live entity. They then write inside
 * TrainerData.update, rechecking generation and entity id, and afterwards refresh or drop the
 * entity. A revision counter in the record's features, mirrored as an entity tag, tells refresh
 * when the record must be reapplied.
 */
package com.evbeza.common.admin;

import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.base.PalBaseAdmin;
import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.PalCollectionService;
import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalSkills;
import com.evbeza.common.content.PalToolData;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.merchant.MerchantTradeService;
import com.evbeza.common.progression.PalProgression;
import com.evbeza.common.progression.PalTrainerAttributes;
import com.evbeza.common.progression.PalWildLevels;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public final class PalAdminService {
    /**
     * Maps each record handed out by prepare to a copy of it as prepared; consume compares against
     * that copy and removes the entry. Weak keys let the map drop records nobody holds any more.
     */
    private static final Map<TrainerData.PalRecord, TrainerData.PalRecord> PREPARED = new WeakHashMap<>();
    /**
     * Prefix of the entity tag that carries a developer marker; the text after it is the marker.
     */
    private static final String MARKER = "palforge.admin:";
    /**
     * Prefix of the entity tag naming the record revision last applied to the entity.
     */
    private static final String REVISION_TAG = "palforge.adminrev:";
    /**
     * Key in a record's features that holds its revision counter.
     */
    private static final String REVISION = "adminRevision";

    private PalAdminService() {
    }

    /**
     * Without a name, the species' name from CaptureBalance is used.
     */
    public static TrainerData.PalRecord prepare(String species, int level, String profile, RandomSource random) {
        return prepare(species, level, profile, random, null);
    }

    /**
     * Builds a fresh record at full health with the XP for the requested level, IVs and alpha from
     * the named profile, and a new random UUID. The random source is passed to the profile as
     * m_188500_.
     */
    public static TrainerData.PalRecord prepare(String species, int level, String profile, RandomSource random,
                                                String name) {
        // Validated first, so the CaptureBalance lookup below cannot miss.
        species = species(species);
        long xp = PalProgression.palXpForLevel(level);
        String validatedName = name == null ? CaptureBalance.SPECIES.get(species).name() : PalAdminRules.name(name);
        PalAdminRules.Profile ivs = PalAdminRules.profile(profile, random::m_188500_);
        TrainerData.PalRecord pal = new TrainerData.PalRecord();
        pal.species = species;
        pal.xp = xp;
        pal.name = validatedName;
        pal.hpIv = ivs.hp();
        pal.attackIv = ivs.attack();
        pal.defenseIv = ivs.defense();
        pal.alpha = ivs.alpha();
        pal.healthRatio = 1F;
        pal.id = UUID.randomUUID();
        // The caller receives the live object and the map keeps a separate copy, so any field
        // consume checks must be left as prepared.
        PREPARED.put(pal, pal.copy());
        return pal;
    }

    /**
     * A bare id gets the "palforge:" namespace, e.g. "example" becomes "palforge:example"; an id
     * containing a colon is used as given. Either way it must be a CaptureBalance species, or a
     * "species" error is thrown.
     */
    public static String species(String species) {
        String id = species.contains(":") ? species : "palforge:" + species;
        if (!CaptureBalance.SPECIES.containsKey(id)) {
            throw PalAdminRules.error("species");
        }
        return id;
    }

    /**
     * Draws a level inside the species' wild level range through PalAdminRules.naturalLevel.
     */
    public static int naturalLevel(String species, RandomSource random) {
        PalWildLevels.Range range = PalWildLevels.range(species(species));
        return PalAdminRules.naturalLevel(range.minimum(), range.maximum(), random::m_188500_);
    }

    /**
     * Checks against a snapshot. grant repeats the capacity check inside the update, because the
     * data can change in between.
     */
    public static void preflight(ServerPlayer owner, String destination, int count) {
        requireIdle(owner);
        capacity(TrainerData.get(owner.f_8924_).snapshot(owner.m_20148_()), destination, count);
    }

    /**
     * Passes total pals, party size and storage count, with both capacity limits, to
     * PalAdminRules.destination, which decides if count more pals fit in the destination.
     */
    private static void capacity(TrainerData.Trainer trainer, String destination, int count) {
        PalAdminRules.destination(trainer.pals.size(), trainer.party.size(), trainer.storageCount(), destination,
                count, TrainerData.PARTY_CAPACITY, TrainerData.STORAGE_CAPACITY);
    }

    public static UUID givePrepared(ServerPlayer owner, TrainerData.PalRecord pal, String destination) {
        return givePrepared(owner, pal, destination, false);
    }

    /**
     * Order matters: preflight, then consume, then grant inside the update. The prepared entry is
     * gone once consume returns, so a grant that throws still uses up the prepared record. Returns
     * the new pal's id.
     */
    public static UUID givePrepared(ServerPlayer owner, TrainerData.PalRecord pal, String destination,
                                    boolean registered) {
        preflight(owner, destination, 1);
        TrainerData.PalRecord fresh = consume(pal);
        return TrainerData.get(owner.f_8924_).update(owner.m_20148_(), trainer -> {
            grant(trainer, fresh, destination, registered);
            return fresh.id;
        });
    }

    /**
     * Saves a copy reset to stored: no entity, no base assignment, generation 0 and no recovery
     * time. The "party" destination also appends the id to the party. The registered flag adds one
     * to the species count and one research point; Math.addExact throws on overflow instead of
     * wrapping.
     */
    private static void grant(TrainerData.Trainer trainer, TrainerData.PalRecord pal, String destination,
                              boolean registered) {
        capacity(trainer, destination, 1);
        // A duplicate id is rejected, so an existing pal is never overwritten.
        if (trainer.pals.containsKey(pal.id)) {
            throw PalAdminRules.error("identity");
        }
        TrainerData.PalRecord saved = pal.copy();
        saved.state = TrainerData.State.STORED;
        saved.entityId = null;
        saved.assignedToBase = false;
        saved.generation = 0;
        saved.recoveryEndsAt = 0L;
        trainer.pals.put(saved.id, saved);
        if (destination.equals("party")) {
            trainer.party.add(saved.id);
        }
        if (registered) {
            trainer.counts.merge(saved.species, 1, Math::addExact);
            trainer.researchPoints = Math.addExact(trainer.researchPoints, 1L);
        }
    }

    /**
     * The record must still be in PREPARED. Its id, species, XP, IVs, alpha and name must equal
     * the copy, and its runtime fields must hold fresh values: health 1, hunger, energy and sanity
     * 100, STORED, generation 0, no entity, no skills or cooldowns. Its features, apart from the
     * developer entry, must also match. The copy is returned, not the caller's object.
     */
    private static TrainerData.PalRecord consume(TrainerData.PalRecord pal) {
        TrainerData.PalRecord initial = PREPARED.get(pal);
        if (initial == null) {
            throw PalAdminRules.error("prepared");
        }
        // The developer entry is handled apart from the other features: its value goes through
        // PalAdminRules.marker and is put onto the returned copy after the checks pass.
        String marker = pal.features.m_128441_("developer") ? PalAdminRules.marker(
                pal.features.m_128461_("developer")) : "";
        CompoundTag features = pal.features.m_6426_();
        features.m_128473_("developer");
        if (!Objects.equals(initial.id, pal.id) || !Objects.equals(initial.species, pal.species)
                || initial.xp != pal.xp || initial.hpIv != pal.hpIv || initial.attackIv != pal.attackIv
                || initial.defenseIv != pal.defenseIv || initial.alpha != pal.alpha || !initial.name.equals(pal.name)
                || pal.healthRatio != 1F || pal.hunger != 100D || pal.energy != 100D || pal.sanity != 100D
                || pal.state != TrainerData.State.STORED || pal.generation != 0 || pal.entityId != null
                || pal.assignedToBase || pal.healPending || pal.baseReserveWasParty || pal.recoveryEndsAt != 0L
                || pal.activeSkills != null || !pal.skillCooldowns.isEmpty()
                || !features.equals(initial.features)) {
            throw PalAdminRules.error("prepared");
        }
        // Removing the entry makes a prepared record single-use; a second consume of it fails with
        // "prepared".
        PREPARED.remove(pal);
        if (!marker.isEmpty()) {
            initial.features.m_128359_("developer", marker);
        }
        return initial;
    }

    /**
     * The level must be present, pass the server check, and take finite coordinates whose block
     * position and height pass the level's bound checks; otherwise a "position" error is thrown.
     */
    public static PalEntity spawnPrepared(ServerLevel level, Vec3 at, TrainerData.PalRecord pal) {
        if (level == null || !level.m_7654_().m_18695_() || !Double.isFinite(at.f_82479_)
                || !Double.isFinite(at.f_82480_) || !Double.isFinite(at.f_82481_)
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(at)) || at.f_82480_ < level.m_141937_()
                || at.f_82480_ >= level.m_151558_()) {
            throw PalAdminRules.error("position");
        }
        // Consumed only after the position checks, so a bad position leaves the prepared record
        // usable.
        TrainerData.PalRecord fresh = consume(pal);
        // The entity type comes from the species id. Any result that is not a PalEntity raises
        // "species".
        Entity created = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(fresh.species)).m_20615_(level);
        if (!(created instanceof PalEntity actor)) {
            throw PalAdminRules.error("species");
        }
        // On any runtime failure the catch calls m_146870_ on the actor and rethrows. It is the
        // same call used elsewhere here when a pal's entity is dropped.
        try {
            actor.applyRecord(fresh);
            metadata(actor, fresh);
            actor.m_21530_();
            actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
            // A false result raises "spawn", which the catch below also handles.
            if (!level.m_7967_(actor)) {
                throw PalAdminRules.error("spawn");
            }
            return actor;
        } catch (RuntimeException failure) {
            actor.m_146870_();
            throw failure;
        }
    }

    /**
     * Returns the text after the first tag with the admin prefix, e.g. "palforge.admin:abc" gives
     * "abc"; returns "" when there is none.
     */
    public static String developerMarker(PalEntity actor) {
        return actor.m_19880_().stream().filter(tag -> tag.startsWith(MARKER))
                .map(tag -> tag.substring(MARKER.length())).findFirst().orElse("");
    }

    /**
     * The marker is read from the wild entity before adoption. The callback then writes it into
     * the new record and runs grant, with its capacity, duplicate and registration handling.
     */
    public static UUID adopt(ServerPlayer owner, PalEntity actor, String destination, boolean registered) {
        preflight(owner, destination, 1);
        requireWild(actor);
        String marker = developerMarker(actor);
        return PalCaptureService.administrativeAdopt(owner, actor, (trainer, pal) -> {
            if (!marker.isEmpty()) {
                pal.features.m_128359_("developer", PalAdminRules.marker(marker));
            }
            grant(trainer, pal, destination, registered);
        });
    }

    /**
     * "party1" to "party5" pick a 1-based party slot, e.g. "party3" gives index 2; a shorter party
     * gives "missing". "active" gives the first ACTIVE pal the map yields. Anything else must be
     * an owned pal's UUID; malformed text also ends as "missing".
     */
    public static UUID resolve(ServerPlayer owner, String reference) {
        TrainerData.Trainer trainer = TrainerData.get(owner.f_8924_).snapshot(owner.m_20148_());
        if (reference.matches("party[1-5]")) {
            int index = reference.charAt(5) - '1';
            if (index >= trainer.party.size()) {
                throw PalAdminRules.error("missing");
            }
            return trainer.party.get(index);
        }
        if (reference.equals("active")) {
            return trainer.pals.values().stream()
                    .filter(pal -> pal.state == TrainerData.State.ACTIVE)
                    .map(pal -> pal.id).findFirst()
                    .orElseThrow(() -> PalAdminRules.error("missing"));
        }
        try {
            UUID id = UUID.fromString(reference);
            if (!trainer.pals.containsKey(id)) {
                throw PalAdminRules.error("missing");
            }
            return id;
        } catch (IllegalArgumentException invalid) {
            throw PalAdminRules.error("missing");
        }
    }

    /**
     * The owner must be non-null, fail the m_213877_ check, pass the server check, and be the same
     * object the player list holds for its UUID, so an outdated player object is rejected. It must
     * also not be trading with a merchant or capturing.
     */
    public static void requireIdle(ServerPlayer owner) {
        if (owner == null || owner.m_213877_() || !owner.f_8924_.m_18695_()
                || owner.f_8924_.m_6846_().m_11259_(owner.m_20148_()) != owner) {
            throw PalAdminRules.error("owner");
        }
        MerchantTradeService.requireIdle(owner);
        if (PalCaptureService.isOwnerBusy(owner.m_20148_())) {
            throw PalAdminRules.error("capture");
        }
    }

    /**
     * Fetches a record that must exist and must not be reserved by death recovery.
     */
    private static TrainerData.PalRecord required(TrainerData.Trainer trainer, UUID id) {
        TrainerData.PalRecord pal = trainer.pals.get(id);
        if (pal == null) {
            throw PalAdminRules.error("missing");
        }
        if (PalDeathRecovery.reserved(pal)) {
            throw PalAdminRules.error("recovery");
        }
        return pal;
    }

    /**
     * Finds the record's live entity across all server levels. With no entity id it returns null,
     * except that mustExist with an ACTIVE state raises "projection". An id with no entity found
     * gives null when not required, and "projection" when required. A found entity must be a
     * PalEntity matching the record and must not be mid-capture.
     */
    private static PalEntity projection(ServerPlayer owner, TrainerData.PalRecord pal, boolean mustExist) {
        if (pal.entityId == null) {
            if (mustExist && pal.state == TrainerData.State.ACTIVE) {
                throw PalAdminRules.error("projection");
            }
            return null;
        }
        Entity entity = null;
        for (ServerLevel level : owner.f_8924_.m_129785_()) {
            entity = level.m_8791_(pal.entityId);
            if (entity != null) {
                break;
            }
        }
        if (entity == null && !mustExist) {
            return null;
        }
        if (!(entity instanceof PalEntity actor) || !matches(actor, owner.m_20148_(), pal)) {
            throw PalAdminRules.error("projection");
        }
        if (PalCaptureService.isCapturing(actor)) {
            throw PalAdminRules.error("capture");
        }
        return actor;
    }

    /**
     * Owner, pal id, species, generation and entity UUID must all agree, and the entity must fail
     * the m_213877_ check. A generation mismatch rejects an entity tied to an earlier generation
     * of the record.
     */
    private static boolean matches(PalEntity actor, UUID owner, TrainerData.PalRecord pal) {
        return !actor.m_213877_() && Objects.equals(owner, actor.getOwnerUUID()) && pal.id.equals(actor.getPalId())
                && pal.species.equals(actor.getSpeciesId().toString()) && pal.generation ==
                actor.getPalGeneration() && Objects.equals(pal.entityId, actor.m_20148_());
    }

    /**
     * With a live entity and no heal pending, health is the ratio m_21223_ / m_21233_ clamped to
     * 0..1, e.g. 15 and 20 give 0.75. Otherwise the stored ratio is kept.
     */
    private static float health(PalEntity actor, TrainerData.PalRecord pal) {
        return actor == null || pal.healPending ? pal.healthRatio :
                Math.max(0F, Math.min(1F, actor.m_21223_() / actor.m_21233_()));
    }

    /**
     * The value is typed before any data is read. PalBaseAdmin.applyPending runs before the
     * snapshot and again after the update. The snapshot supplies the base edit and the entity. The
     * update rejects the edit if generation or entity id changed since then. The result is re-read
     * after the final applyPending.
     */
    public static TrainerData.PalRecord setData(ServerPlayer owner, UUID id, String field, String value) {
        requireIdle(owner);
        Object typed = PalAdminRules.editValue(field, value);
        TrainerData data = TrainerData.get(owner.f_8924_);
        PalBaseAdmin.applyPending(owner, id);
        TrainerData.PalRecord before = required(data.snapshot(owner.m_20148_()), id);
        CompoundTag baseEdit = PalBaseAdmin.prepareEdit(owner, before, field);
        PalEntity actor = projection(owner, before, false);
        TrainerData.PalRecord after = data.update(owner.m_20148_(), trainer -> {
            TrainerData.PalRecord pal = required(trainer, id);
            if (pal.generation != before.generation || !Objects.equals(pal.entityId, before.entityId)) {
                throw PalAdminRules.error("projection");
            }
            // Live health is copied in first, so editing another field does not undo damage the
            // entity took.
            pal.healthRatio = health(actor, pal);
            edit(pal, field, typed);
            if (field.equals("health")) {
                pal.healPending = false;
                // A health of zero faints the pal. The new generation and cleared entity id make
                // the code after the update drop the old entity.
                if (pal.healthRatio == 0F) {
                    pal.state = TrainerData.State.FAINTED;
                    pal.generation = Math.incrementExact(pal.generation);
                    pal.entityId = null;
                    pal.baseReserveWasParty = false;
                } else if (pal.state == TrainerData.State.FAINTED) {
                    pal.state = pal.assignedToBase ? TrainerData.State.BASE : TrainerData.State.STORED;
                    pal.recoveryEndsAt = 0L;
                }
            }
            // Bumping the revision makes refresh reapply the record to the entity.
            dirtyProjection(pal);
            PalBaseAdmin.stageEdit(pal, baseEdit);
            return pal.copy();
        });
        if (actor != null && after.entityId == null) {
            PalCombatController.clear(actor);
            actor.m_146870_();
        } else if (actor != null) {
            refresh(actor, after);
        }
        PalBaseAdmin.applyPending(owner, id);
        return data.snapshot(owner.m_20148_()).pals.get(id);
    }

    private static void edit(TrainerData.PalRecord pal, String field, Object value) {
        switch (field) {
            // Each case casts to the type editValue produced for that field. Double IVs are
            // truncated by intValue, e.g. 12.9 gives 12.
            case "iv.hp" -> pal.hpIv = ((Double) value).intValue();
            case "iv.attack" -> pal.attackIv = ((Double) value).intValue();
            case "iv.defense" -> pal.defenseIv = ((Double) value).intValue();
            case "alpha" -> pal.alpha = (Boolean) value;
            case "name" -> pal.name = (String) value;
            // Health arrives as a percentage, e.g. 50 becomes 0.5F; editEntity's heal passes "100"
            // for 1F.
            case "health" -> pal.healthRatio = (float) ((Double) value / 100D);
            case "food" -> pal.hunger = (Double) value;
            case "energy" -> pal.energy = (Double) value;
            case "sanity" -> pal.sanity = (Double) value;
            default -> throw PalAdminRules.error("field");
        }
    }

    /**
     * A revision entry that is present but fails the type check against 3 raises "projection".
     * Otherwise the counter goes up by one, e.g. 4 becomes 5, and incrementExact throws at the int
     * limit.
     */
    private static void dirtyProjection(TrainerData.PalRecord pal) {
        if (pal.features.m_128441_(REVISION) && !pal.features.m_128425_(REVISION, 3)) {
            throw PalAdminRules.error("projection");
        }
        pal.features.m_128405_(REVISION, Math.incrementExact(pal.features.m_128451_(REVISION)));
    }

    /**
     * An entity that does not match the record is left untouched. The record and custom name are
     * reapplied only when the revision is above zero and the entity lacks that revision's tag, so
     * repeated refreshes at one revision only resync the tags. An empty name sets a null custom
     * name.
     */
    public static void refresh(PalEntity actor, TrainerData.PalRecord record) {
        if (!matches(actor, actor.getOwnerUUID(), record)) {
            return;
        }
        int revision = record.features.m_128451_(REVISION);
        if (revision > 0 && !actor.m_19880_().contains(REVISION_TAG + revision)) {
            PalCombatController.clear(actor);
            actor.applyRecord(record);
            actor.m_6593_(record.name.isEmpty() ? null : Component.m_237113_(record.name));
        }
        metadata(actor, record);
    }

    /**
     * Replaces the entity's marker tags with the record's developer marker, and its revision tags
     * with one for the current revision; revision 0 leaves no revision tag. Matching tags are
     * collected into a list before removal, so the tag collection is not changed while it is being
     * streamed.
     */
    private static void metadata(PalEntity actor, TrainerData.PalRecord record) {
        String marker = record.features.m_128461_("developer");
        if (!marker.isEmpty()) {
            // Only the checks in PalAdminRules.marker matter here; its result is discarded.
            PalAdminRules.marker(marker);
            actor.m_19880_().stream().filter(tag -> tag.startsWith(MARKER) && !tag.equals(MARKER + marker))
                    .toList().forEach(actor::m_20137_);
            actor.m_20049_(MARKER + marker);
        }
        int revision = record.features.m_128451_(REVISION);
        actor.m_19880_().stream()
                .filter(tag -> tag.startsWith(REVISION_TAG) && !tag.equals(REVISION_TAG + revision))
                .toList().forEach(actor::m_20137_);
        if (revision > 0) {
            actor.m_20049_(REVISION_TAG + revision);
        }
    }

    /**
     * The reference "trainer" targets the trainer's XP; any other reference goes through resolve
     * to a pal. The new XP is computed from the snapshot, and "query" returns it without writing.
     * For a pal, the update rechecks generation and entity, syncs health, and sets the XP. It
     * drops a skill loadout that is no longer valid at the new level and bumps the revision.
     */
    public static PalAdminRules.Progress experience(ServerPlayer owner, String reference, String action, long amount,
                                                    String unit) {
        requireIdle(owner);
        TrainerData data = TrainerData.get(owner.f_8924_);
        TrainerData.Trainer before = data.snapshot(owner.m_20148_());
        boolean trainerXp = reference.equals("trainer");
        UUID id = trainerXp ? null : resolve(owner, reference);
        TrainerData.PalRecord pal = trainerXp ? null : required(before, id);
        PalEntity actor = pal == null ? null : projection(owner, pal, false);
        PalAdminRules.Progress progress = progress(trainerXp ? before.xp : pal.xp, action, amount, unit, trainerXp);
        if (action.equals("query")) {
            return progress;
        }
        TrainerData.PalRecord after = data.update(owner.m_20148_(), trainer -> {
            if (trainerXp) {
                trainer.xp = progress.xp();
                return null;
            }
            TrainerData.PalRecord current = required(trainer, id);
            if (current.generation != pal.generation || !Objects.equals(current.entityId, pal.entityId)) {
                throw PalAdminRules.error("projection");
            }
            current.healthRatio = health(actor, current);
            current.xp = progress.xp();
            if (current.activeSkills != null && !PalSkills.validateLoadout(current.species, current.level(),
                    current.activeSkills)) {
                current.activeSkills = null;
            }
            dirtyProjection(current);
            return current.copy();
        });
        if (actor != null) {
            refresh(actor, after);
        }
        // Trainer attributes depend on trainer XP, so they are invalidated after it changes.
        if (trainerXp) {
            PalTrainerAttributes.invalidate(owner.f_8924_, owner.m_20148_());
        }
        return progress;
    }

    /**
     * Picks the trainer or pal level curves and passes them, with the constant 80, to
     * PalAdminRules.experience.
     */
    public static PalAdminRules.Progress progress(long xp, String action, long amount, String unit, boolean trainer) {
        return PalAdminRules.experience(xp, action, amount, unit, 80,
                trainer ? PalProgression::trainerXpForLevel : PalProgression::palXpForLevel,
                trainer ? PalProgression::trainerLevel : PalProgression::palLevel);
    }

    /**
     * Pals assigned to a base or in BASE state are refused with "working". An ACTIVE pal must have
     * its entity found. A live entity in another level, or one that fails the m_20159_ or m_20160_
     * checks, raises "mounted". The update rechecks the snapshot before removing the pal from the
     * party and the map, and the entity is dropped afterwards. It returns true; failures throw.
     */
    public static boolean removeOwned(ServerPlayer owner, UUID id) {
        requireIdle(owner);
        TrainerData data = TrainerData.get(owner.f_8924_);
        TrainerData.PalRecord before = required(data.snapshot(owner.m_20148_()), id);
        if (before.assignedToBase || before.state == TrainerData.State.BASE) {
            throw PalAdminRules.error("working");
        }
        PalEntity actor = projection(owner, before, true);
        if (actor != null && (actor.m_9236_() != owner.m_9236_() || actor.m_20159_() || actor.m_20160_())) {
            throw PalAdminRules.error("mounted");
        }
        data.update(owner.m_20148_(), trainer -> {
            TrainerData.PalRecord current = required(trainer, id);
            if (current.generation != before.generation || !Objects.equals(current.entityId, before.entityId)
                    || !current.species.equals(before.species) || current.assignedToBase) {
                throw PalAdminRules.error("projection");
            }
            trainer.party.remove(id);
            trainer.pals.remove(id);
            return null;
        });
        if (actor != null) {
            PalCombatController.clear(actor);
            actor.m_146870_();
        }
        return true;
    }

    /**
     * Every identity value captured by the caller must still match the entity: id, species,
     * developer marker, dimension and generation. So a different wild pal is never removed in its
     * place.
     */
    public static void removeWild(PalEntity actor, UUID id, String species, String marker, int generation,
                                  String dimension) {
        requireWild(actor);
        if (!id.equals(actor.getPalId()) || !species.equals(actor.getSpeciesId().toString())
                || !marker.equals(developerMarker(actor))
                || !dimension.equals(actor.m_9236_().m_46472_().m_135782_().toString())
                || actor.getPalGeneration() != generation) {
            throw PalAdminRules.error("projection");
        }
        actor.m_146870_();
    }

    /**
     * The entity must be in a server level, pass the m_213877_ and m_6084_ checks, be untamed and
     * have a pal id. It must also not be mid-capture, and it must fail the m_20159_ and m_20160_
     * checks, or "mounted" is raised.
     */
    public static void requireWild(PalEntity actor) {
        if (!(actor.m_9236_() instanceof ServerLevel) || actor.m_213877_() || !actor.m_6084_() || actor.isTame()
                || actor.getPalId() == null) {
            throw PalAdminRules.error("wild");
        }
        if (PalCaptureService.isCapturing(actor)) {
            throw PalAdminRules.error("capture");
        }
        if (actor.m_20159_() || actor.m_20160_()) {
            throw PalAdminRules.error("mounted");
        }
    }

    /**
     * A wild pal gives a record built from the entity. A tame pal gives its owner's stored record,
     * which must match the entity, or "projection" is raised.
     */
    public static TrainerData.PalRecord inspect(PalEntity actor) {
        if (!(actor.m_9236_() instanceof ServerLevel level) || actor.m_213877_()) {
            throw PalAdminRules.error("projection");
        }
        if (!actor.isTame()) {
            return wildRecord(actor);
        }
        TrainerData.PalRecord pal = TrainerData.get(level.m_7654_()).snapshot(actor.getOwnerUUID()).pals
                .get(actor.getPalId());
        if (pal == null || !matches(actor, actor.getOwnerUUID(), pal)) {
            throw PalAdminRules.error("projection");
        }
        return pal;
    }

    /**
     * Adds the generation and developer marker to the entity's snapshot, so a wild record carries
     * the same fields consume and removeWild check.
     */
    private static TrainerData.PalRecord wildRecord(PalEntity actor) {
        TrainerData.PalRecord pal = actor.snapshotRecord();
        pal.generation = actor.getPalGeneration();
        String marker = developerMarker(actor);
        if (!marker.isEmpty()) {
            pal.features.m_128359_("developer", PalAdminRules.marker(marker));
        }
        return pal;
    }

    /**
     * Tame pals go through the owner operations, which need the owner online: heal sets health to
     * 100, release removes the pal, and any other action changes XP by UUID. inspect runs before
     * the owner check, so a mismatched record fails first. Wild pals cannot be released. Heal or
     * XP changes are applied to a record rebuilt from the entity, which is then reapplied.
     */
    public static void editEntity(PalEntity actor, String action, long amount, String unit) {
        if (actor.isTame()) {
            ServerPlayer owner = actor.m_20194_().m_6846_().m_11259_(actor.getOwnerUUID());
            TrainerData.PalRecord current = inspect(actor);
            if (owner == null) {
                throw PalAdminRules.error("owner");
            }
            if (action.equals("heal")) {
                setData(owner, current.id, "health", "100");
            } else if (action.equals("release")) {
                removeOwned(owner, current.id);
            } else {
                experience(owner, current.id.toString(), action, amount, unit);
            }
            return;
        }
        requireWild(actor);
        if (action.equals("release")) {
            throw PalAdminRules.error("owned");
        }
        TrainerData.PalRecord pal = wildRecord(actor);
        if (action.equals("heal")) {
            pal.healthRatio = 1F;
        } else {
            pal.xp = progress(pal.xp, action, amount, unit, false).xp();
        }
        PalCombatController.clear(actor);
        actor.applyRecord(pal);
        metadata(actor, pal);
    }

    public static List<PalEntity> nearby(ServerPlayer player, boolean all) {
        return nearby(player, all, actor -> true);
    }

    /**
     * Keeps entities inside the 16-block box that pass the m_6084_ and m_213877_ checks, have
     * m_20280_ at most 256 and are eligible. They are sorted by m_20280_; all keeps up to
     * MAX_TARGETS, otherwise only the first. An empty result raises "nearby".
     */
    public static List<PalEntity> nearby(ServerPlayer player, boolean all, Predicate<PalEntity> eligible) {
        List<PalEntity> actors = player.m_284548_().m_6443_(PalEntity.class,
                        player.m_20191_().m_82400_(16D), pal -> pal.m_6084_()
                                && !pal.m_213877_() && player.m_20280_(pal) <= 256D && eligible.test(pal))
                .stream().sorted(Comparator.comparingDouble(player::m_20280_)).limit(all ? PalAdminRules.MAX_TARGETS : 1L).toList();
        if (actors.isEmpty()) {
            throw PalAdminRules.error("nearby");
        }
        return actors;
    }

    public static void party(ServerPlayer owner, String action, UUID id, Integer slot) {
        requireIdle(owner);
        TrainerData data = TrainerData.get(owner.f_8924_);
        TrainerData.Trainer trainer = data.snapshot(owner.m_20148_());
        TrainerData.PalRecord pal = required(trainer, id);
        if (pal.entityId != null) {
            projection(owner, pal, true);
        }
        // A slot is allowed only with "add" and must be the next slot, e.g. a party of 2 accepts
        // only slot 3.
        if (slot != null && (!action.equals("add") || slot != trainer.party.size() + 1)) {
            throw PalAdminRules.error("slot");
        }
        switch (action) {
            case "add", "remove" -> {
                // moveParty receives the snapshot's revision; a false result raises "party".
                if (!data.moveParty(owner.m_20148_(), id, action.equals("add"), trainer.revision)) {
                    throw PalAdminRules.error("party");
                }
            }
            case "select" -> PalToolData.get(owner.f_8924_).selectRemotePal(owner.m_20148_(), trainer.party, id);
            case "summon" -> PalCollectionService.summon(owner, id);
            // Recall is limited to party members.
            case "recall" -> {
                if (!trainer.party.contains(id)) {
                    throw PalAdminRules.error("party");
                }
                PalCollectionService.recall(owner, id);
            }
            default -> throw PalAdminRules.error("action");
        }
    }

    public static void tick(MinecraftServer server) {
    }

    /**
     * Clears all prepared records, so none can be consumed afterwards, then stops the capture
     * service.
     */
    public static void stop() {
        PREPARED.clear();
        PalCaptureService.stop();
    }
}
