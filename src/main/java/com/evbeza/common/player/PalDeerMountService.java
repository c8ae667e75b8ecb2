/*
 * Keeps a riding session for each deer-species pal that its owner mounts, and decides when the pal
 * may jump. mount checks the rider, the pal and the space around them, then stores a Ride and
 * seats the player. tick checks the pairing again on every tick and cancels on any mismatch;
 * otherwise it calls observeMotion, which moves the session between grounded and airborne and
 * computes the air-jump-ready flag. jump accepts a ground jump, then an extra air jump that marks
 * the session used until landing, and records a reason for every rejection for jumpDiagnostics.
 * cancel drops the session and clears the pal's jump flags.
 */
package com.evbeza.common.player;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.entity.PalDeerRules;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.util.WeakIdentityMap;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

/** Deer riding with requested ground jumps, validated air jumps and jump diagnostics. */
public final class PalDeerMountService {
    /**
     * Holds one session per pal, found by entity identity; cancel and a failed mount remove
     * entries.
     */
    private static final WeakIdentityMap<PalEntity, Ride> RIDES = new WeakIdentityMap<>();

    /** Distance probed below the body when checking for support. */
    private static final double SUPPORT_PROBE = 0.03125D;
    /**
     * Number of ticks a ground request has to leave the ground. Example: a request at age 100 that
     * is still grounded at age 125 (125 - 100 = 25 > 24) is dropped.
     */
    private static final int TAKEOFF_WINDOW = 24;

    /**
     * owner, palId and generation are copied when the session is created, and tick and jump reject
     * it once any of them differs. The value -100 means "none"; a pending request is tested as
     * requestedAt >= 0.
     */
    private static final class Ride {
        final UUID owner;
        final UUID palId;
        final int generation;
        boolean airborne;
        boolean armed;
        boolean used;
        int requestedAt = -100;
        int takeoffAt = -100;
        int lastRequest = -100;
        int requests;
        int accepted;
        String lastReason = "none";
        double observedY;

        Ride(PalEntity pal, Player player) {
            this.owner = player.m_20148_();
            this.palId = pal.getPalId();
            this.generation = pal.getPalGeneration();
            // A session created in mid-air counts as airborne, so the first landing resets the
            // jump state.
            this.airborne = !grounded(pal);
            this.observedY = pal.m_20186_();
        }
    }

    private PalDeerMountService() {
    }

