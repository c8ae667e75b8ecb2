/*
 * Runs a server-side carry session in which a sneaking player with an empty main hand picks up one
 * of their base workers, holds it, and then drops or throws it, optionally toward a station or
 * workshop that the worker is then assigned to. pickup validates the player, the pal, the base and
 * the trainer ledger, then opens a Session that moves from HELD to FLYING. tick revalidates every
 * session each server tick through current and ends it with finish, which must run on every exit.
 * SESSIONS and RESERVED are shared static state and are always updated together.
 */
package com.evbeza.common.player;

import com.evbeza.common.base.BaseProgressionException;
import com.evbeza.common.base.BaseStructureBlockEntity;
import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.entity.PalEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side pickup, carry and throw of base workers. */
public final class PalCarryService {
    /**
     * 20 * 60 gives 1200 ticks; a pal held that long since the session started is returned.
     */
    private static final int MAX_HELD_TICKS = 20 * 60;
    private static final int MAX_FLIGHT_TICKS = 60;
    /**
     * One session per player, keyed by the same id that is stored as Session.playerId.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Ids of the pals held by open sessions, so that a pal cannot be picked up by two players at
     * once.
     */
    private static final Set<UUID> RESERVED = new HashSet<>();
    /**
     * The static maps outlive a single server instance, so ensureServer compares against this
     * value and empties them when a different server calls in.
     */
    private static MinecraftServer activeServer;

    private PalCarryService() {}

    private enum Phase {HELD, FLYING}

    /**
     * A snapshot of the ids, generation and dimension taken at pickup, which current compares
     * against on each tick; origin is the pickup point and is reset at release to mark where the
     * throw starts.
     */
    private static final class Session {
        UUID playerId;
        UUID actorId;
        UUID palId;
        UUID baseId;
        int generation;
        ResourceKey<Level> dimension;
        Phase phase = Phase.HELD;
        long started;
        long launched;
        boolean armed;
        String target;
        Vec3 origin;
    }

    private static void ensureServer(MinecraftServer server) {
        if (server == activeServer) return;
        SESSIONS.clear();
        RESERVED.clear();
        activeServer = server;
    }

    /**
     * Also true for a pal that is outside any session but still has its own carry marker set.
     */
    public static boolean isCarriedOrFlying(PalEntity pal) {
        return pal != null && (RESERVED.contains(pal.m_20148_()) || pal.hasCarryMarker());
    }

    public static boolean isCarrying(ServerPlayer player) {
        return player != null && SESSIONS.containsKey(player.m_20148_());
    }

