/*
 * Drives the mod's server-side services as a static coordinator with no state of its own. tick
 * runs every service in a fixed order and relays their queued pose and freeze changes to nearby
 * observers. login, respawn, logout and dimensionChanged reset per-player sessions, mounts and
 * poses, then replay the current poses where needed. stop shuts the services down. A static
 * initializer connects the wild controller's callbacks to the combat controller before any of this
 * runs.
 */
package com.evbeza.common.runtime;

import com.evbeza.common.admin.PalAdminQueue;
import com.evbeza.common.admin.PalAdminService;
import com.evbeza.common.base.PalBaseMenu;
import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.base.PalFarmMenu;
import com.evbeza.common.base.PalboxManagement;
import com.evbeza.common.breeding.PalBreedingService;
import com.evbeza.common.breeding.PalGrowth;
import com.evbeza.common.collection.PalCollectionService;
import com.evbeza.common.collection.PalCompanionFollow;
import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.PalThrowService;
import com.evbeza.common.combat.JetragonMountedMissileController;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalCombatOrders;
import com.evbeza.common.combat.PalCombatTerrain;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.combat.PartnerWeaponController;
import com.evbeza.common.combat.wild.PalWildController;
import com.evbeza.common.content.PalCompassTeleport;
import com.evbeza.common.content.PalMapService;
import com.evbeza.common.content.PalRemoteDelivery;
import com.evbeza.common.content.arena.PalArenaService;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.hud.PalHudSnapshot;
import com.evbeza.common.loot.LootBagService;
import com.evbeza.common.merchant.MerchantData;
import com.evbeza.common.merchant.MerchantMenu;
import com.evbeza.common.merchant.MerchantTradeService;
import com.evbeza.common.partner.RosterPartnerService;
import com.evbeza.common.player.PalCarryService;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.player.PalShieldService;
import com.evbeza.common.player.PalWeaponMountService;
import com.evbeza.common.player.climb.PalClimbService;
import com.evbeza.common.progression.PalRestRecovery;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class PalServerRuntime {
    /**
     * Active dodge and climb poses are resent whenever server.m_129921_() is a multiple of 2,
     * except to players who already got a change for that pose in the same call.
     */
    private static final int POSE_INTERVAL = 2;
    /**
     * HUD snapshots go out when server.m_129921_() is a multiple of 4, for example at values 0, 4
     * and 8.
     */
    private static final int HUD_INTERVAL = 4;

    static {
        // Runs once when the class is initialized, before any of its static methods. After that,
        // the wild controller's engage, cancel, busy and committed checks go to
        // PalCombatController.
        PalWildController.configure(new PalWildController.Hooks() {
            @Override
            public boolean engage(PalEntity pal, LivingEntity target) {
                return PalCombatController.requestWildAttack(pal, target);
            }

            @Override
            public void cancel(PalEntity pal) {
                PalCombatController.cancelForOrders(pal);
            }

            @Override
            public boolean busy(PalEntity pal) {
                return PalCombatController.isEngaged(pal);
            }

            @Override
            public boolean committed(PalEntity pal, LivingEntity target) {
                return PalCombatController.isCommittedTarget(pal, target);
            }
        });
    }

    private PalServerRuntime() {
    }

    /**
     * The order matters for the relays. PalDodgeService and PalClimbService each tick immediately
     * before their changes are drained and sent, and PalFreezeService ticks before its drain, so
     * changes made this tick go out this tick. Throw changes are drained without a throw tick
     * being called here.
     */
    public static void tick(MinecraftServer server, PalRuntimeTransport transport) {
        PalAdminQueue.tick(server);
        PalWildController.tick(server);
        PalboxManagement.tick(server);
        PalBaseService.tick(server);
        PalCombatTerrain.tick(server);
        PalCarryService.tick(server);
        MerchantData.tick(server);
        PalDodgeService.tick(server);
        syncDodge(server, transport);
        PalShieldService.tick(server);
        PalClimbService.tick(server);
        syncClimb(server, transport);
        PalCollectionService.tick(server);
        PalCombatOrders.tick(server);
        JetragonMountedMissileController.tick(server);
        PartnerWeaponController.tick(server);
        RosterPartnerService.tick(server);
        LootBagService.tick(server);
        PalDeathRecovery.tick(server);
        PalBreedingService.tick(server);
        // System.currentTimeMillis() is read once per player, so players in the same loop may see
        // slightly different times.
        for (ServerPlayer player : server.m_6846_().m_11314_())
            PalRestRecovery.tick(server, player.m_20148_(), System.currentTimeMillis());
        // Each change is sent to every observer sharing the changed player's m_9236_(); if that
        // player cannot be found, broadcast sends nothing.
        for (PalThrowService.Change change : PalThrowService.drainChanges())
            broadcast(server, change.playerId(), observer -> transport.throwing(observer, change));
        PalFreezeService.tick(server);
        for (PalFreezeService.Change change : PalFreezeService.drainChanges())
            broadcast(server, change.playerId(), observer -> transport.freeze(observer, change));
        PalMapService.tick(server);
        PalCompassTeleport.tick(server);
        PalArenaService.tick(server);
        // The snapshot is captured per player, and each player gets only their own.
        if (server.m_129921_() % HUD_INTERVAL == 0)
            for (ServerPlayer player : server.m_6846_().m_11314_())
                transport.hud(player, PalHudSnapshot.capture(player));
    }

    /**
     * First relays every drained dodge change and records whose changes were sent. Then, on every
     * second value of m_129921_(), it rebuilds a change from the current visual for every
     * still-active player not recorded. Example: if player A changed this tick and B is merely
     * still dodging, A gets exactly one send and B gets a refresh.
     */
    private static void syncDodge(MinecraftServer server, PalRuntimeTransport transport) {
        Set<UUID> sent = new HashSet<>();
        for (PalDodgeService.Change change : PalDodgeService.drainChanges()) {
            broadcast(server, change.playerId(), observer -> transport.dodge(observer, change));
            sent.add(change.playerId());
        }
        // Периодически повторяем активные позы тем, кому в этот тик изменение не отправлялось
        if (server.m_129921_() % POSE_INTERVAL != 0) return;
        for (ServerPlayer player : server.m_6846_().m_11314_())
            if (PalDodgeService.isActive(player) && !sent.contains(player.m_20148_())) {
                PalDodgeService.Visual visual = PalDodgeService.visual(player);
                // The refresh is always marked active and copies the visual's age and heading.
                PalDodgeService.Change change = new PalDodgeService.Change(player.m_20148_(), true, visual.age(), visual.heading());
                broadcast(server, player.m_20148_(), observer -> transport.dodge(observer, change));
            }
    }

    /**
     * Follows the same pattern as syncDodge for climbing. Here the target is looked up before
     * sending, and an offline target's id is still recorded, so it is skipped in the refresh loop
     * too.
     */
    private static void syncClimb(MinecraftServer server, PalRuntimeTransport transport) {
        Set<UUID> sent = new HashSet<>();
        for (PalClimbService.Change change : PalClimbService.drainChanges()) {
            ServerPlayer target = server.m_6846_().m_11259_(change.playerId());
            if (target != null)
                broadcast(server, target.m_20148_(), observer -> transport.climb(observer, target, change.active()));
            sent.add(change.playerId());
        }
        if (server.m_129921_() % POSE_INTERVAL != 0) return;
        for (ServerPlayer player : server.m_6846_().m_11314_())
            if (PalClimbService.isActive(player) && !sent.contains(player.m_20148_()))
                broadcast(server, player.m_20148_(), observer -> transport.climb(observer, player, true));
    }

    // Рассылка всем игрокам в том же измерении, что и игрок playerId
    private static void broadcast(MinecraftServer server, UUID playerId, Consumer<ServerPlayer> send) {
        ServerPlayer target = server.m_6846_().m_11259_(playerId);
        if (target == null) return;
        for (ServerPlayer observer : server.m_6846_().m_11314_())
            if (observer.m_9236_() == target.m_9236_()) send.accept(observer);
    }

    /**
     * Reconciles collection, loot and freeze state first. It then replays other players' poses to
     * the joining player, and only afterwards checks for a pending merchant trade. A BLOCKED
     * result is reported to the player as a message carrying its reason.
     */
    public static void login(ServerPlayer player, PalRuntimeTransport transport) {
        PalCollectionService.reconcilePlayer(player);
        LootBagService.recover(player);
        PalFreezeService.recover(player);
        syncVisiblePoses(player, transport);
        MerchantTradeService.Result recovery = MerchantMenu.reconcile(player);
        if (recovery.status() == MerchantTradeService.Status.BLOCKED)
            player.m_213846_(MerchantMenu.pendingMessage(recovery.reason()));
    }

    /**
     * Replays the current freeze, climb, dodge and throw snapshots to this one observer only,
     * filtered to players with the same m_9236_().
     */
    private static void syncVisiblePoses(ServerPlayer observer, PalRuntimeTransport transport) {
        MinecraftServer server = observer.m_20194_();
        // Without a server nothing is replayed, which also keeps sameDimension from being called
        // with a missing server.
        if (server == null) return;
        for (PalFreezeService.Change change : PalFreezeService.snapshot())
            if (sameDimension(observer, change.playerId())) transport.freeze(observer, change);
        // Climb snapshot entries are always sent as active, whatever their active flag holds.
        for (PalClimbService.Change change : PalClimbService.snapshot()) {
            ServerPlayer target = server.m_6846_().m_11259_(change.playerId());
            if (target != null && target.m_9236_() == observer.m_9236_())
                transport.climb(observer, target, true);
        }
        for (PalDodgeService.Change change : PalDodgeService.snapshot())
            if (sameDimension(observer, change.playerId())) transport.dodge(observer, change);
        for (PalThrowService.Change change : PalThrowService.snapshot())
            if (sameDimension(observer, change.playerId())) transport.throwing(observer, change);
    }

    /**
     * Relies on its caller having checked observer.m_20194_() for null. Unknown player ids count
     * as not matching.
     */
    private static boolean sameDimension(ServerPlayer observer, UUID playerId) {
        ServerPlayer target = observer.m_20194_().m_6846_().m_11259_(playerId);
        return target != null && target.m_9236_() == observer.m_9236_();
    }

    /**
     * Resets sessions, mounts, carry, dodge, climb and throw, and restores freeze and loot state.
     * Unlike dimensionChanged, it sends no pose replay or HUD here.
     */
    public static void respawn(ServerPlayer player) {
        clearMenuSessions(player);
        PalWeaponMountService.cancel(player);
        RosterPartnerService.cancel(player);
        PalJetragonMountService.cancel(player);
        PalElphidranMountService.cancel(player);
        PalCarryService.cancel(player);
        PalDodgeService.cancel(player);
        PalClimbService.cancel(player);
        PalThrowService.leave(player);
        PalFreezeService.recover(player);
        LootBagService.recover(player);
    }

    /**
     * The clearing messages are broadcast before the leave calls drop the player's service state.
     * broadcast looks the player up by id, so if that lookup no longer finds them, none of these
     * messages reach observers.
     */
    public static void logout(ServerPlayer player, PalRuntimeTransport transport) {
        PalGrowth.leave(player);
        clearMenuSessions(player);
        PalWeaponMountService.cancel(player);
        RosterPartnerService.cancel(player);
        PalJetragonMountService.cancel(player);
        PalElphidranMountService.cancel(player);
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            // A zero dodge and a zero freeze with active false tell observers to stop drawing the
            // pose.
            PalDodgeService.Change dodge = new PalDodgeService.Change(player.m_20148_(), false, 0, 0.0F);
            PalFreezeService.Change freeze = new PalFreezeService.Change(player.m_20148_(), false, 0);
            broadcast(server, player.m_20148_(), observer -> {
                transport.climb(observer, player, false);
                transport.dodge(observer, dodge);
                transport.freeze(observer, freeze);
            });
        }
        PalCarryService.cancel(player);
        PalDodgeService.leave(player);
        PalShieldService.leave(player);
        PalClimbService.leave(player);
        PalThrowService.leave(player);
        PalFreezeService.leave(player);
    }

    /**
     * Performs the same reset as respawn, minus the loot recovery. It then replays the poses
     * visible in the new dimension and pushes a HUD snapshot immediately instead of waiting for
     * the next multiple of 4.
     */
    public static void dimensionChanged(ServerPlayer player, PalRuntimeTransport transport) {
        clearMenuSessions(player);
        PalWeaponMountService.cancel(player);
        RosterPartnerService.cancel(player);
        PalJetragonMountService.cancel(player);
        PalElphidranMountService.cancel(player);
        PalCarryService.cancel(player);
        PalDodgeService.cancel(player);
        PalClimbService.cancel(player);
        PalThrowService.leave(player);
        PalFreezeService.recover(player);
        syncVisiblePoses(player, transport);
        transport.hud(player, PalHudSnapshot.capture(player));
    }

    /**
     * Shared by respawn, logout and dimensionChanged, so any new menu session needs clearing in
     * all three through this one method.
     */
    private static void clearMenuSessions(ServerPlayer player) {
        PalCompassTeleport.leave(player);
        PalBaseMenu.clearSession(player);
        PalFarmMenu.clearSession(player);
        PalCombatOrders.clearSession(player);
    }

    /**
     * Per-player mounts and partners are cancelled while the player list is still walked, and
     * before the combat, missile and partner weapon controllers are stopped or cleared.
     */
    public static void stop(MinecraftServer server) {
        PalCompanionFollow.stop(server);
        PalRemoteDelivery.stop(server);
        PalAdminQueue.stop(server);
        PalAdminService.stop();
        PalCompassTeleport.stop(server);
        PalGrowth.stop(server);
        PalBreedingService.stop(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PalJetragonMountService.cancel(player);
            PalElphidranMountService.cancel(player);
            PalWeaponMountService.cancel(player);
            RosterPartnerService.cancel(player);
        }
        PalCombatOrders.stop(server);
        PalWildController.stop(server);
        PalCombatController.stop(server);
        JetragonMountedMissileController.clear(server);
        PartnerWeaponController.clear(server);
    }
}
