/*
 * Moves a trainer's pals between their stored records and the world, on the server side. Capture
 * calls go straight to PalCaptureService, and tick runs capture, companion following and remote
 * delivery, in that order. Summon, recall and heal read a TrainerData snapshot, act on the entity,
 * then commit through TrainerData calls keyed by owner, pal id and generation, so an entity bound
 * to an older generation cannot commit. maintain, reconcilePlayer and onDeath repair drift between
 * loaded entities and those records by recalling, discarding, fainting or rewarding.
 */
package com.evbeza.common.collection;

import com.evbeza.common.admin.PalAdminService;
import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.content.PalRemoteDelivery;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.entity.PalSphereProjectile;
import com.evbeza.common.merchant.MerchantTradeService;
import com.evbeza.common.progression.PalProgression;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static entry points; the private constructor stops instances from being made.
 */
public final class PalCollectionService {
    private PalCollectionService() {
    }

    public static boolean beginCapture(ServerPlayer owner, PalEntity wild, String ball,
            PalSphereProjectile projectile, Vec3 collisionPosition) {
        return PalCaptureService.begin(owner, wild, ball, projectile, collisionPosition);
    }

    public static void tick(MinecraftServer server) {
        PalCaptureService.tick(server);
        PalCompanionFollow.tick(server);
        PalRemoteDelivery.tick(server);
    }

    public static boolean isCapturing(PalEntity pal) {
        return PalCaptureService.isCapturing(pal);
    }