    public static boolean pickup(ServerPlayer player, PalEntity pal, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !player.m_21205_().m_41619_()) return false;
        ensureServer(player.f_8924_);
        // Allows one session per player and one per pal.
        if (SESSIONS.containsKey(player.m_20148_()) || RESERVED.contains(pal.m_20148_())) return false;
        if (!player.m_6144_() || !player.m_6084_() || player.m_5833_()
            || player.m_5803_() || player.m_20159_() || !player.m_20197_().isEmpty()
            || PalDodgeService.isActive(player) || PalFreezeService.isFrozen(player)) return false;
        // 4.0 * 4.0 is a squared bound, which matches a squared-distance check of 4 blocks.
        if (!pal.m_6084_() || pal.m_20159_() || !pal.m_20197_().isEmpty()
            || "jetragon".equals(pal.getSpeciesId().m_135815_())
            || player.m_9236_() != pal.m_9236_()
            || player.m_20280_(pal) > 4.0 * 4.0) return false;
        var base = PalBaseService.get(player);
        if (base == null || base.baseId() == null || !inside(base, player.m_20182_())
            || !inside(base, pal.m_20182_()) || !PalBaseService.canCarryWorker(player, pal)) return false;
        // Compare the loaded actor with the trainer's ledger record.
        {
            TrainerData data = TrainerData.get(player.f_8924_);
            TrainerData.PalRecord palRecord = data.snapshot(player.m_20148_()).pals.get(pal.getPalId());
            if (palRecord == null || palRecord.state != TrainerData.State.BASE || !palRecord.assignedToBase
                || palRecord.healthRatio <= 0 || !pal.m_20148_().equals(palRecord.entityId)
                || pal.getPalGeneration() != palRecord.generation) return false;
        }
        // The session and the reservation are recorded before mounting, so finish can undo both if
        // mounting fails.
        Session session = new Session();
        session.playerId = player.m_20148_();
        session.actorId = pal.m_20148_();
        session.palId = pal.getPalId();
        session.baseId = base.baseId();
        session.generation = pal.getPalGeneration();
        session.dimension = player.m_9236_().m_46472_();
        session.started = player.f_8924_.m_129921_();
        session.origin = pal.m_20182_();
        SESSIONS.put(session.playerId, session);
        RESERVED.add(session.actorId);
        pal.m_21573_().m_26573_();
        pal.m_6710_(null);
        PalCombatController.clear(pal);
        // Mark the carry state before mounting the pal on the player.
        pal.setCarryMode(1);
        // A failed mount ends the session at once, which clears the reservation and resets the
        // carry mode to 0.
        if (!pal.m_7998_(player, true)) {
            finish(player, pal, session, Component.m_237115_("evbeza.runtime.carry.pickup_failed"));
            return false;
        }
        tell(player, Component.m_237115_("evbeza.runtime.carry.controls"));
        return true;
    }

    public static void tick(MinecraftServer server) {
        ensureServer(server);
        // Iterates over a copy because finish removes entries from SESSIONS during the loop.
        for (Session session : List.copyOf(SESSIONS.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(session.playerId);
            PalEntity pal = actor(player, session);
            // A player or pal that cannot be resolved makes actor or current return null, so the
            // session ends; finish and tell both accept null.
            PalBaseService.BaseView base = current(player, pal, session);
            if (base == null || player.m_5833_() || player.m_5803_()
                || PalFreezeService.isFrozen(player)) {
                finish(player, pal, session, null);
                continue;
            }
            long now = server.m_129921_();
            // Pickup requires sneaking, so armed starts false and the held sneak that began the
            // carry does not throw the pal immediately.
            if (session.phase == Phase.HELD) {
                if (pal.m_20202_() != player || now - session.started >= MAX_HELD_TICKS) {
                    finish(player, pal, session, Component.m_237115_("evbeza.runtime.carry.returned"));
                } else if (!player.m_6144_()) {
                    // Sneak must be let go once before pressing it again throws the pal.
                    session.armed = true;
                } else if (session.armed) {
                    release(player, pal, session, base, now);
                }
            } else {
                // Flight ends after 60 ticks or once the pal is more than 12 blocks from the throw
                // origin.
                if (now - session.launched >= MAX_FLIGHT_TICKS || pal.m_20069_()
                    || session.origin.m_82554_(pal.m_20182_()) > 12.0) {
                    finish(player, pal, session, Component.m_237115_("evbeza.runtime.carry.finished"));
                } else if (now - session.launched >= 3 && pal.m_20096_()
                    && Math.abs(pal.m_20184_().f_82480_) < 0.1) {
                    land(player, pal, session, base);
                }
            }
        }
    }


    /**
     * Picks the aim target before dismounting, switches to carry mode 2 and FLYING, and records
     * the launch time and position that tick later measures against.
     */
    private static void release(ServerPlayer player, PalEntity pal, Session session,
                                PalBaseService.BaseView base, long now) {
        Vec3 look = player.m_20154_();
        session.target = aimedStation(player, base);
        pal.m_8127_();
        pal.setCarryMode(2);
        session.phase = Phase.FLYING;
        session.launched = now;
        session.origin = pal.m_20182_();
        pal.m_20256_(Vec3.f_82478_);
        // A look y component below -0.65 counts as steeply down.
        if (look.f_82480_ < -0.65) {
            // Looking steeply down drops the pal just ahead of the player.
            Vec3 flatForDrop = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
            // When the flattened vector fails the 0.01 check, the motion set just before is kept.
            if (flatForDrop.m_82556_() > 0.01) {
                pal.m_20256_(flatForDrop.m_82490_(0.16).m_82520_(0, 0.10, 0));
            }
        } else {
            // Forward arc, with a little extra lift when aiming upward.
            Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
            // The vertical part is 0.38 plus 0.12 times any upward look; for example, a look y of
            // 0.5 gives 0.38 + 0.06 = 0.44.
            pal.m_20256_(flat.m_82490_(0.62).m_82520_(0, 0.38 + Math.max(0, look.f_82480_) * 0.12, 0));
        }
        pal.f_19812_ = true;
        tell(player, session.target == null
            ? Component.m_237115_("evbeza.runtime.carry.released")
            : Component.m_237115_("evbeza.runtime.carry.toward_station"));
    }

    /**
     * The landing radius is 2.0 around a station and 2.5 around a workshop; a target id matching
     * neither leaves near false and reports a miss.
     */
    private static void land(ServerPlayer player, PalEntity pal, Session session,
                             PalBaseService.BaseView base) {
        boolean near = false;
        if (session.target != null) {
            var station = base.stations().stream()
                .filter(s -> session.target.equals(s.id())).findFirst().orElse(null);
            var workshop = base.workshops().stream()
                .filter(s -> session.target.equals(s.id())).findFirst().orElse(null);
            if (station != null) near = distanceToBlock(pal.m_20182_(), station.position()) <= 2.0;
            else if (workshop != null) near = distanceToBlock(pal.m_20182_(), workshop.position()) <= 2.5;
        }
        // The session closes before any assignment, so the carry state is cleared whether the
        // assignment succeeds, is missed or throws.
        finish(player, pal, session, null);
        if (session.target == null) return;
        if (!near) {
            tell(player, Component.m_237115_("evbeza.runtime.carry.missed"));
            return;
        }
        try {
            PalBaseService.assignStation(player, session.palId, session.target);
        } catch (IllegalArgumentException e) {
            // A BaseProgressionException supplies its own message; any other
            // IllegalArgumentException gets the generic failure text.
            tell(player, e instanceof BaseProgressionException translated
                ? translated.component()
                : Component.m_237115_("evbeza.runtime.carry.assignment_failed"));
        }
    }

    /**
     * Casts a ray 8.0 blocks long. A station counts only if its block entity is owned by this
     * player and its structureId is one of the base's stations; a workshop must match the hit
     * position exactly. Otherwise it returns null, and the throw is treated as a plain release.
     */
    private static String aimedStation(ServerPlayer player, PalBaseService.BaseView base) {
        var hit = player.m_19907_(8.0, 0.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() != HitResult.Type.BLOCK) return null;
        BlockPos pos = blockHit.m_82425_();
        if (player.m_9236_().m_7702_(pos) instanceof BaseStructureBlockEntity structure
            && player.m_20148_().equals(structure.owner())) {
            String id = structure.structureId();
            if (base.stations().stream().anyMatch(s -> id.equals(s.id()))) return id;
        }
        for (var workshop : base.workshops()) {
            if (workshop.position().equals(pos)) return workshop.id();
        }
        return null;
    }

    /**
     * Measures the distance from a point to the unit cube of the block, zero inside it. Example: a
     * pal at (10.2, 64, 5.5) and a block at (8, 64, 5) give dx = 1.7 - 0.5 = 1.2, dy = 0 and dz =
     * 0, so the distance is 1.2, which is within the station radius.
     */
    private static double distanceToBlock(Vec3 pos, BlockPos block) {
        double dx = Math.max(0, Math.abs(pos.f_82479_ - block.m_123341_() - 0.5) - 0.5);
        double dy = Math.max(0, Math.max(block.m_123342_() - pos.f_82480_, pos.f_82480_ - block.m_123342_() - 1));
        double dz = Math.max(0, Math.abs(pos.f_82481_ - block.m_123343_() - 0.5) - 0.5);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Checks a box of ±24.5 around the origin block's centre horizontally and ±12.5 vertically
     * from its y. For example, an origin x of 100 accepts x from 76 to 125.
     */
    private static boolean inside(PalBaseService.BaseView base, Vec3 pos) {
        BlockPos origin = base.origin();
        return Math.abs(pos.f_82479_ - origin.m_123341_() - 0.5) <= 24.5
            && Math.abs(pos.f_82481_ - origin.m_123343_() - 0.5) <= 24.5
            && Math.abs(pos.f_82480_ - origin.m_123342_()) <= 12.5;
    }

    private static PalEntity actor(ServerPlayer player, Session session) {
        // Looks the pal up only in the player's current dimension, so it returns null when the
        // player has left the session's dimension.
        if (player == null || player.m_9236_().m_46472_() != session.dimension) return null;
        Entity e = player.m_284548_().m_8791_(session.actorId);
        return e instanceof PalEntity pal ? pal : null;
    }

    /**
     * Repeats the pickup checks on every tick and adds checks for ownership, an unchanged base id
     * and the base dimension. It returns the base so that tick and its helpers can reuse it.
     */
    private static PalBaseService.BaseView current(ServerPlayer player, PalEntity pal, Session session) {
        if (player == null || !player.m_6084_() || pal == null || !pal.m_6084_()
            || player.m_9236_().m_46472_() != session.dimension
            || !player.m_20148_().equals(pal.getOwnerUUID())
            || !session.palId.equals(pal.getPalId())
            || session.generation != pal.getPalGeneration()) return null;
        var base = PalBaseService.get(player);
        if (base == null || !session.baseId.equals(base.baseId())
            || !base.dimension().equals(session.dimension.m_135782_())
            || !inside(base, player.m_20182_()) || !PalBaseService.canCarryWorker(player, pal)) return null;
        TrainerData data = TrainerData.get(player.f_8924_);
        TrainerData.PalRecord palRecord = data.snapshot(player.m_20148_()).pals.get(session.palId);
        return palRecord == null || palRecord.state != TrainerData.State.BASE || !palRecord.assignedToBase
            || !(palRecord.healthRatio > 0) || !session.actorId.equals(palRecord.entityId)
            || palRecord.generation != session.generation ? null : base;
    }

    private static void finish(ServerPlayer player, PalEntity pal, Session session, Component message) {
        SESSIONS.remove(session.playerId);
        RESERVED.remove(session.actorId);
        if (pal != null) {
            // Dismounts only a pal that is still riding, then resets carry mode 0 so the pal no
            // longer counts as carried through its marker.
            if (pal.m_20159_()) pal.m_8127_();
            pal.setCarryMode(0);
        }
        if (message != null) tell(player, message);
    }

    private static void tell(ServerPlayer player, Component message) {
        // Prefixes each message with the fixed tag component.
        if (player != null) player.m_213846_(Component.m_237113_("§b[EvbeZa] §r").m_7220_(message));
    }

    /** Ends the player's carry session, if there is one. */
    public static void cancel(ServerPlayer player) {
        if (player == null) return;
        Session session = SESSIONS.get(player.m_20148_());
        // The pal resolves to null when it is not found in the player's dimension, and then its
        // marker stays set until recover clears it.
        if (session != null) finish(player, actor(player, session), session, null);
    }

    /** Clears a leftover carry marker from a pal that no session holds. */
    public static void recover(PalEntity pal) {
        if (pal == null || !pal.hasCarryMarker()) return;
        // Leaves a pal held by an open session untouched, so that only a marker left behind by a
        // closed session is cleared.
        if (RESERVED.contains(pal.m_20148_())) return;
        if (pal.m_20159_()) pal.m_8127_();
        pal.setCarryMode(0);
    }
}
