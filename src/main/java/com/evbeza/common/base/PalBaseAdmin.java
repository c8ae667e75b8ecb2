/*
 * Runs a two-step admin edit of one base worker's stats and keeps the pal record in TrainerData
 * and the worker in PalBaseSavedData in step. prepareEdit checks that the worker still matches the
 * record before the change, flags it pending and returns a partial marker. stageEdit completes
 * that marker from the changed record and stores it in the record's features. applyPending copies
 * the staged value onto the worker, flushes base data and then removes the marker, and
 * reconcilePending retries this for every worker of a base. validateArea and testCapacity are
 * separate operator-only checks on bases.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class PalBaseAdmin {
    /**
     * Key under which a staged marker compound sits in a pal record's features; its presence
     * blocks a second edit and is what applyPending and reconcilePending look for.
     */
    public static final String PENDING_EDIT = "adminBasePending";
    /**
     * Editable fields; value() and the apply switch map health to the record's healthRatio in
     * percent and to the worker generation, and food, energy and sanity to the matching needs.
     */
    private static final List<String> FIELDS = List.of("health", "food", "energy", "sanity");
    private PalBaseAdmin() {}

    /**
     * Returns null rather than failing for a pal outside a base or an unknown field, and stageEdit
     * then does nothing. A record already holding a marker is invalid; a missing worker or a
     * mismatched generation, pal id, state or entity is reported as changed. The returned marker
     * still lacks afterGeneration and value, so it only passes validate after stageEdit.
     */
    public static CompoundTag prepareEdit(ServerPlayer player, TrainerData.PalRecord before, String field) {
        if (!before.assignedToBase || !FIELDS.contains(field)) return null;
        if (before.features.m_128441_(PENDING_EDIT)) throw invalid();
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        PalBaseSavedData.Worker worker = base == null ? null : base.workers.get(before.id);
        if (worker == null || worker.generation != before.generation
                || !worker.palId.equals(before.id)
                || (before.state != TrainerData.State.BASE && before.state != TrainerData.State.FAINTED)
                || before.entityId != null && !before.entityId.equals(worker.entityId)) throw changed();
        CompoundTag marker = new CompoundTag();
        marker.m_128405_("version", 1);
        // The random token makes each marker distinct, so the equality test in applyPending's
        // update tells this marker apart from a later one with the same fields.
        marker.m_128362_("token", UUID.randomUUID());
        marker.m_128362_("base", base.id);
        marker.m_128362_("pal", before.id);
        marker.m_128405_("beforeGeneration", worker.generation);
        marker.m_128359_("field", field);
        // The entity key is written only when the worker has one; applyPending reads its absence
        // as null and requires the worker's entity to still equal that.
        if (worker.entityId != null) marker.m_128362_("entity", worker.entityId);
        worker.adminEditPending = true;
        return marker;
    }

    /**
     * Works on a copy of the prepared marker, so the caller's tag is not changed. The value is
     * read back from the edited record, e.g. healthRatio 0.25 stores 25.0, and validate must
     * accept the full marker before it is attached under PENDING_EDIT.
     */
    public static void stageEdit(TrainerData.PalRecord after, CompoundTag prepared) {
        if (prepared == null) return;
        if (after.features.m_128441_(PENDING_EDIT)) throw invalid();
        CompoundTag marker = prepared.m_6426_();
        marker.m_128405_("afterGeneration", after.generation);
        marker.m_128347_("value", value(after, marker.m_128461_("field")));
        validate(after, marker);
        after.features.m_128365_(PENDING_EDIT, marker);
    }

    public static void applyPending(ServerPlayer player, UUID pal) {
        applyPending(player.f_8924_, player.m_20148_(), pal);
    }

    /**
     * Sees only a marker already stored in TrainerData; a record without one returns silently. The
     * worker is updated and base data flushed before the marker is removed, so a failure in
     * between leaves the marker for reconcilePending to retry.
     */
    private static void applyPending(MinecraftServer server, UUID owner, UUID palId) {
        if (!server.m_18695_()) throw invalid();
        TrainerData trainers = TrainerData.get(server);
        TrainerData.PalRecord pal = trainers.snapshot(owner).pals.get(palId);
        if (pal == null || !pal.features.m_128441_(PENDING_EDIT)) return;
        // 10 is the NBT compound tag type
        if (!pal.features.m_128425_(PENDING_EDIT, 10)) throw invalid();
        CompoundTag marker = pal.features.m_128469_(PENDING_EDIT).m_6426_();
        validate(pal, marker);
        PalBaseSavedData.Base base = PalBaseSavedData.get(server).bases.get(owner);
        PalBaseSavedData.Worker worker = base == null ? null : base.workers.get(palId);
        if (worker == null || !base.id.equals(marker.m_128342_("base")) || !worker.palId.equals(palId)) throw changed();
        // The worker stays flagged until the marker is gone from the record; the flag is cleared
        // only after the update below succeeds.
        worker.adminEditPending = true;
        UUID entity = marker.m_128403_("entity") ? marker.m_128342_("entity") : null;
        int before = marker.m_128451_("beforeGeneration");
        int after = marker.m_128451_("afterGeneration");
        // Either generation passes so that a retry after the worker was already written still
        // succeeds: with beforeGeneration 4 and a faint giving afterGeneration 5, a worker already
        // at 5 is let through.
        if (!Objects.equals(worker.entityId, entity) || worker.generation != before && worker.generation != after) throw changed();
        switch (marker.m_128461_("field")) {
            // A health edit only moves the worker generation; the stored percent is not copied
            // onto the worker.
            case "health" -> worker.generation = after;
            case "food" -> worker.hunger = marker.m_128459_("value");
            case "energy" -> worker.energy = marker.m_128459_("value");
            case "sanity" -> worker.sanity = marker.m_128459_("value");
            default -> throw invalid();
        }
        PalBaseSavedData.flushVerified(server);
        trainers.update(owner, live -> {
            TrainerData.PalRecord current = live.pals.get(palId);
            // The live record must still hold an equal marker, token included; a replaced or
            // removed marker aborts as changed.
            if (current == null || !marker.equals(current.features.m_128423_(PENDING_EDIT))) throw changed();
            validate(current, marker);
            current.features.m_128473_(PENDING_EDIT);
            return null;
        });
        worker.adminEditPending = false;
        worker.adminEditFailure = "";
        // Refreshes HUD food only on a loaded actor that still matches this pal, owner and
        // generation.
        if (worker.entityId != null) for (ServerLevel level : server.m_129785_())
            if (level.m_8791_(worker.entityId) instanceof PalEntity actor && palId.equals(actor.getPalId())
                    && owner.equals(actor.getOwnerUUID()) && worker.generation == actor.getPalGeneration())
                actor.setHudFood((float) worker.hunger);
    }

    /**
     * Resyncs adminEditPending from TrainerData for each worker and applies any staged marker. A
     * failed edit stays staged; its text is kept in adminEditFailure and logged only when it
     * differs from the last one, so a stuck edit warns once instead of on every pass.
     * adminEditsChecked is set even when some edits failed.
     */
    static void reconcilePending(MinecraftServer server, PalBaseSavedData.Base base) {
        Map<UUID, TrainerData.PalRecord> pals = TrainerData.get(server).snapshot(base.owner).pals;
        for (PalBaseSavedData.Worker worker : base.workers.values()) {
            TrainerData.PalRecord pal = pals.get(worker.palId);
            worker.adminEditPending = pal != null && pal.features.m_128441_(PENDING_EDIT);
            if (!worker.adminEditPending) { worker.adminEditFailure = ""; continue; }
            try {
                applyPending(server, base.owner, worker.palId);
            } catch (RuntimeException failure) {
                String message = failure.toString();
                if (!message.equals(worker.adminEditFailure)) {
                    LoggerFactory.getLogger(PalBaseAdmin.class)
                            .warn("Retained administrative base edit for {}: {}", worker.palId, message);
                    worker.adminEditFailure = message;
                }
            }
        }
        base.adminEditsChecked = true;
    }

    /**
     * Health is reported as a percent, e.g. healthRatio 0.5 gives 50.0, so all four fields share
     * the 0..100 range validate enforces.
     */
    private static double value(TrainerData.PalRecord pal, String field) {
        return switch (field) {
            case "health" -> pal.healthRatio * 100D;
            case "food" -> pal.hunger;
            case "energy" -> pal.energy;
            case "sanity" -> pal.sanity;
            default -> throw invalid();
        };
    }

    /**
     * Checks the marker's shape, then ties it to the record: afterGeneration must equal the
     * record's generation, value must be finite in 0..100 and equal the record's value exactly,
     * and the generation may rise by one only for health 0, a faint, which also needs state
     * FAINTED and no entity. The long cast keeps before + 1 from wrapping, so before
     * Integer.MAX_VALUE cannot match a negative after.
     */
    private static void validate(TrainerData.PalRecord pal, CompoundTag marker) {
        // NBT tag types: 3 int, 6 double, 8 string
        if (!marker.m_128425_("version", 3) || marker.m_128451_("version") != 1
                || !marker.m_128403_("token")
                || !marker.m_128403_("base")
                || !marker.m_128403_("pal")
                || !marker.m_128342_("pal").equals(pal.id)
                || !marker.m_128425_("beforeGeneration", 3)
                || !marker.m_128425_("afterGeneration", 3)
                || marker.m_128441_("entity") && !marker.m_128403_("entity")
                || !marker.m_128425_("field", 8) || !FIELDS.contains(marker.m_128461_("field"))
                || !marker.m_128425_("value", 6)) throw invalid();
        int before = marker.m_128451_("beforeGeneration");
        int after = marker.m_128451_("afterGeneration");
        double value = marker.m_128459_("value");
        String field = marker.m_128461_("field");
        boolean faint = field.equals("health") && value == 0D;
        if (!pal.assignedToBase || pal.state != TrainerData.State.BASE && pal.state != TrainerData.State.FAINTED
                || before < 0 || after < 0 || after != pal.generation
                || !Double.isFinite(value) || value < 0D || value > 100D
                || (long) after != (long) before + (faint ? 1 : 0)
                || Double.compare(value(pal, field), value) != 0
                || faint && (pal.state != TrainerData.State.FAINTED || pal.entityId != null)
                || pal.entityId != null && (!marker.m_128403_("entity") || !pal.entityId.equals(marker.m_128342_("entity")))) throw invalid();
    }

    /**
     * Both carry translation keys that PalBaseCommands.perform shows translated because they start
     * with evbeza.; invalid means a malformed or inconsistent marker, changed means the base or
     * record no longer matches.
     */
    private static IllegalStateException invalid() { return new IllegalStateException("evbeza.admin.worker_edit_invalid"); }
    private static IllegalStateException changed() { return new IllegalStateException("evbeza.admin.worker_edit_changed"); }

    /**
     * Rejects an area whose X and Z span overlaps the square of RADIUS around another owner's base
     * origin in the player's dimension; edges that touch count as overlap, height is ignored, and
     * the player's own base is skipped.
     */
    public static void validateArea(ServerPlayer player, BlockPos min, BlockPos max) {
        requireOperator(player);
        for (PalBaseSavedData.Base base : PalBaseSavedData.get(player.f_8924_).bases.values()) if (!base.owner.equals(player.m_20148_())
                && base.dimension.equals(player.m_9236_().m_46472_().m_135782_())
                && base.origin.m_123341_() + PalBaseSavedData.RADIUS >= min.m_123341_() && base.origin.m_123341_() - PalBaseSavedData.RADIUS <= max.m_123341_()
                && base.origin.m_123343_() + PalBaseSavedData.RADIUS >= min.m_123343_() && base.origin.m_123343_() - PalBaseSavedData.RADIUS <= max.m_123343_())
            throw new IllegalStateException("evbeza.admin.foreign_base");
    }

    /**
     * Only raises the base level, never lowers it: level 1 becomes 2 and level 5 stays 5. It fails
     * unless the player's base still has the expected id and is in the player's current dimension.
     */
    public static void testCapacity(ServerPlayer player, UUID expectedBase) {
        requireOperator(player);
        PalBaseSavedData data = PalBaseSavedData.get(player.f_8924_);
        PalBaseSavedData.Base base = data.bases.get(player.m_20148_());
        if (base == null || !base.id.equals(expectedBase) || !base.dimension.equals(player.m_9236_().m_46472_().m_135782_())) throw new IllegalStateException("evbeza.admin.base_changed");
        base.level = Math.max(2, base.level);
        PalBaseSavedData.flushVerified(player.f_8924_);
    }

    /**
     * Requires permission level 2 on the player's command source; every public operator check
     * starts here.
     */
    private static void requireOperator(ServerPlayer player) {
        if (!player.m_20203_().m_6761_(2)) throw new IllegalStateException("evbeza.admin.permission");
    }
}