    /**
     * Returns true, or throws IllegalStateException whose message is a translation key. The entity
     * is built and placed before anything is reserved, so a missing record, a species that will
     * not resolve or no free space fails without changing TrainerData.
     */
    public static boolean summon(ServerPlayer player, UUID palId) {
        MerchantTradeService.requireIdle(player);
        TrainerData data = TrainerData.get(player.m_20194_());
        TrainerData.PalRecord record = data.snapshot(player.m_20148_()).pals.get(palId);
        if (record == null) {
            throw new IllegalStateException("evbeza.collection.error.not_found");
        }
        // The stored species string is parsed as a registry id; an unknown type gives null, which
        // the next check reports as species_unregistered, as it does an entity that is not a
        // PalEntity or whose species id differs from the record.
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(record.species)).orElse(null);
        Entity entity = type == null ? null : type.m_20615_(player.m_9236_());
        if (!(entity instanceof PalEntity pal) || !pal.getSpeciesId().toString().equals(record.species)) {
            throw new IllegalStateException("evbeza.collection.error.species_unregistered");
        }
        pal.setOwnerUUID(player.m_20148_());
        // Applied before placement so the space check sees the entity as the record describes it;
        // it is applied again below with the reserved record.
        pal.applyRecord(record);
        if (!findSummonPosition(player.m_9236_(), player, pal)) {
            throw new IllegalStateException("evbeza.collection.error.summon_space");
        }
        // The reserved record carries the generation that confirmSummon and rollbackSummon must
        // quote, and re-applying it gives the entity that generation.
        TrainerData.PalRecord reserved = data.reserveSummon(player.m_20148_(), palId);
        try {
            pal.applyRecord(reserved);
            if (!player.m_9236_().m_7967_(pal)) {
                throw new IllegalStateException("evbeza.collection.error.summon_failed");
            }
            data.confirmSummon(player.m_20148_(), palId, reserved.generation, pal.m_20148_());
            PalAdminService.refresh(pal, data.snapshot(player.m_20148_()).pals.get(palId));
        } catch (RuntimeException failure) {
            data.rollbackSummon(player.m_20148_(), palId, reserved.generation);
            if (pal.m_6084_()) {
                pal.m_146870_();
            }
            throw failure;
        }
        tell(player, Component.m_237110_("evbeza.collection.ui.summoned", PalDisplayNames.of(record)));
        return true;
    }

    /**
     * Returns false, leaving any entity in place, when data.recall refuses the change; it throws
     * when the pal is unknown or not ACTIVE.
     */
    public static boolean recall(ServerPlayer player, UUID palId) {
        MerchantTradeService.requireIdle(player);
        TrainerData data = TrainerData.get(player.m_20194_());
        TrainerData.PalRecord record = data.snapshot(player.m_20148_()).pals.get(palId);
        if (record == null || record.state != TrainerData.State.ACTIVE) {
            throw new IllegalStateException("evbeza.collection.error.not_active");
        }
        Entity entity = record.entityId == null ? null : player.m_284548_().m_8791_(record.entityId);
        // A loaded entity counts only if its pal id, generation and owner all match the record; an
        // entity that does not match is neither measured nor discarded.
        boolean matches = entity instanceof PalEntity pal && Objects.equals(pal.getPalId(), palId)
                && pal.getPalGeneration() == record.generation
                && Objects.equals(pal.getOwnerUUID(), player.m_20148_());
        // Health is stored as a ratio of current to maximum health, so a matching pal at 15 of 20
        // saves 0.75; with no matching entity, the stored ratio is written back unchanged.
        float health = matches && entity instanceof PalEntity activePal
                ? activePal.m_21223_() / activePal.m_21233_()
                : record.healthRatio;
        // TrainerData is updated first, and the entity is removed only once that recall has been
        // accepted.
        if (!data.recall(player.m_20148_(), palId, record.generation, record.entityId, health)) {
            return false;
        }
        if (matches) {
            PalCombatController.clear((PalEntity) entity);
            entity.m_146870_();
        }
        tell(player, Component.m_237110_("evbeza.collection.ui.recalled", PalDisplayNames.of(record)));
        return true;
    }

    /**
     * Returns the count that healAll reports, after first recalling every pal that was ACTIVE in
     * the snapshot taken before healing.
     */
    public static int healAtPalbox(ServerPlayer player) {
        MerchantTradeService.requireIdle(player);
        PalBaseService.requirePalboxAccess(player);
        TrainerData data = TrainerData.get(player.m_20194_());
        UUID owner = player.m_20148_();
        TrainerData.Trainer before = data.snapshot(owner);
        for (TrainerData.PalRecord record : before.pals.values()) {
            if (record.state == TrainerData.State.ACTIVE) {
                // The result of recall is ignored, but an exception from it ends the whole heal
                // before healAll runs.
                recall(player, record.id);
            }
        }
        int count = data.healAll(owner);
        TrainerData.Trainer healed = data.snapshot(owner);
        // Records still marked healPending and pointing at an entity are finished here when that
        // entity matches owner, id and generation; the rest stay pending, and maintain finishes
        // them when the entity next passes through it.
        for (TrainerData.PalRecord record : healed.pals.values()) {
            if (record.healPending && record.entityId != null) {
                Entity entity = player.m_284548_().m_8791_(record.entityId);
                if (entity instanceof PalEntity pal && owner.equals(pal.getOwnerUUID())
                        && record.id.equals(pal.getPalId()) && record.generation == pal.getPalGeneration()) {
                    pal.m_21153_(pal.m_21233_());
                    data.confirmHeal(owner, record.id, record.generation, record.entityId);
                }
            }
        }
        tell(player, Component.m_237115_("evbeza.collection.ui.health_restored"));
        return count;
    }

    /**
     * Settles this player's capture state first, then recovery against the current wall-clock
     * time, and finally recalls every ACTIVE record whose entity is not found or no longer
     * matches, keeping that record's stored health ratio.
     */
    public static void reconcilePlayer(ServerPlayer player) {
        PalCaptureService.reconcilePlayer(player);
        TrainerData data = TrainerData.get(player.m_20194_());
        UUID owner = player.m_20148_();
        data.reconcileRecovery(owner, System.currentTimeMillis());
        TrainerData.Trainer state = data.snapshot(owner);
        for (TrainerData.PalRecord record : state.pals.values()) {
            if (record.state != TrainerData.State.ACTIVE) {
                continue;
            }
            Entity entity = record.entityId == null ? null : player.m_284548_().m_8791_(record.entityId);
            boolean restored = entity instanceof PalEntity pal && Objects.equals(pal.getOwnerUUID(), owner)
                    && Objects.equals(pal.getPalId(), record.id)
                    && pal.getPalGeneration() == record.generation;
            if (!restored) {
                data.recall(owner, record.id, record.generation, record.entityId, record.healthRatio);
            }
        }
    }

    /**
     * Run for a single pal entity to keep it in line with its record. A true result from
     * reconcileTarget ends the pass, and wild pals or pals on a client level are skipped.
     */
    public static void maintain(PalEntity pal) {
        if (PalCaptureService.reconcileTarget(pal)) {
            return;
        }
        if (!(pal.m_9236_() instanceof ServerLevel serverLevel) || !pal.isTame()) {
            return;
        }
        UUID owner = pal.getOwnerUUID();
        UUID palId = pal.getPalId();
        TrainerData data = TrainerData.get(serverLevel.m_7654_());
        TrainerData.PalRecord record = palId == null ? null : data.snapshot(owner).pals.get(palId);
        // An entity with no record, a record that is neither ACTIVE nor BASE, or a record bound to
        // another generation or entity UUID is treated as a stray copy and discarded.
        if (record == null
                || record.state != TrainerData.State.ACTIVE && record.state != TrainerData.State.BASE
                || record.generation != pal.getPalGeneration()
                || !Objects.equals(record.entityId, pal.m_20148_())) {
            PalCombatController.clear(pal);
            pal.m_146870_();
            return;
        }
        if (record.state == TrainerData.State.ACTIVE) {
            Player ownerPlayer = serverLevel.m_46003_(owner);
            // && binds tighter than ||, so a missing or dead owner always causes a recall. A pal
            // more than 64 blocks away (the distance is compared squared) is recalled only if the
            // owner is not a ServerPlayer or deferFarRecall declines to grant grace.
            if (ownerPlayer == null || !ownerPlayer.m_6084_() || ownerPlayer.m_20280_(pal) > 64.0 * 64.0
                    && (!(ownerPlayer instanceof ServerPlayer trainer)
                    || !PalCompanionFollow.deferFarRecall(pal, trainer))) {
                data.recall(owner, palId, record.generation, record.entityId, pal.m_21223_() / pal.m_21233_());
                PalCombatController.clear(pal);
                pal.m_146870_();
                return;
            }
        }
        PalAdminService.refresh(pal, record);
        // Completes a heal that healAtPalbox left pending by setting this entity to full health
        // and confirming it.
        if (record.healPending) {
            pal.m_21153_(pal.m_21233_());
            data.confirmHeal(owner, palId, record.generation, record.entityId);
        }
        // Health is written back on every pass, and the record is re-applied only when the level
        // has drifted, so the usual pass does no full re-application.
        data.updateHealth(owner, palId, record.generation, record.entityId, pal.m_21223_() / pal.m_21233_());
        pal.setHudFood((float) record.hunger);
        if (record.level() != pal.getPalLevel()) {
            pal.applyRecord(record);
        }
    }

    /**
     * Returns true only when a tame pal's faint is recorded and the entity discarded. Wild deaths
     * always return false, after any experience reward.
     */
    public static boolean onDeath(PalEntity pal, DamageSource source) {
        if (!(pal.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        TrainerData data = TrainerData.get(serverLevel.m_7654_());
        if (pal.isTame()) {
            UUID owner = pal.getOwnerUUID();
            UUID palId = pal.getPalId();
            if (palId != null && data.faint(owner, palId, pal.getPalGeneration(), pal.m_20148_())) {
                PalCombatController.clear(pal);
                pal.m_146870_();
                return true;
            }
            return false;
        }
        // Credit goes to the player who caused the damage, or to the owner of a pal that caused
        // it; any other source gives no reward.
        Entity entity = source.m_7639_();
        UUID owner = entity instanceof ServerPlayer player ? player.m_20148_()
                : entity instanceof PalEntity trainerPal ? trainerPal.getOwnerUUID() : null;
        if (owner != null && pal.getPalId() != null) {
            data.reward(owner, pal.getPalId(), PalProgression.captureXpReward(pal.getPalLevel()));
        }
        return false;
    }

    /**
     * Moves the pal to each candidate spot in turn and stops at the first that passes, leaving it
     * there. On failure it returns false with the pal left at the last spot tried.
     */
    private static boolean findSummonPosition(Level level, Player player, PalEntity pal) {
        double yaw = Math.toRadians(player.m_146908_());
        // Forward is (-sin yaw, cos yaw) and right is forward turned a quarter turn; at yaw 0,
        // forward is +Z and right is -X.
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = -forwardZ;
        double rightZ = forwardX;
        // Each pair is blocks forward, then blocks right: ahead, ahead-right, ahead-left, right,
        // left, behind. Each is tried at the player's height and then one block higher, for twelve
        // attempts.
        double[][] offsets = {
                {3.0, 0.0}, {3.0, 2.0}, {3.0, -2.0}, {0.0, 3.0}, {0.0, -3.0}, {-3.0, 0.0}
        };
        for (double[] offset : offsets) {
            for (double vertical : new double[]{0.0, 1.0}) {
                double x = player.m_20185_() + forwardX * offset[0] + rightX * offset[1];
                double z = player.m_20189_() + forwardZ * offset[0] + rightZ * offset[1];
                // The pal is positioned before the checks because the border and collision tests
                // use its current bounding box.
                pal.m_7678_(x, player.m_20186_() + vertical, z, player.m_146908_(), 0.0f);
                BlockPos feet = BlockPos.m_274561_(x, player.m_20186_() + vertical, z);
                BlockPos floor = feet.m_7495_();
                BlockState ground = level.m_8055_(floor);
                boolean hazard = ground.m_60713_(Blocks.f_50450_) || ground.m_60713_(Blocks.f_50128_)
                        || ground.m_60713_(Blocks.f_50683_) || ground.m_60713_(Blocks.f_50684_);
                // A spot passes when the floor is not one of four excluded blocks, its top face is
                // sturdy, neither the feet nor the floor block holds fluid, and the pal's box is
                // inside the world border and collides with nothing.
                if (!hazard && ground.m_60783_(level, floor, Direction.UP)
                        && level.m_6425_(feet).m_76178_()
                        && level.m_6425_(floor).m_76178_()
                        && level.m_6857_().m_61935_(pal.m_20191_())
                        && level.m_45756_(pal, pal.m_20191_())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every message gets the same formatted mod prefix in front of the translated component.
     */
    private static void tell(ServerPlayer player, Component message) {
        player.m_213846_(Component.m_237113_("§b[EvbeZa] §r").m_7220_(message));
    }
}
