/*
 * Runs weapon-mount rides, where an owner sits on their own partner pal of a species that has a
 * PalWeaponMountRules rule. Each pal's Ride record lives in the shared RIDES map: mount fills it
 * in after many checks, tick uses it each tick to drive gait, the phase clock and the seat pose,
 * and cancel clears it. current hands back a Ride only while the stored owner, pal id, generation
 * and dimension still match the entity. seatOrigin and animationTick read the per-tick state that
 * tick writes. Jump and fall handling also depend on current.
 */
package com.evbeza.common.player;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.combat.PartnerWeaponController;
import com.evbeza.common.combat.PartnerWeaponData;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.entity.PalLocomotionClock;
import com.evbeza.common.entity.PalLocomotionProfiles;
import com.evbeza.common.util.WeakIdentityMap;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PalWeaponMountService {
    /**
     * Holds at most one Ride per pal entity. Entries are added by mount, and by current when the
     * level's f_46443_ flag is set. They are removed by cancel or by a seat call that fails.
     */
    private static final WeakIdentityMap<PalEntity, Ride> RIDES = new WeakIdentityMap<>();

    private PalWeaponMountService() {}

    /**
     * A pal is a weapon-mount species only when a rule exists for the path of its species id.
     * Nearly every public method here returns early when it is not.
     */
    public static boolean species(PalEntity pal) {
        return PalWeaponMountRules.get(pal.getSpeciesId().m_135815_()) != null;
    }

    /**
     * True when the player is dodging, frozen or carrying. It refuses a mount, ends a running ride
     * in tick, and refuses a jump.
     */
    public static boolean blocked(ServerPlayer player) {
        return PalDodgeService.isActive(player) || PalFreezeService.isFrozen(player) || PalCarryService.isCarrying(player);
    }

    /**
     * Every condition must hold: full growth, a mount species, both entities passing m_6084_, the
     * same level, a pal id, the player as owner, not a base worker, carry mode 0, capture scale
     * exactly 1, no capture under way, an active party projection matching this id, generation and
     * entity UUID, and the partner weapon unlocked for the species. It reads trainer and weapon
     * data through player.f_8924_.
     */
    private static boolean identity(PalEntity pal, ServerPlayer player) {
        return pal.getGrowth() >= 1F && species(pal)
                && pal.m_6084_() && player.m_6084_() && pal.m_9236_() == player.m_9236_()
                && pal.getPalId() != null
                && player.m_20148_().equals(pal.getOwnerUUID())
                && !pal.isBaseWorker() && pal.getCarryMode() == 0 && pal.getCaptureScale() == 1F
                && !PalCaptureService.isCapturing(pal)
                && TrainerData.get(player.f_8924_).isPartyActiveProjection(
                        player.m_20148_(), pal.getPalId(), pal.getPalGeneration(), pal.m_20148_())
                && PartnerWeaponData.get(player.f_8924_)
                        .unlocked(player.m_20148_(), pal.getSpeciesId().m_135815_());
    }

    public static boolean mount(ServerPlayer player, PalEntity pal, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !species(pal)
                || !player.m_21205_().m_41619_() || player.m_6144_() || player.m_20159_()
                || !player.m_20197_().isEmpty() || pal.m_20159_() || pal.m_20160_()
                || player.m_5833_() || player.m_5803_() || blocked(player) || !identity(pal, player)
                || player.m_20280_(pal) > 25D || !player.m_142582_(pal)) return false;
        // The seat-space test runs only after every other check passes. So only an otherwise
        // eligible player sees the no-space message.
        if (!seatClear(pal)) {
            player.m_5661_(Component.m_237115_("palforge.mount.no_seat_space"), true);
            return false;
        }
        // The pal's navigation, target and combat state are cleared before seating, so it doesn't
        // keep acting on old orders under a rider.
        pal.m_21573_().m_26573_();
        pal.m_6710_(null);
        PalCombatController.clear(pal);
        // The Ride is registered before the m_7998_ call. If that call returns false, the Ride is
        // removed again, so a refused seat leaves no record behind.
        RIDES.put(pal, new Ride(pal, player));
        if (!player.m_7998_(pal, true)) { RIDES.remove(pal); return false; }
        pal.m_20242_(false);
        pal.m_6210_();
        pal.setWeaponMountPose(0, 0);
        pal.setWeaponMountPhase(0D);
        player.m_5661_(Component.m_237115_("evbeza.runtime.mount.weapon"), false);
        return true;
    }

    /**
     * Checks both sides of the seat link, the level and ownership first. When f_46443_ is set,
     * those checks are enough. Otherwise the rider must be a ServerPlayer that also passes
     * identity.
     */
    public static boolean ownsRide(PalEntity pal, Player player) {
        if (!species(pal) || player == null || !player.m_6084_() || !pal.m_6084_() || player.m_20202_() != pal
                || pal.m_146895_() != player || pal.m_9236_() != player.m_9236_()
                || pal.getPalId() == null || !player.m_20148_().equals(pal.getOwnerUUID())) return false;
        return pal.m_9236_().f_46443_
                || player instanceof ServerPlayer serverPlayer && identity(pal, serverPlayer);
    }

    public static boolean isMounted(PalEntity pal) {
        return species(pal) && pal.m_146895_() instanceof Player player && ownsRide(pal, player);
    }

    private static Ride current(PalEntity pal) {
        if (!(pal.m_146895_() instanceof Player player) || !ownsRide(pal, player)) return null;
        Ride ride = RIDES.get(pal);
        // Only on the f_46443_ side is a missing Ride built lazily here. On the other side, mount
        // alone creates one.
        if (ride == null && pal.m_9236_().f_46443_) {
            ride = RIDES.computeIfAbsent(pal, value -> new Ride(value, player));
        }
        // A Ride whose stored keys no longer match is ignored rather than reused. For example, if
        // getPalGeneration now returns 4 and the Ride recorded 3, the result is null and tick
        // cancels the ride.
        return ride != null && ride.owner.equals(player.m_20148_())
                && ride.pal.equals(pal.getPalId()) && ride.generation == pal.getPalGeneration()
                && ride.dimension.equals(pal.m_9236_().m_46472_().m_135782_().toString()) ? ride : null;
    }

    public static void tick(PalEntity pal) {
        if (!species(pal)) return;
        Ride ride = current(pal);
        // player is null only when ride is null. The short-circuit in the next test therefore
        // never dereferences a null player.
        Player player = ride == null || !(pal.m_146895_() instanceof Player value)
                ? null : value;
        if (ride == null || player.m_5803_() || player.m_5833_()
                || player instanceof ServerPlayer serverPlayer && blocked(serverPlayer)) {
            cancel(pal);
            return;
        }
        pal.m_20242_(false);
        double horizontal = pal.m_20182_().m_82546_(ride.observed).m_165924_();
        ride.observed = pal.m_20182_();
        // A step that is not finite or is longer than 1.25 blocks counts as zero. A 10-block
        // teleport therefore doesn't jolt the gait or the clock.
        if (!Double.isFinite(horizontal) || horizontal > 1.25D) horizontal = 0D;
        if (!pal.m_9236_().f_46443_) {
            pal.m_21573_().m_26573_();
            pal.m_6710_(null);
            ride.horizontalSpeed = horizontal;
            ride.nativeSprint = player.m_20142_();
            int gait = PalWeaponMountGait.fromTravel(horizontal, ride.nativeSprint);
            // began resets on each gait change, so the pose age counts from that change. A switch
            // at tick 400 gives age 3 at tick 403, and Math.max keeps the age from going negative.
            if (gait != ride.gait) {
                ride.gait = gait;
                ride.began = pal.f_19797_;
            }
            pal.setWeaponMountPose(ride.gait, Math.max(0, pal.f_19797_ - ride.began));
            // Recoil drains by one per tick until it reaches zero.
            if (pal.getWeaponRecoil() > 0) {
                pal.setWeaponRecoil(pal.getWeaponRecoil() - 1);
            }
        }
        int phaseGait = pal.getWeaponMountGait();
        // The phase clock follows the synced gait getter, so both sides key off the same gait. On
        // a change, the clock restarts at 0, or at the synced phase when f_46443_ is set. Previous
        // and current are set equal so interpolation doesn't jump.
        if (ride.phaseGait != phaseGait) {
            ride.phaseGait = phaseGait;
            ride.phaseTick = ride.previousPhaseTick = pal.m_9236_().f_46443_
                    ? pal.getWeaponMountPhase() : 0D;
            // Hold the new gait's start pose for two ticks before advancing the clock.
            ride.transitionTicks = 2;
        }
        // The old value is copied before any advance, so animationTick interpolates across exactly
        // one tick's step.
        ride.previousPhaseTick = ride.phaseTick;
        // Gait 0 advances one unit per tick. Other gaits advance by distance travelled through the
        // species profile. grounded still holds the previous tick's value here, so the first tick
        // after landing also holds the clock.
        if (ride.transitionTicks > 0) {
            ride.transitionTicks--;
        } else if (phaseGait == 0) {
            ride.phaseTick += 1D;
        } else if (!pal.m_20096_() || !ride.grounded || pal.m_20069_()
                || !pal.getCombatPose().isEmpty()) {
            // The clock holds while airborne, in water or in a combat pose.
        } else {
            var profile = PalLocomotionProfiles.get("animation.palforge."
                    + pal.getSpeciesId().m_135815_() + ".partner_"
                    + PalWeaponMountRules.gaitName(phaseGait));
            // Every nonzero gait of every mount species needs a profile under this key. Without
            // one, tick throws.
            if (profile == null) throw new IllegalStateException("Missing mounted locomotion profile");
            ride.phaseTick += PalLocomotionClock.advance(horizontal,
                    profile.durationSeconds(), profile.distancePerCycle());
        }
        ride.grounded = pal.m_20096_();
        // Only the side without the f_46443_ flag publishes the phase, and the other side seeds
        // from it.
        if (!pal.m_9236_().f_46443_) pal.setWeaponMountPhase(ride.phaseTick);
        String species = pal.getSpeciesId().m_135815_();
        if (PalWeaponMountRules.hasSeatSurface(species)) {
            double[] target = PalWeaponMountRules.seatPose(species, phaseGait, ride.phaseTick);
            // On a gait change, the seat blends from the last pose over two ticks. alpha is 0,
            // then 0.5, then the target is used as is. For example, an old value of 0.2 and a
            // target of 0.6 give 0.2, then 0.4, then 0.6. On the first gait, seatFrom is null and
            // no blend happens.
            if (ride.seatGait != phaseGait) {
                ride.seatFrom = ride.seatPose; ride.seatGait = phaseGait; ride.seatBlendTick = 0;
            }
            double alpha = ride.seatBlendTick / 2D;
            ride.seatBlendTick = Math.min(2,
                    ride.seatBlendTick + 1);
            if (ride.seatFrom != null && alpha < 1D) for (int index = 0; index < target.length;
                    index++) target[index] = ride.seatFrom[index] + (target[index]
                            - ride.seatFrom[index]) * alpha;
            ride.seatPose = target;
        }
    }

    /**
     * Linear interpolation with partialTick clamped to [0, 1]. For example, previous 10, current
     * 10.5 and partial 0.4 give 10.2. Without a Ride, it falls back to the synced mount age.
     */
    public static double animationTick(PalEntity pal, float partialTick) {
        Ride ride = current(pal);
        return ride == null ? pal.getWeaponMountAge()
                : ride.previousPhaseTick + (ride.phaseTick - ride.previousPhaseTick)
                        * Math.max(0D, Math.min(1D, partialTick));
    }

    /**
     * Tension must lie in 0..100. Each request that reaches a Ride is counted, even if it is
     * refused afterwards. jumpTick allows at most one jump per entity tick.
     */
    public static boolean jump(PalEntity pal, int tension) {
        if (tension < 0 || tension > 100 || !isMounted(pal)) return false;
        Ride ride = current(pal);
        if (ride == null) return false;
        ride.jumpRequests++;
        if (ride.jumpTick == pal.f_19797_ || !PalDeerMountService.grounded(pal)
                || pal.m_20072_() || !pal.getCombatPose().isEmpty() || !jumpClear(pal)) return false;
        if (pal.m_146895_() instanceof ServerPlayer serverPlayer && blocked(serverPlayer)) return false;
        ride.jumpTick = pal.f_19797_;
        if (pal.m_6109_()) {
            var velocity = pal.m_20184_();
            // At 90 or above, full jump strength applies. Below that, the scale runs from 0.4
            // upward, so tension 45 gives 0.4 + 0.6 × 0.5 = 0.7.
            double scale = tension >= 90 ? 1D : 0.4D + 0.6D * tension / 90D;
            pal.m_20334_(velocity.f_82479_,
                    PalWeaponMountRules.get(pal.getSpeciesId().m_135815_()).jump() * scale,
                    velocity.f_82481_);
            pal.f_19812_ = true;
        }
        // Counted as a jump even when m_6109_ is false and no velocity is set.
        ride.jumps++;
        return true;
    }

    /** Softens the fall of an airborne mounted mossanda; horizontal motion is untouched. */
    public static void prepareTravel(PalEntity pal) {
        if (!isMounted(pal) || !pal.m_6109_() || pal.m_20072_()
                || !pal.getSpeciesId().m_135815_().startsWith("mossanda")) return;
        if (!pal.m_20096_()) {
            var velocity = pal.m_20184_();
            // The lift is min(0.06, −vy − 0.02), which never pushes the fall past −0.02. A fall of
            // −0.05 becomes −0.02, and −0.2 becomes −0.14.
            if (velocity.f_82480_ < -0.02D) {
                pal.m_20256_(velocity.m_82520_(0D,
                        Math.min(0.06D, -velocity.f_82480_ - 0.02D), 0D));
            }
        }
    }

    /**
     * Rejects boxes outside the level's height bounds. It then checks one BlockPos per 16-block
     * column cell the box touches. The 1.0E-3 trim keeps a box ending exactly at x = 32 from also
     * testing the cell that starts there.
     */
    private static boolean loaded(PalEntity pal, AABB box) {
        if (box.f_82289_ < pal.m_9236_().m_141937_()
                || box.f_82292_ > pal.m_9236_().m_151558_()) return false;
        for (int x = (int) Math.floor(box.f_82288_) >> 4;
                x <= (int) Math.floor(box.f_82291_ - 1.0E-3D) >> 4; x++) {
            for (int z = (int) Math.floor(box.f_82290_) >> 4;
                    z <= (int) Math.floor(box.f_82293_ - 1.0E-3D) >> 4; z++) {
                if (!pal.m_9236_().m_46805_(new BlockPos(x << 4, (int) box.f_82289_, z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Two boxes must both be loaded and pass m_45756_ with the pal excluded. One is a 0.6 × 1.8
     * rider box at the seat origin, and the other is the mounted footprint around the pal.
     */
    public static boolean seatClear(PalEntity pal) {
        PalWeaponMountRules.Rule rule = PalWeaponMountRules.get(pal.getSpeciesId().m_135815_());
        if (rule == null) return false;
        var origin = seatOrigin(pal);
        var player = new AABB(origin.x() - .3D, origin.y(), origin.z() - .3D,
                origin.x() + .3D, origin.y() + 1.8D, origin.z() + .3D);
        float width = PalWeaponMountRules.mountedWidth(rule.species());
        float height = PalWeaponMountRules.mountedHeight(rule.species());
        var mount = new AABB(pal.m_20185_() - width / 2F, pal.m_20186_(), pal.m_20189_() - width / 2F,
                pal.m_20185_() + width / 2F, pal.m_20186_() + height, pal.m_20189_() + width / 2F);
        return loaded(pal, player) && loaded(pal, mount)
                && pal.m_9236_().m_45756_(pal, player)
                && pal.m_9236_().m_45756_(pal, mount.m_82406_(1.0E-3D));
    }

    public static PalMountSeatCoordinates.Origin seatOrigin(PalEntity pal) {
        String species = pal.getSpeciesId().m_135815_();
        var rule = PalWeaponMountRules.get(species);
        // Species without a seat surface use fixed rule offsets from the pal's position and yaw.
        // The others add the animated pelvis offset.
        if (!PalWeaponMountRules.hasSeatSurface(species)) {
            return PalMountSeatCoordinates.playerOrigin(pal.m_20185_(), pal.m_20186_(),
                    pal.m_20189_(), pal.m_146908_(), rule.seatY(), rule.seatZ());
        }
        Ride ride = current(pal);
        // Prefers the blended pose that tick stored. With no Ride yet, as during mount's seat
        // check, the pose is computed from the synced gait at partial tick 1.
        double[] pose = ride != null && ride.seatPose != null ? ride.seatPose
                : PalWeaponMountRules.seatPose(species, pal.getWeaponMountGait(),
                        animationTick(pal, 1F));
        double bodyYaw = pal.m_146895_() instanceof Player player
                ? PalMountSeatSurface.bodyYaw(pal.f_20883_, player.f_20885_) : pal.f_20883_;
        var pelvis = PalWeaponMountRules.physicalSeat(species, pose, pal.f_20883_, bodyYaw).pelvis();
        return new PalMountSeatCoordinates.Origin(pal.m_20185_() + pelvis.x(),
                pal.m_20186_() + PalMountSeatCoordinates.playerOriginY(pelvis.y()),
                pal.m_20189_() + pelvis.z());
    }

    private static boolean jumpClear(PalEntity pal) {
        // Tests the space the pal would rise into by shifting its own box up 0.6 blocks.
        AABB box = pal.m_20191_().m_82386_(0D, .6D, 0D);
        return loaded(pal, box) && pal.m_9236_().m_45756_(pal, box);
    }

    /**
     * Navigation and m_6210_ are touched only when a Ride actually existed. Synced pose, phase and
     * recoil are reset only when f_46443_ is unset, and the other side receives them.
     */
    public static void cancel(PalEntity pal) {
        if (!species(pal)) return;
        Ride prior = RIDES.remove(pal);
        if (!pal.m_9236_().f_46443_) PartnerWeaponController.cancelSource(pal);
        if (pal.m_20160_()) pal.m_20153_();
        if (prior != null) {
            pal.m_21573_().m_26573_();
            pal.m_6210_();
        }
        if (!pal.m_9236_().f_46443_) {
            pal.setWeaponMountPose(0, 0);
            pal.setWeaponMountPhase(0D);
            pal.setWeaponRecoil(0);
        }
        pal.m_20242_(false);
    }

    public static void cancel(Player player) {
        if (player.m_20202_() instanceof PalEntity pal && species(pal)) cancel(pal);
        // Also ends rides this player owns on pals it no longer sits on. They are matched by the
        // same server, or by the same level for a player that is not a ServerPlayer.
        for (PalEntity pal : RIDES.keys()) {
            Ride ride = RIDES.get(pal);
            boolean sameWorld = player instanceof ServerPlayer serverPlayer
                    ? pal.m_9236_() instanceof ServerLevel level
                            && level.m_7654_() == serverPlayer.f_8924_
                    : pal.m_9236_() == player.m_9236_();
            if (ride != null && sameWorld && ride.owner.equals(player.m_20148_())) cancel(pal);
        }
    }

    public record Diagnostics(boolean admitted, boolean physicalGround, int jumpRequests,
            int jumps, int gait, int age, double horizontalBlocksPerTick, boolean nativeSprint) {}

    /**
     * Without a current Ride, the counters and speed read zero and admitted is false.
     */
    public static Diagnostics diagnostics(PalEntity pal) {
        Ride ride = current(pal);
        return new Diagnostics(ride != null, PalDeerMountService.grounded(pal),
                ride == null ? 0 : ride.jumpRequests, ride == null ? 0 : ride.jumps,
                pal.getWeaponMountGait(), pal.getWeaponMountAge(),
                ride == null ? 0D : ride.horizontalSpeed,
                ride != null && ride.nativeSprint);
    }

    /**
     * Only current compares the final fields, which fix which pal, owner and dimension the ride
     * belongs to. The rest is per-tick state written by tick and jump.
     */
    private static final class Ride {
        final UUID owner;
        final UUID pal;
        final int generation;
        final String dimension;
        Vec3 observed;
        double horizontalSpeed, previousPhaseTick, phaseTick;
        boolean nativeSprint, grounded;
        /**
         * The gait fields start at −1, so the first tick treats the gait as new. jumpTick starts
         * at −100, so no early tick counts as already jumped.
         */
        int phaseGait = -1, transitionTicks, seatBlendTick, gait, began,
                jumpTick = -100, jumpRequests, jumps;
        double[] seatPose, seatFrom;
        int seatGait = -1;

        Ride(PalEntity pal, Player player) {
            owner = player.m_20148_();
            this.pal = pal.getPalId();
            generation = pal.getPalGeneration();
            dimension = pal.m_9236_().m_46472_().m_135782_().toString();
            observed = pal.m_20182_();
            began = pal.f_19797_;
            grounded = pal.m_20096_();
            // A Ride built lazily on the f_46443_ side starts from the synced gait and phase. It
            // therefore continues the clock instead of restarting it.
            if (pal.m_9236_().f_46443_) phaseGait = pal.getWeaponMountGait();
            if (pal.m_9236_().f_46443_) phaseTick = previousPhaseTick = pal.getWeaponMountPhase();
        }
    }
}