    /**
     * Returns false with no side effects when any rider, pal or pairing check fails; only a
     * blocked seat sends the player a message.
     */
    public static boolean mount(ServerPlayer player, PalEntity pal, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !PalDeerRules.species(pal.getSpeciesId().m_135815_())
                || !player.m_21205_().m_41619_() || player.m_6144_()
                || !player.m_6084_() || player.m_5833_() || player.m_5803_() || player.m_20159_() || !player.m_20197_().isEmpty()
                || pal.m_20159_() || pal.m_20160_() || player.m_9236_() != pal.m_9236_()
                || player.m_20280_(pal) > 25.0D || blocked(player) || !identity(pal, player)
                || !player.m_142582_(pal)) return false;
        if (!seatClear(pal)) {
            player.m_5661_(Component.m_237115_("palforge.mount.no_seat_space"), true);
            return false;
        }
        pal.m_21573_().m_26573_(); pal.m_6710_(null); PalCombatController.clear(pal);
        // The session is stored before seating is tried, because tick cancels a ride that has no
        // session while f_46443_ is clear. A failed seating call removes it again.
        Ride ride = new Ride(pal, player); pal.setDeerAirJumpReady(false); RIDES.put(pal, ride);
        if (!player.m_7998_(pal, true)) { RIDES.remove(pal); return false; }
        pal.m_6210_();
        player.m_5661_(Component.m_237115_("evbeza.runtime.mount.deer"), false);
        return true;
    }

    /**
     * True only for a deer-species pal whose first passenger is a Player that ownsRide accepts.
     */
    public static boolean isMounted(PalEntity pal) {
        return PalDeerRules.species(pal.getSpeciesId().m_135815_()) && pal.m_146895_() instanceof Player player
                && ownsRide(pal, player);
    }

    /**
     * The player must ride this pal and own it, and the pal must be alive and have a pal id. With
     * the level's f_46443_ flag set, that is enough; otherwise the player must also be a
     * ServerPlayer that passes identity.
     */
    public static boolean ownsRide(PalEntity pal, Player player) {
        if (player == null || player.m_20202_() != pal || !player.m_20148_().equals(pal.getOwnerUUID())
                || !PalDeerRules.species(pal.getSpeciesId().m_135815_()) || !pal.m_6084_() || pal.getPalId() == null) return false;
        return pal.m_9236_().f_46443_ || (player instanceof ServerPlayer serverPlayer && identity(pal, serverPlayer));
    }

    /**
     * Requires a fully grown pal that is not a base worker, not carried and not being captured,
     * with full capture scale. TrainerData must also report this exact pal id, generation and
     * entity UUID as the active party projection for the owner, so a stale duplicate entity fails.
     */
    private static boolean identity(PalEntity pal, ServerPlayer player) {
        return pal.getGrowth() >= 1F && pal.m_6084_() && player.m_6084_() && !pal.isBaseWorker() && pal.getCarryMode() == 0
                && pal.getCaptureScale() == 1F && !PalCaptureService.isCapturing(pal)
                && player.m_20148_().equals(pal.getOwnerUUID()) && pal.m_9236_() == player.m_9236_()
                && TrainerData.get(player.f_8924_).isPartyActiveProjection(player.m_20148_(), pal.getPalId(), pal.getPalGeneration(), pal.m_20148_());
    }

    /**
     * A dodge, freeze or carry in progress blocks mounting, cancels the ride in tick and rejects
     * jumps.
     */
    private static boolean blocked(ServerPlayer player) {
        return PalDodgeService.isActive(player) || PalFreezeService.isFrozen(player) || PalCarryService.isCarrying(player);
    }

    public static void tick(PalEntity pal) {
        if (!PalDeerRules.species(pal.getSpeciesId().m_135815_())) return;
        if (!(pal.m_146895_() instanceof Player player) || !ownsRide(pal, player)
                || player.m_5833_() || player.m_5803_()
                || player instanceof ServerPlayer serverPlayer && blocked(serverPlayer)) { cancel(pal); return; }
        Ride ride = RIDES.get(pal);
        // A missing session is rebuilt on the fly only while f_46443_ is set; otherwise the ride
        // is cancelled.
        if (ride == null) {
            if (!pal.m_9236_().f_46443_) { cancel(pal); return; }
            ride = RIDES.computeIfAbsent(pal, value -> new Ride(value, player));
        }
        // Cancels when the snapshot no longer matches, e.g. the pal now has a new generation but
        // the same rider.
        if (!ride.owner.equals(player.m_20148_()) || !ride.palId.equals(pal.getPalId()) || ride.generation != pal.getPalGeneration()) {
            cancel(pal); return;
        }
        observeMotion(pal, ride);
        if (!pal.m_9236_().f_46443_) { pal.m_21573_().m_26573_(); pal.m_6710_(null); }
    }

    /**
     * Called by tick and again by jump before it decides between a ground jump and an air jump.
     */
    private static void observeMotion(PalEntity pal, Ride ride) {
        int age = pal.f_19797_;
        // A landing after an airborne stretch clears all jump state. While the pal stays grounded,
        // a pending request expires once TAKEOFF_WINDOW passes.
        if (grounded(pal)) {
            pal.setDeerAirJumpReady(false);
            if (ride.airborne) {
                ride.used = false; ride.armed = false; ride.airborne = false; ride.requestedAt = -100; pal.setDeerJumping(false);
            } else if (ride.requestedAt >= 0 && age - ride.requestedAt > TAKEOFF_WINDOW) {
                ride.requestedAt = -100; pal.setDeerJumping(false);
            }
        } else {
            if (!ride.airborne) { ride.airborne = true; ride.takeoffAt = age; pal.setDeerJumping(true); }
            // Arms only when a recent request is followed by rising: vertical speed above 0.05, or
            // Y up more than 0.05 since the last observation. Walking off a ledge without a
            // request never arms.
            if (!ride.armed && ride.requestedAt >= 0 && age - ride.requestedAt <= TAKEOFF_WINDOW
                    && (pal.m_20184_().f_82480_ > 0.05D || pal.m_20186_() - ride.observedY > 0.05D)) {
                ride.armed = true;
            }
        }
        // Updated after the arm test, so that test compares against the previous observation.
        ride.observedY = pal.m_20186_();
        // Computed only while f_46443_ is clear; with the flag set, jump rejects air jumps unless
        // this flag is already true.
        if (!pal.m_9236_().f_46443_) pal.setDeerAirJumpReady(ride.airborne && ride.requestedAt >= 0
                && pal.getCombatPose().isEmpty()
                && PalDeerRules.extraJump(false, ride.armed, ride.used, age - ride.requestedAt, pal.m_20184_().f_82480_)
                && jumpClear(pal));
    }

    /** @return true when the jump request is accepted; otherwise the reason is kept for diagnostics. */
    public static boolean jump(PalEntity pal, int power) {
        // A power outside 0..100 is rejected before any request is counted.
        if (power < 0 || power > 100 || !isMounted(pal)) return false;
        Player player = (Player) pal.m_146895_();
        Ride ride = RIDES.get(pal);
        if (ride == null && pal.m_9236_().f_46443_) ride = RIDES.computeIfAbsent(pal, value -> new Ride(value, player));
        if (ride == null) return false;
        // Counts every attempt that reaches a session, whether or not it is accepted.
        ride.requests++;
        if (!pal.getCombatPose().isEmpty()) return reject(ride, "casting");
        if (player instanceof ServerPlayer serverPlayer && blocked(serverPlayer)) return reject(ride, "rider_blocked");
        if (!ride.owner.equals(player.m_20148_()) || !ride.palId.equals(pal.getPalId())
                || ride.generation != pal.getPalGeneration()) return reject(ride, "identity_changed");
        // lastRequest is set only on acceptance, so a second request in the same tick after an
        // accepted one is refused.
        if (ride.lastRequest == pal.f_19797_) return reject(ride, "same_tick");
        observeMotion(pal, ride);
        final double launchVelocity;
        boolean extra = false;
        // A ground jump is refused in water, while an earlier request still waits for takeoff, or
        // without clear space overhead.
        if (grounded(pal)) {
            if (pal.m_20072_()) return reject(ride, "water");
            if (ride.requestedAt >= 0) return reject(ride, "awaiting_takeoff");
            if (!jumpClear(pal)) return reject(ride, "ground_ceiling");
            // Starts a new takeoff window; observeMotion arms the session only once the pal rises
            // within that window.
            ride.requestedAt = pal.f_19797_; ride.armed = false; ride.used = false; pal.setDeerAirJumpReady(false);
            launchVelocity = 0.42D;
        } else if (pal.m_9236_().f_46443_ && !pal.getDeerAirJumpReady()) {
            return reject(ride, "server_air_not_ready");
        } else {
            // Example: a request at age 100 with the current age 110 gives elapsed 10.
            int elapsed = pal.f_19797_ - ride.requestedAt;
            if (!ride.airborne || ride.requestedAt < 0 || !PalDeerRules.extraJump(
                    false, ride.armed, ride.used, elapsed, pal.m_20184_().f_82480_)) {
                return reject(ride, "air_not_ready: request_elapsed=" + elapsed + ", takeoff_elapsed="
                        + (pal.f_19797_ - ride.takeoffAt) + ", airborne=" + ride.airborne + ", armed=" + ride.armed
                        + ", used=" + ride.used + ", y=" + pal.m_20186_() + ", vertical=" + pal.m_20184_().f_82480_);
            }
            if (!jumpClear(pal)) return reject(ride, "air_ceiling");
            ride.used = true; extra = true; pal.setDeerAirJumpReady(false); launchVelocity = 0.48D;
        }
        ride.lastRequest = pal.f_19797_;
        // Velocity is changed only when m_6109_ is true; the jump flags and counters update on
        // either side.
        if (pal.m_6109_()) {
            pal.m_20334_(pal.m_20184_().f_82479_, launchVelocity, pal.m_20184_().f_82481_);
            pal.f_19812_ = true;
        }
        pal.setDeerJumping(true); pal.restartDeerJump();
        ride.accepted++;
        ride.lastReason = extra ? "accepted_extra" : "accepted_ground";
        return true;
    }

    private static boolean reject(Ride ride, String reason) {
        ride.lastReason = reason;
        return false;
    }

    /**
     * Fails in water or when rising faster than 0.05. Both bottom corners must pass m_46805_ and
     * the body must pass m_45756_. Shapes.m_193135_ then probes 0.03125 down: with nothing below
     * it returns -0.03125, which fails the test, and support 0.01 below returns -0.01, which
     * passes.
     */
    public static boolean grounded(PalEntity pal) {
        if (pal.m_20072_() || pal.m_20184_().f_82480_ > 0.05D) return false;
        AABB body = pal.m_20191_().m_165897_(0.001D, 0.0D, 0.001D);
        double floor = body.f_82289_ - SUPPORT_PROBE;
        if (!pal.m_9236_().m_46805_(BlockPos.m_274561_(body.f_82288_, floor, body.f_82290_))
                || !pal.m_9236_().m_46805_(BlockPos.m_274561_(body.f_82291_, floor, body.f_82293_))
                || !pal.m_9236_().m_45756_(pal, body.m_165897_(0.0D, 0.001D, 0.0D))) return false;
        double allowed = Shapes.m_193135_(Direction.Axis.Y,
                body, pal.m_9236_().m_186434_(pal, body.m_82363_(0.0D, -SUPPORT_PROBE, 0.0D)), -SUPPORT_PROBE);
        return allowed > -0.031249D;
    }

    public record JumpDiagnostics(int requests, int accepted, String lastReason, boolean nativeGround,
                                  boolean physicalGround, boolean nativeController, boolean airborne, boolean armed,
                                  boolean used, int requestedAt, int takeoffAt, double vertical) {}

    /**
     * Without a session, reports zero counts, "no_session", false flags and -100 ticks.
     */
    public static JumpDiagnostics jumpDiagnostics(PalEntity pal) {
        Ride ride = RIDES.get(pal);
        return new JumpDiagnostics(ride == null ? 0 : ride.requests, ride == null ? 0 : ride.accepted,
                ride == null ? "no_session" : ride.lastReason, pal.m_20096_(), grounded(pal),
                pal.m_146895_() instanceof Player rider && rider.m_275832_() == pal
                        && pal.m_7132_(),
                ride != null && ride.airborne, ride != null && ride.armed, ride != null && ride.used,
                ride == null ? -100 : ride.requestedAt, ride == null ? -100 : ride.takeoffAt,
                pal.m_20184_().f_82480_);
    }

    /**
     * Checks a 1.80-high column of radius 0.30 at the seat origin, plus a column of radius 0.50
     * from 2.85 to 3.85 above the pal.
     */
    public static boolean seatClear(PalEntity pal) {
        PalMountSeatCoordinates.Origin seat = PalMountSeatCoordinates.playerOrigin(
                pal.m_20185_(), pal.m_20186_(), pal.m_20189_(), pal.m_146908_(),
                2.03D, -0.18D);
        return clear(pal, seat.x(), seat.z(), seat.y(), seat.y() + 1.80D, 0.30D)
                && clear(pal, pal.m_20185_(), pal.m_20189_(), pal.m_20186_() + 2.85D, pal.m_20186_() + 3.85F, 0.50D);
    }

    public static boolean jumpClear(PalEntity pal) {
        return clear(pal, pal.m_20185_(), pal.m_20189_(), pal.m_20186_() + 3.85F, pal.m_20186_() + 3.85F + 1.50D, 0.50D);
    }

    /**
     * Every overlapped block must pass m_46805_ and m_60795_. Example: x = 10.5 with radius 0.5
     * checks only column 10; minY 64.0 and maxY 65.8 check y 64 and 65.
     */
    private static boolean clear(PalEntity pal, double x, double z, double minY, double maxY, double radius) {
        for (int cellX = (int) Math.floor(x - radius + 0.001D); cellX <= Math.floor(x + radius - 0.001D); cellX++) {
            for (int cellZ = (int) Math.floor(z - radius + 0.001D); cellZ <= Math.floor(z + radius - 0.001D); cellZ++) {
                for (int y = (int) Math.floor(minY + 0.001D); y < Math.ceil(maxY - 0.001D); y++) {
                    BlockPos pos = new BlockPos(cellX, y, cellZ);
                    if (!pal.m_9236_().m_46805_(pos) || !pal.m_9236_().m_8055_(pos).m_60795_()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Passengers are removed even without a session; a movement reset and the m_6210_ call need a
     * prior session.
     */
    public static void cancel(PalEntity pal) {
        if (!PalDeerRules.species(pal.getSpeciesId().m_135815_())) return;
        Ride prior = RIDES.remove(pal); pal.setDeerAirJumpReady(false); pal.setDeerJumping(false); pal.setDeerCharging(false);
        if (pal.m_20160_()) pal.m_20153_();
        if (prior != null) { pal.m_21573_().m_26573_(); pal.m_6210_(); }
    }
}
