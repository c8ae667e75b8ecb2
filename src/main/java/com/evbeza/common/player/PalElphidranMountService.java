/*
 * Runs owner riding for one pal species. mount checks the rider and pal, then stores a Ride keyed
 * by entity identity in RIDES. travel and tick reach that Ride only through current(), which
 * returns null once the rider, pal id, generation or dimension stop matching. Flight velocity and
 * gait choice come from PalElphidranMountRules. Seat placement and clearance come from baked seat
 * poses sampled through seatPose. cancel reverses the mount state and drops the Ride. On the
 * client a Ride exists only after current() builds one on demand.
 */
package com.evbeza.common.player;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalCombatData;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.entity.PalCombatAnimationClock;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.partner.ElphidranSaddleData;
import com.evbeza.common.util.WeakIdentityMap;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PalElphidranMountService {
    /**
     * Shared ride state for mount, current and both cancel overloads; keys are compared by
     * identity, so two entity objects for the same pal never share a Ride.
     */
    private static final WeakIdentityMap<PalEntity, Ride> RIDES = new WeakIdentityMap<>();
    private PalElphidranMountService() {}

    public static boolean species(PalEntity pal) { return PalElphidranMountRules.species(pal.getSpeciesId().m_135815_()); }

    public static boolean mount(ServerPlayer player, PalEntity pal, InteractionHand hand) {
        // Every precondition is checked before anything is changed, so a rejected attempt leaves
        // the pal and player exactly as they were; 25.0 is the limit on m_20280_ between player
        // and pal.
        if (hand != InteractionHand.MAIN_HAND || !species(pal) || !identity(pal, player) || !player.m_21205_().m_41619_()
                || player.m_6144_() || player.m_20159_() || !player.m_20197_().isEmpty() || pal.m_20159_() || pal.m_20160_()
                || player.m_5803_() || player.m_5833_() || player.m_20280_(pal) > 25.0 || blocked(player) || !player.m_142582_(pal)) return false;
        // Checked after the silent preconditions so the player only gets the space message when
        // everything else would have allowed the mount.
        if (!seatClear(pal)) {
            player.m_5661_(Component.m_237115_("palforge.mount.no_seat_space"), true);
            return false;
        }
        pal.m_21573_().m_26573_();
        pal.m_6710_(null);
        PalCombatController.clear(pal);
        Ride ride = new Ride(pal, player);
        // On the server ownsRide requires a RIDES entry, so the entry goes in before the riding
        // call; if that call returns false it is removed again so no orphan ride remains.
        RIDES.put(pal, ride);
        if (!player.m_7998_(pal, true)) { RIDES.remove(pal); return false; }
        pal.m_20256_(Vec3.f_82478_);
        pal.m_20242_(true);
        pal.m_6210_();
        // Starts every ride at gait 0 with pose age 0, matching the gait initial state in Ride.
        pal.setJetragonMountPose(0, 0);
        refreshRiderFrame(pal);
        player.m_5661_(Component.m_237115_("palforge.mount.elphidran_controls"), false);
        return true;
    }

    public static boolean ownsRide(PalEntity pal, Player player) {
        // On the client (f_46443_ true) only the local checks apply; on the server the rider must
        // also not be blocked, must have a RIDES entry and must pass identity.
        return species(pal) && player != null && player.m_6084_() && pal.m_6084_() && !pal.m_213877_()
                && !player.m_5803_() && !player.m_5833_()
                && player.m_20202_() == pal && pal.m_146895_() == player && pal.getPalId() != null
                && player.m_20148_().equals(pal.getOwnerUUID())
                && (pal.m_9236_().f_46443_ || player instanceof ServerPlayer serverPlayer
                        && !blocked(serverPlayer) && RIDES.get(pal) != null && identity(pal, serverPlayer));
    }

    private static boolean identity(PalEntity pal, ServerPlayer player) {
        // Requires a fully grown, non-working, non-carried pal at capture scale 1, in the owner's
        // level, with the saddle unlocked for its species and matching the active party projection
        // by pal id, generation and entity UUID.
        return pal.getGrowth() >= 1.0F && species(pal) && pal.m_6084_() && player.m_6084_()
                && player.m_9236_() == pal.m_9236_() && player.m_20148_().equals(pal.getOwnerUUID())
                && !pal.isBaseWorker() && pal.getCarryMode() == 0 && pal.getGrowth() >= 1.0F
                && pal.getCaptureScale() == 1.0F && !PalCaptureService.isCapturing(pal)
                && ElphidranSaddleData.get(player.f_8924_).unlocked(player.m_20148_(), pal.getSpeciesId().m_135815_())
                && TrainerData.get(player.f_8924_).isPartyActiveProjection(
                        player.m_20148_(), pal.getPalId(), pal.getPalGeneration(), pal.m_20148_());
    }
    public static boolean isMounted(PalEntity pal) { return species(pal) && pal.m_146895_() instanceof Player player && ownsRide(pal, player); }

    private static boolean blocked(ServerPlayer player) {
        return PalDodgeService.isActive(player) || PalFreezeService.isFrozen(player) || PalCarryService.isCarrying(player);
    }

    /** Returns the ride state matching the current rider, pal identity and dimension; clients create it on demand. */
    private static Ride current(PalEntity pal) {
        if (!(pal.m_146895_() instanceof Player player) || !ownsRide(pal, player)) return null;
        Ride ride = RIDES.get(pal);
        // The server never creates rides here, so without mount a server-side lookup yields null
        // and tick cancels.
        if (ride == null && pal.m_9236_().f_46443_) ride = RIDES.computeIfAbsent(pal, value -> new Ride(value, player));
        // The Ride's identity fields are fixed at construction, so a new pal generation or a
        // dimension change makes it unusable; this returns null without removing the entry,
        // leaving cleanup to cancel.
        return ride == null || !ride.owner.equals(player.m_20148_()) || !ride.pal.equals(pal.getPalId())
                || ride.generation != pal.getPalGeneration()
                || !ride.dimension.equals(pal.m_9236_().m_46472_().m_135782_().toString()) ? null : ride;
    }

    public static void setAscending(PalEntity pal, boolean ascending) {
        Ride ride = current(pal);
        if (ride != null) ride.ascending = ascending;
    }

    public static void startAscent(PalEntity pal, int power) {
        // Power only gates the request: 0 to 100 starts ascent, anything else such as 150 or -1 is
        // ignored, and the value itself is not passed on.
        if (power >= 0 && power <= 100) setAscending(pal, true);
    }

    public static void stopAscent(PalEntity pal) { setAscending(pal, false); }

    public static boolean travel(PalEntity pal, Player rider, Vec3 ignoredInput) {
        // Returning true tells the caller the movement was handled here, including the cases where
        // the pal is just held still.
        if (!isMounted(pal) || rider != pal.m_6688_()) return false;
        pal.m_20242_(true);
        if (!pal.m_6109_()) {
            // This branch only aligns body and head yaw and holds the pal still, without
            // consulting any Ride.
            pal.f_20883_ = pal.f_20885_ = pal.m_146908_(); pal.m_20256_(Vec3.f_82478_); return true;
        }
        Ride ride = current(pal);
        if (ride == null) { pal.m_20256_(Vec3.f_82478_); return true; }
        double[] input = PalElphidranMountRules.velocity(rider.f_20900_, rider.f_20902_, rider.m_146909_(),
                rider.m_146908_(), ride.ascending, rider.m_20142_());
        Vec3 motion = new Vec3(input[0], input[1], input[2]);
        pal.m_146922_(rider.m_146908_());
        pal.f_20883_ = pal.f_20885_ = pal.m_146908_();
        // The target box is the current box stretched by the whole motion; if any part lands in an
        // unloaded chunk or fails the m_6857_ check, the pal stays put for this tick rather than
        // moving part of the way.
        AABB destination = pal.m_20191_().m_82369_(motion);
        if (!loaded(pal, destination) || !pal.m_9236_().m_6857_().m_61935_(destination)) motion = Vec3.f_82478_;
        pal.m_20256_(motion); pal.m_6478_(MoverType.SELF, motion); pal.f_19812_ = true;
        return true;
    }

    public static void tick(PalEntity pal) {
        if (!species(pal)) return;
        Ride ride = current(pal);
        if (ride == null || !(pal.m_146895_() instanceof Player player) || player.m_5803_() || player.m_5833_()
                || player instanceof ServerPlayer serverPlayer && blocked(serverPlayer)) { cancel(pal); return; }
        if (!pal.m_9236_().f_46443_) {
            pal.m_21573_().m_26573_();
            pal.m_6710_(null);
            // Distance moved since the last tick is combined with the current velocity, so either
            // counts as speed; moving 0.3 with velocity 0.1 feeds 0.3 into the gait rule.
            double observedSpeed = pal.m_20182_().m_82554_(ride.observedPosition);
            int next = PalElphidranMountRules.gait(ride.gait, Math.max(observedSpeed, pal.m_20184_().m_82553_()));
            ride.observedPosition = pal.m_20182_();
            // gaitStarted resets only when the gait changes, so the pose age counts ticks spent in
            // the current gait; the max(0, ...) keeps a lagging counter from giving a negative
            // age.
            if (next != ride.gait) { ride.gait = next; ride.gaitStarted = pal.f_19797_; }
            pal.setJetragonMountPose(ride.gait, Math.max(0, pal.f_19797_ - ride.gaitStarted));
        }
        refreshRiderFrame(pal, ride, player);
    }

    public static void refreshRiderFrame(PalEntity pal) {
        Ride ride = current(pal);
        if (ride != null && pal.m_146895_() instanceof Player player) refreshRiderFrame(pal, ride, player);
    }

    private static void refreshRiderFrame(PalEntity pal, Ride ride, Player player) {
        pal.f_20883_ = pal.f_20885_ = pal.m_146908_();
        double lean = seatPose(pal, 0F).lean();
        // lastRiderLean starts as NaN, so the first refresh always runs m_6210_; after that it
        // runs only when lean moves by more than 0.01.
        if (!Double.isFinite(ride.lastRiderLean) || Math.abs(ride.lastRiderLean - lean) > 1.0e-2) {
            ride.lastRiderLean = lean; player.m_6210_();
        }
        pal.m_7332_(player);
    }

    public static boolean seatClear(PalEntity pal) {
        // Two boxes must both lie in loaded chunks and pass m_45756_: the rider box centred on the
        // seat origin and sized from the current lean, and the pal's mounted collision box.
        PalMountSeatCoordinates.Origin seat = seatOrigin(pal);
        double lean = seatPose(pal, 0F).lean(), riderHalf = PalElphidranSeatMath.riderWidth(lean) / 2;
        AABB passenger = new AABB(seat.x() - riderHalf, seat.y(), seat.z() - riderHalf, seat.x() + riderHalf,
                seat.y() + PalElphidranSeatMath.riderHeight(lean), seat.z() + riderHalf);
        double half = PalElphidranSeatData.mountedWidth() / 2;
        AABB head = new AABB(pal.m_20185_() - half, pal.m_20186_() + .001, pal.m_20189_() - half,
                pal.m_20185_() + half, pal.m_20186_() + PalElphidranSeatData.mountedHeight(), pal.m_20189_() + half);
        return loaded(pal, passenger) && loaded(pal, head) && pal.m_9236_().m_45756_(pal, passenger)
                && pal.m_9236_().m_45756_(pal, head);
    }

    public static String seatClip(PalEntity pal) {
        // An attack pose wins only if it belongs to this species and has a baked seat clip;
        // otherwise the gait picks the clip, so species "x" at gait 2 gives
        // "animation.palforge.x.mount_fast".
        PalCombatData.Attack attack = PalCombatData.byId(pal.getCombatPose());
        if (attack != null && attack.species().equals(pal.getSpeciesId().m_135815_())
                && PalElphidranSeatData.has(attack.clip())) return attack.clip();
        String variant = pal.getSpeciesId().m_135815_();
        return "animation.palforge." + variant + switch (pal.getJetragonMountGait()) {
            case 1 -> ".mount_flight"; case 2 -> ".mount_fast"; default -> ".mount_hover"; };
    }

    public static double animationTick(PalEntity pal, float partialTick) {
        String clip = seatClip(pal);
        // During a combat pose the clock is phased over the clip's duration in ticks, seconds
        // times 20; otherwise it is the mount age plus a partial tick clamped to 0..1.
        if (!pal.getCombatPose().isEmpty()) {
            return PalCombatAnimationClock.phase(pal.getCombatAge(), partialTick,
                    PalElphidranSeatData.duration(clip) * 20.0);
        }
        return pal.getJetragonMountAge() + Math.max(0F, Math.min(1F, partialTick));
    }

    public static PalElphidranSeatData.Pose seatPose(PalEntity pal, float partialTick) {
        // Dividing by 20 turns the tick clock back into the seconds that sample expects.
        return PalElphidranSeatData.sample(seatClip(pal), animationTick(pal, partialTick) / 20.0);
    }

    /** Convert the baked 3D anatomical seat to the shared hitbox/camera origin. */
    public static PalMountSeatCoordinates.Origin seatOrigin(PalEntity pal) {
        PalElphidranSeatData.Pose pose = seatPose(pal, 0F);
        Player rider = pal.m_146895_() instanceof Player player ? player : null;
        double vehicleYaw = pal.m_146908_();
        // With no rider the body yaw equals the vehicle yaw, so the relative yaw passed to contact
        // is 0.
        double bodyYaw = rider == null ? vehicleYaw
                : PalMountSeatSurface.bodyYaw(vehicleYaw, rider.f_20885_);
        PalElphidranSeatMath.Contact contact = PalElphidranSeatData.contact(pose, vehicleYaw - bodyYaw);
        PalElphidranSeatMath.Point origin = PalElphidranSeatMath.physicalOrigin(contact.pelvis(), pose.lean(),
                PalElphidranSeatMath.riderEyeHeight(pose.lean()));
        // The seat offset is built facing the model's own frame and rotated by 180 minus the
        // vehicle yaw; a yaw of 90 rotates it by 90 degrees before it is added to the pal's
        // position.
        origin = PalElphidranSeatMath.yaw(origin, 180D - vehicleYaw);
        return new PalMountSeatCoordinates.Origin(pal.m_20185_() + origin.x(),
                pal.m_20186_() + origin.y() + .01, pal.m_20189_() + origin.z());
    }

    /** True only if the box lies within the build height and every chunk it touches is loaded. */
    private static boolean loaded(PalEntity pal, AABB box) {
        if (box.f_82289_ < pal.m_9236_().m_141937_() || box.f_82292_ > pal.m_9236_().m_151558_()) return false;
        // Chunk indices come from shifting the floored coordinate by 4; the upper edge is pulled
        // in by 0.001 so a box ending exactly at x = 32.0 checks chunks up to floor(31.999) >> 4 =
        // 1, not 2.
        for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= (int) Math.floor(box.f_82291_ - .001) >> 4; ++x) {
            for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= (int) Math.floor(box.f_82293_ - .001) >> 4; ++z) {
                // One probe per chunk column at the box's lowest y is enough for the m_46805_
                // check.
                if (!pal.m_9236_().m_46805_(new BlockPos(x << 4, (int) box.f_82289_, z << 4))) return false;
            }
        }
        return true;
    }

    public static void cancel(PalEntity pal) {
        // Safe to call repeatedly: combat clearing and the pose reset run only when a Ride was
        // actually removed, but the m_20242_(false) reset always runs.
        if (!species(pal)) return;
        Ride prior = RIDES.remove(pal);
        if (!pal.m_9236_().f_46443_ && prior != null) PalCombatController.clear(pal);
        if (pal.m_20160_()) pal.m_20153_();
        if (prior != null) {
            pal.m_20256_(Vec3.f_82478_);
            pal.m_21573_().m_26573_();
            pal.m_6210_();
            if (!pal.m_9236_().f_46443_) pal.setJetragonMountPose(0, 0);
        }
        pal.m_20242_(false);
    }

    public static void cancel(Player player) {
        // Cancels the pal the player is riding first, then any other rides this player owns on the
        // same server, or in the same level for a non-server player.
        if (player.m_20202_() instanceof PalEntity pal && species(pal)) cancel(pal);
        for (PalEntity mounted : RIDES.keys()) {
            Ride ride = RIDES.get(mounted);
            boolean sameContext = player instanceof ServerPlayer serverPlayer
                    ? mounted.m_9236_() instanceof ServerLevel level && level.m_7654_() == serverPlayer.f_8924_
                    : mounted.m_9236_() == player.m_9236_();
            if (ride != null && sameContext && ride.owner.equals(player.m_20148_())) cancel(mounted);
        }
    }

    private static final class Ride {
        /**
         * owner, pal, generation and dimension identify the ride and are compared by current();
         * the remaining fields are per-ride state updated while riding.
         */
        final UUID owner, pal; final int generation; final String dimension;
        boolean ascending; int gait; int gaitStarted; double lastRiderLean = Double.NaN;
        Vec3 observedPosition;
        Ride(PalEntity entity, Player player) {
            owner = player.m_20148_(); pal = entity.getPalId(); generation = entity.getPalGeneration();
            dimension = entity.m_9236_().m_46472_().m_135782_().toString();
            gaitStarted = entity.f_19797_;
            observedPosition = entity.m_20182_();
        }
    }
}
