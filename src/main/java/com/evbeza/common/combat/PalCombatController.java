/*
 * Runs server-side combat for pal entities. Each tick call either continues the running cast or
 * picks an attack, moves the pal into spacing, and starts a cast once range, sight and facing
 * allow. The cast's animation clock then drives melee sweeps, projectile releases, ground
 * patterns, mines, barriers and delayed follow-ups. Per-pal progress lives in a State in a weak
 * map keyed by the entity, beside static maps for owned cooldowns and status build-up meters;
 * ensureServer empties all three when a different server object appears. Every path into a cast
 * goes through beginCast, which issues a fresh cast token; castLive and flightAuthority compare
 * against it so loops stop once a cast ends, the state is replaced or the pal stops being a valid
 * actor.
 */
package com.evbeza.common.combat;

import com.evbeza.common.base.BaseDefenseService;
import com.evbeza.common.breeding.BreedingRules;
import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.combat.wild.PalWildController;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.partner.RosterPartnerData;
import com.evbeza.common.partner.RosterPartnerJournal;
import com.evbeza.common.partner.RosterPartnerService;
import com.evbeza.common.player.PalDeerMountService;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalMountSeatCoordinates;
import com.evbeza.common.progression.PalTrainerAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * All members are static and shared across every pal on the active server. The maps below are
 * plain collections, so each entry point reads and writes them directly, with no locking of its
 * own.
 */
public final class PalCombatController {
    /**
     * Upper bound on live State entries. When it is reached, tick simply does not create a state
     * (the pal stays idle that tick), and the request methods return false. load puts its state
     * without checking this bound.
     */
    private static final int MAX_ACTORS = 128;
    /**
     * Global projectile budget, counted across every State by activeFlights. release refuses a
     * whole batch that would overflow it, split children only spawn while the total stays within
     * it, and tickFlights iterates at most this many flights per snapshot.
     */
    private static final int MAX_PROJECTILES = 96;
    /**
     * Limit on entities examined per contact test. In tickFlights a flight whose search box holds
     * more candidates than this is removed without hitting anything; the area-strike loop in
     * animate skips the crowd entirely.
     */
    private static final int MAX_CONTACT_CANDIDATES = 32;
    /**
     * Level ticks a mounted skill waits between requestMountedSkill and beginCast. During the
     * wait, tickMountedPreparation publishes ages 0 to 3 through setElphidranCastPreparationAge.
     */
    private static final int ELPHIDRAN_PREPARATION_TICKS = 4;
    /**
     * Minimum gap between navigation requests in approach. Setting lastPath to now minus this
     * value forces a repath on the next approach call. NavigationOwnership also uses it as the
     * window in which a displaced route may be reinstalled.
     */
    private static final int APPROACH_REPATH_TICKS = 10;
    /**
     * How long a target is kept without a refresh. Successful hits, and wild pals seeing their
     * target on a 20-tick beat, push threatUntil this far ahead; once it lapses the target is
     * dropped.
     */
    private static final int THREAT_TICKS = 300;
    /**
     * Initial threat window for chillet, returned by threatTicks. Hits still refresh with
     * THREAT_TICKS.
     */
    private static final int CHILLET_THREAT_TICKS = 600;
    /**
     * For chillet, validTarget replaces the leash check with this plain pal-to-target distance,
     * compared squared (28 * 28 = 784).
     */
    private static final double CHILLET_FORGET_RANGE = 28.0;
    /**
     * Leash radius, compared squared (576). validTarget requires both pal and target within it of
     * the leash center, and withinMovementBounds keeps approach and root-motion destinations
     * within it of the combat anchor.
     */
    private static final double LEASH = 24.0;
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere. Lookups
     * use the map's key equality on the PalEntity object.
     */
    private static final Map<PalEntity, State> STATES = new WeakHashMap<>();
    /**
     * Keyless-attack cooldown deadlines per pal id, on the server's m_129921_ counter rather than
     * level time. Because it is keyed by pal id, a new State for the same pal (after clear or
     * load) still waits out the remaining cooldown. Entries are pruned every 600 ticks in
     * ensureServer.
     */
    private static final Map<UUID, Long> OWNED_COOLDOWNS = new HashMap<>();
    /**
     * One build-up meter exists per level, victim and status kind, so two attacks applying the
     * same kind add into the same meter.
     */
    private record StatusKey(ServerLevel level, UUID victim, String kind) {}
    /**
     * value is the accumulated build-up; until is the level time after which acceptedStatus treats
     * the meter as empty and ensureServer may prune it.
     */
    private record StatusMeter(double value, long until) {}
    /**
     * Bounded at 192 entries: acceptedStatus skips creating new meters once that many exist,
     * though it still updates existing ones.
     */
    private static final Map<StatusKey, StatusMeter> STATUS_METERS = new HashMap<>();
    /**
     * Server whose data the static maps currently describe; ensureServer and stop compare against
     * it by identity.
     */
    private static MinecraftServer activeServer;
    /**
     * Server m_129921_ value at the last OWNED_COOLDOWNS prune.
     */
    private static long lastCooldownPrune;
    /**
     * Server m_129921_ value at the last STATUS_METERS prune.
     */
    private static long lastMeterPrune;

    private PalCombatController() {}

    public static void tick(PalEntity pal) {
        // Combat runs only on server levels; client copies never get a State.
        if (!(pal.m_9236_() instanceof ServerLevel level)) return;
        // ensureServer must run before any static map is read, so the first tick on a new server
        // starts from empty maps.
        ensureServer(level.m_7654_());
        // While RosterPartnerService reports the pal active, the controller returns before
        // anything else, including the terrain tick below.
        if (RosterPartnerService.active(pal)) return;
        PalCombatTerrain.tick(level, pal);
        // Species without combat data still get the terrain tick above but never fight.
        PalCombatData.Attack archetype = PalCombatData.forSpecies(pal.getSpeciesId().m_135815_());
        if (archetype == null) return;
        // m_6084_ false or m_213877_ true drops the state and its flights.
        if (!pal.m_6084_() || pal.m_213877_()) {
            clear(pal);
            return;
        }
        // A tame pal that is not the active projection loses its state and its m_6710_ target.
        if (!activeProjection(pal)) {
            clear(pal);
            pal.m_6710_(null);
            return;
        }
        // cancelForOrders returns before touching navigation for fleeing pals, so the flee
        // movement keeps control.
        if (PalWildController.isFleeing(pal)) {
            cancelForOrders(pal);
            return;
        }
        State existing = STATES.get(pal);
        // Mounted branch: a rider either owns the pal's flights (mountedFlightOwner) or has a
        // skill preparation pending. Once set, mountedFlightOwner keeps the pal in this branch
        // until clear removes the state, since finishCast leaves it untouched.
        if (existing != null
                && (existing.mountedFlightOwner != null || existing.mountedPreparation != null)) {
            // tick may be called more than once per level tick; only the first call for a given
            // time does work.
            if (existing.lastTick == level.m_46467_()) return;
            existing.lastTick = level.m_46467_();
            // While a preparation is pending, the rider comes from the preparation record;
            // otherwise from the stored flight owner.
            UUID mountOwner = existing.mountedPreparation == null
                    ? existing.mountedFlightOwner
                    : existing.mountedPreparation.rider().m_20148_();
            ServerPlayer rider = level.m_7654_().m_6846_().m_11259_(mountOwner);
            boolean deerMount = PalDeerMountService.isMounted(pal);
            // Any loss of ride authority clears the whole state, discarding flights and mines:
            // rider offline, not owning the deer or elphidran ride, reporting m_5833_ or m_5803_,
            // frozen, or dodging on a deer.
            if (rider == null
                    || (deerMount
                            ? !PalDeerMountService.ownsRide(pal, rider)
                            : !PalElphidranMountService.ownsRide(pal, rider))
                    || rider.m_5833_() || rider.m_5803_()
                    || PalFreezeService.isFrozen(rider)
                    || (deerMount && PalDodgeService.isActive(rider))) {
                clear(pal);
                return;
            }
            // m_20072_ or m_6069_ cancels a pending preparation and ends any cast, but the
            // flights, mines and patterns below keep ticking.
            if (pal.m_20072_() || pal.m_6069_()) {
                clearMountedPreparation(pal, existing);
                if (existing.castAttack != null) finishCast(pal, existing);
            }
            // Projectiles, mines, barriers and follow-ups advance every tick regardless of cast
            // state.
            tickFlights(level, pal, existing);
            tickMines(level, pal, existing);
            tickPersistentPatterns(level, pal, existing);
            // A pending preparation takes priority; no cast frame runs until it fires or is
            // cancelled.
            if (existing.mountedPreparation != null) {
                tickMountedPreparation(level, pal, existing, rider);
                return;
            }
            if (existing.castAttack != null) {
                // Elapsed is clamped so a huge gap cannot overflow the int cast clock.
                int elapsed = (int) Math.min(Integer.MAX_VALUE, level.m_46467_() - existing.castStarted);
                // Once elapsed reaches castTicks the cast ends; otherwise one animation frame
                // runs.
                if (elapsed >= existing.castAttack.castTicks()) finishCast(pal, existing);
                else {
                    // On a deer, the pal turns toward the rider's yaw at the motion's turn rate
                    // (12 degrees per tick without a motion) and the body yaw is copied to match.
                    if (deerMount) {
                        pal.m_146922_(Mth.m_14148_(pal.m_146908_(), rider.m_146908_(),
                                (float) motionTurn(existing.castAttack)));
                        pal.f_20883_ = pal.m_146908_();
                    }
                    LivingEntity target = living(level, existing.castTarget);
                    // For a deer cast, an invalid target is replaced by null so the frame aims at
                    // the stored mountedAim instead.
                    if (deerMount && target != null && !validTarget(pal, target, existing.anchor)) {
                        target = null;
                    }
                    animate(level, pal, target, existing, existing.castAttack, elapsed);
                }
            }
            // The mounted branch never falls through to autonomous targeting.
            return;
        }
        // Partner casts that have finished keep ticking their leftovers under the partner owner.
        // Only when flights, mines, follow-ups and barriers are all empty is the partner link
        // dropped, so validTarget stops using permitsPartner. While the partner cast is still
        // running, castAttack is set and the normal path below handles it.
        if (existing != null && existing.partnerOwner != null && existing.castAttack == null) {
            tickFlights(level, pal, existing);
            tickMines(level, pal, existing);
            tickPersistentPatterns(level, pal, existing);
            if (existing.flights.isEmpty() && existing.mines.isEmpty()
                    && existing.followups.isEmpty() && existing.barriers.isEmpty()) {
                existing.partnerOwner = null;
                existing.targetId = null;
                pal.m_6710_(null);
            }
            return;
        }
        // A running cast pins the attack so a skill change cannot swap it mid-cast.
        if (existing != null && existing.castAttack != null) {
            archetype = existing.castAttack;
        } else if (PalCombatData.hasArsenal(archetype.species())) {
            // Arsenal species pick among equipped skills by distance to the current m_5448_
            // target.
            PalCombatData.Attack chosen = chooseSkill(pal, existing, level, pal.m_5448_());
            if (chosen == null) {
                // With nothing equipped, movement is stopped only when combat plausibly owns it: a
                // live target, an active cast or engagement, or a current path this state issued.
                // Navigation started by other code is otherwise left running.
                cancelForOrders(pal, emptyLoadoutRetiresMovement(
                        existing, pal.m_5448_() != null, pal.m_21573_().m_26570_()));
                return;
            }
            archetype = chosen;
            // Skills differ in spacing, so a new choice discards the approach goal and any
            // projectile-spacing hold.
            if (existing != null && !chosen.id().equals(existing.selectedSkill)) {
                existing.selectedSkill = chosen.id();
                existing.goal = null;
                existing.goalTick = 0L;
                existing.spacingUntil = 0L;
            }
        }
        // Base workers that are not defending, and pals whose m_146895_ is a Player, stand down
        // unless a deer mounted cast is running. The state is kept so readyAt survives.
        if (((pal.isBaseWorker() && !BaseDefenseService.isDefending(pal))
                || pal.m_146895_() instanceof Player)
                && (existing == null || existing.mountedRider == null)) {
            if (existing != null) {
                finishCast(pal, existing);
                retireFlights(existing);
                existing.mines.clear();
                existing.barriers.clear();
                existing.followups.clear();
                existing.targetId = null;
            }
            pal.m_6710_(null);
            return;
        }
        PalCombatData.Attack attack = archetype;
        State state = existing;
        // A new state starts at the pal's position, or at the base anchor for workers.
        if (state == null) {
            // At MAX_ACTORS the pal stays idle this tick rather than evicting another state.
            if (STATES.size() >= MAX_ACTORS) return;
            state = new State();
            state.anchor = pal.isBaseWorker() ? BaseDefenseService.anchor(pal) : pal.m_20182_();
            // readyAt starts at now plus initialDelay. A tame pal also waits out any
            // OWNED_COOLDOWNS deadline, converted from the server counter into level time.
            // Example: deadline 5000, counter 4900, level time 20000 gives readyAt of at least
            // 20100.
            state.readyAt = level.m_46467_() + initialDelay(attack);
            if (pal.isTame() && pal.getPalId() != null) {
                long remaining = Math.max(0L, OWNED_COOLDOWNS.getOrDefault(pal.getPalId(), 0L)
                        - level.m_7654_().m_129921_());
                state.readyAt = Math.max(state.readyAt, level.m_46467_() + remaining);
            }
            STATES.put(pal, state);
        }
        long now = level.m_46467_();
        // Second guard for the same level time on the non-mounted path.
        if (state.lastTick == now) return;
        state.lastTick = now;
        // Deer mounted cast started by requestMountedAntlersAttack. It has no target and follows
        // the rider's facing, and it ends when the rider loses authority, m_20072_ reports true,
        // or elapsed reaches castTicks.
        if (state.mountedRider != null) {
            ServerPlayer rider = level.m_7654_().m_6846_().m_11259_(state.mountedRider);
            int elapsed = (int) Math.min(Integer.MAX_VALUE, now - state.castStarted);
            if (rider == null || !PalDeerMountService.ownsRide(pal, rider)
                    || rider.m_5803_() || rider.m_5833_()
                    || PalFreezeService.isFrozen(rider)
                    || PalDodgeService.isActive(rider)
                    || pal.m_20072_() || elapsed >= attack.castTicks()) {
                // stopCharge keeps a deer from coasting on leftover charge velocity once the cast
                // ends.
                finishCast(pal, state);
                stopCharge(pal);
                return;
            }
            pal.m_146922_(Mth.m_14148_(pal.m_146908_(), rider.m_146908_(), (float) motionTurn(attack)));
            pal.f_20883_ = pal.m_146908_();
            animate(level, pal, null, state, attack, elapsed);
            return;
        }
        // Non-chillet pals drop everything when m_20072_ or m_6069_ reports true; any pal being
        // captured does too. threatUntil is reset so the target is not resumed.
        if ((!"chillet".equals(attack.species()) && (pal.m_20072_() || pal.m_6069_()))
                || PalCaptureService.isCapturing(pal)) {
            finishCast(pal, state);
            retireFlights(state);
            state.mines.clear();
            state.barriers.clear();
            state.followups.clear();
            state.targetId = null;
            state.threatUntil = 0L;
            pal.m_6710_(null);
            return;
        }
        // Persistent effects advance before target checks, so flights already fired keep moving
        // even after the target is lost.
        tickFlights(level, pal, state);
        tickMines(level, pal, state);
        tickPersistentPatterns(level, pal, state);
        // During a cast the committed castTarget UUID is resolved instead of m_5448_, so the pal
        // cannot be redirected mid-cast.
        LivingEntity target = state.castTarget == null ? pal.m_5448_() : living(level, state.castTarget);
        // Idle pals with nothing engaged do no further work.
        if (target == null && state.targetId == null && state.castTarget == null) return;
        // A target that fails validTarget ends the cast and resets the whole approach and dodge
        // state before stopping movement.
        if (!validTarget(pal, target, state.anchor)) {
            finishCast(pal, state);
            state.targetId = null;
            state.threatUntil = 0L;
            state.goal = null;
            state.goalTarget = null;
            state.dodge = null;
            state.dodgeUntil = 0L;
            state.approachAttempt = 0;
            state.approachOrigin = null;
            state.stuckSince = -1L;
            pal.m_6710_(null);
            stopMovement(pal, attack);
            return;
        }
        // Cast in progress: the pal stays on the cast clock until it expires or a chillet missile
        // loses its trajectory.
        if (state.castTarget != null) {
            int elapsed = (int) Math.min(Integer.MAX_VALUE, now - state.castStarted);
            boolean chillet = "chillet_ice_missile".equals(attack.id());
            // Chillet missiles abort when the target moves beyond range + 2 (range 10 aborts past
            // 12) or when the mouth locator at the current frame has no clear line to the target's
            // box center.
            boolean lostTrajectory = chillet
                    && pal.m_20182_().m_82554_(target.m_20182_()) > attack.range() + 2.0
                    || (chillet && !visible(level, pal,
                            worldPoint(pal, attack.point("mouth", elapsed)),
                            target.m_20191_().m_82399_()));
            if (elapsed >= attack.castTicks() || lostTrajectory) {
                finishCast(pal, state);
                // Only attacks with a motion had a charge velocity to damp.
                if (attack.motion() != null) stopCharge(pal);
                return;
            }
            // Jetragon casts hold position in the air through m_20242_ and a zeroed m_20256_
            // velocity.
            if ("jetragon".equals(attack.species())) {
                pal.m_20242_(true);
                pal.m_20256_(Vec3.f_82478_);
            }
            PalCombatData.Motion motion = attack.motion();
            // A charge runs between motion.start and motion.end inclusive; with stopOnHit it ends
            // at the first contact, which strike records in chargeHit.
            boolean charging = motion != null && elapsed >= motion.start() && elapsed <= motion.end()
                    && (!motion.stopOnHit() || !state.chargeHit);
            // Turning toward the target is skipped while charging or when root motion is authored,
            // because those steer with their own heading.
            if (!charging && attack.rootMotion().length == 0) face(pal, target, 12.0);
            animate(level, pal, target, state, attack, elapsed);
            return;
        }
        // Switching targets restarts the threat timer and the approach. lastPath is back-dated so
        // the next approach repaths immediately. Wild pals re-anchor at their current position, so
        // the leash is measured from where this fight began.
        if (state.targetId == null || !state.targetId.equals(target.m_20148_())) {
            state.targetId = target.m_20148_();
            state.threatUntil = now + threatTicks(attack);
            state.lastPath = now - APPROACH_REPATH_TICKS;
            state.approachOrigin = null;
            state.stuckSince = -1L;
            state.goal = null;
            state.goalTarget = null;
            state.approachAttempt = 0;
            if (!pal.isTame()) state.anchor = pal.m_20182_();
        }
        // Wild non-chillet pals refresh threat every 20 level ticks while they have a clear line
        // from 0.55 of m_20206_ to the target's box center.
        if (!pal.isTame() && !"chillet".equals(attack.species()) && now % 20L == 0L
                && visible(level, pal, pal.m_20182_().m_82520_(0.0, pal.m_20206_() * 0.55, 0.0),
                        target.m_20191_().m_82399_())) state.threatUntil = now + THREAT_TICKS;
        // When threat lapses without a refresh, the pal forgets the target and stops.
        if (now > state.threatUntil) {
            pal.m_6710_(null);
            state.targetId = null;
            state.threatUntil = 0L;
            stopMovement(pal, attack);
            return;
        }
        // Turns at most 12 degrees per tick toward the target each tick it is engaged.
        face(pal, target, 12.0);
        boolean chillet = "chillet_ice_missile".equals(attack.id());
        // Dodging is only considered against other pals, and never for the chillet missile.
        if (!chillet && target instanceof PalEntity targetPal) {
            boolean visible = visible(level, pal,
                    pal.m_20182_().m_82520_(0.0, pal.m_20206_() * 0.55, 0.0), target.m_20191_().m_82399_());
            // The id string only feeds its length parity into the dodge side: length % 2 * 2 - 1
            // gives +1 for odd lengths and -1 for even. Example: "wild:" plus a 36-character UUID
            // is 41 characters, so +1.
            String id = pal.isTame()
                    ? pal.getOwnerUUID() + ":" + pal.getPalId()
                    : "wild:" + pal.getPalId();
            Vec3 dodge = PalCombatTactics.dodgeGoal(pal.m_20182_(), target.m_20182_(),
                    target.m_146908_(), visible, !targetPal.getCombatPose().isEmpty(),
                    targetPal.getCombatAge() / 20.0, now, state.nextDodge, id.length() % 2 * 2 - 1);
            // A dodge goal is honored for 16 ticks, the next dodge cannot come sooner than 60
            // ticks, and the path is renewed immediately toward it.
            if (dodge != null) {
                state.dodge = dodge;
                state.dodgeUntil = now + 16L;
                state.nextDodge = now + 60L;
                state.lastPath = now - APPROACH_REPATH_TICKS;
            }
        }
        // The chillet missile measures full 3D distance; others use horizontal distance only.
        Vec3 offset = pal.m_20182_().m_82546_(target.m_20182_());
        double horizontal = chillet ? offset.m_82553_() : Math.hypot(offset.f_82479_, offset.f_82481_);
        // Projectile and pattern attacks back off when the target is too close. The threshold is
        // 3.5 for the chillet missile, otherwise max(1.5, approachDistance * 0.55). Example:
        // approachDistance 8 gives 4.4.
        boolean projectileSpacing = ("projectile".equals(attack.kind()) || "pattern".equals(attack.kind()))
                && horizontal < (chillet ? 3.5
                        : Math.max(1.5, attack.approachDistance() * 0.55));
        // Spacing is held for 16 ticks, so the pal finishes backing off instead of flickering
        // between approaching and casting.
        if (projectileSpacing && !chillet) state.spacingUntil = now + 16L;
        // While spacing or dodging, approach moves toward the spacing or dodge goal rather than
        // casting.
        if (projectileSpacing || (!chillet && (now < state.spacingUntil || (state.dodge != null && now < state.dodgeUntil)))) {
            approach(level, pal, target, attack, state, now);
            return;
        }
        // Out of cast position. If only facing is off by more than 35 degrees while the target is
        // visible and within range, the pal stands still and lets face turn it instead of walking.
        if (!canCast(level, pal, target, attack)) {
            if (PalCombatTactics.facingError(pal.m_146908_(), pal.m_20182_(),
                            target.m_20182_()) > 35.0
                    && visible(level, pal,
                            pal.m_20182_().m_82520_(0.0, pal.m_20206_() * 0.55, 0.0),
                            target.m_20191_().m_82399_())
                    && pal.m_20182_().m_82554_(PalCombatTactics.closestPoint(pal.m_20182_(),
                            target.m_20191_())) <= attack.range()) {
                stopMovement(pal, attack);
                return;
            }
            approach(level, pal, target, attack, state, now);
            return;
        }
        // In position: movement halts every tick, and the cast starts only once both the shared
        // readyAt and the per-skill cooldown allow.
        stopMovement(pal, attack);
        if (now >= state.readyAt && skillReady(pal, state, level, attack)) beginCast(level, pal, target, state, attack, now);
    }

    /**
     * Commits a cast and resets all per-cast bookkeeping. It returns false only when TrainerData
     * refuses the durable cooldown commit, and in that case nothing in the state has changed yet.
     */
    private static boolean beginCast(ServerLevel level, PalEntity pal, LivingEntity target, State state,
            PalCombatData.Attack attack, long now) {
        if ("jetragon".equals(attack.species())) pal.m_20242_(true);
        // Skill-keyed attacks outside the partner table get a durable cooldown on overworld time,
        // covering cast plus cooldown. Example: overworld time 1000, castTicks 30, cooldown 200
        // gives 1230. Tame pals commit it through TrainerData; wild pals keep it in skillReadyAt,
        // which save and load carry.
        if (!PalCombatData.partnerAttacks().containsKey(attack.id()) && !attack.skillKey().isEmpty()) {
            long overworldNow = level.m_7654_().m_129783_().m_46467_();
            long durableCooldownUntil = overworldNow + attack.castTicks()
                    + attack.cooldownTicks();
            if (pal.isTame()) {
                if (!TrainerData.get(level.m_7654_()).commitSkillCooldown(
                        pal.getOwnerUUID(), pal.getPalId(), pal.getPalGeneration(),
                        pal.m_20148_(), attack.id(), overworldNow, durableCooldownUntil)) {
                    return false;
                }
            } else {
                state.skillReadyAt.put(attack.id(), durableCooldownUntil);
            }
        }
        // lastLaunch is reset so launch diagnostics only describe this cast.
        state.castAttack = attack;
        state.lastLaunch = null;
        // Targetless casts aim at mountedAim; anchored patterns later reuse castAim as their fixed
        // point.
        state.castAim = target == null ? state.mountedAim : target.m_20182_();
        state.rootYaw = pal.m_146908_();
        state.castTarget = target == null ? null : target.m_20148_();
        // A fresh token makes castLive fail for any loop still holding the previous cast's token.
        state.castToken = UUID.randomUUID();
        state.castStarted = now;
        // Skill-keyed attacks block the shared readyAt only for the cast itself, because their
        // cooldown is tracked per skill; keyless attacks add their cooldown here.
        state.readyAt = now + attack.castTicks() + (attack.skillKey().isEmpty()
                ? attack.cooldownTicks() : 0);
        // Keyless tame cooldowns are mirrored on the server counter so a rebuilt State keeps
        // honoring them.
        if (attack.skillKey().isEmpty() && pal.isTame() && pal.getPalId() != null) {
            OWNED_COOLDOWNS.put(pal.getPalId(), (long) level.m_7654_().m_129921_() + attack.castTicks()
                    + attack.cooldownTicks());
        }
        // Per-cast deduplication sets start empty so every window, release and hold fires once in
        // this cast.
        state.hits.clear();
        state.swings.clear();
        state.releases.clear();
        state.charges.clear();
        state.holds.clear();
        state.visualPulses.clear();
        state.chargeSoundPlayed = false;
        // -1 marks that no frame has run yet, so events scheduled at elapsed 0 count as reached on
        // the first frame.
        state.lastCastElapsed = -1;
        state.patternHits.clear();
        state.visualPatternPulses = 0;
        state.patternPulses = 0;
        state.signatureHits.clear();
        state.contactHits.clear();
        // Jump and charge bookkeeping restart from the pal's current height and state.
        state.jumpOrigin = pal.m_20186_();
        state.jumped = false;
        state.chargeHit = false;
        state.approachOrigin = null;
        state.navigationOwnership.clear();
        state.stuckSince = -1L;
        // Seeds the previous sweep frame so the first melee segment starts from the pal's pose at
        // cast start.
        state.previousOrigin = pal.m_20182_();
        state.previousYaw = pal.m_146908_();
        // The first frame plays immediately instead of waiting for the next tick.
        pal.setCombatPose(attack.id(), 0);
        animate(level, pal, target, state, attack, 0);
        return true;
    }

    /**
     * Starts an owner-requested partner attack right away. It succeeds only when the attack
     * belongs to this species, orders permit it, the pal reports neither m_20159_ nor m_20160_ nor
     * m_20072_, m_20280_ to the owner is at most 36, no cast is running, canCast passes now, and
     * the roster journal accepts the cooldown.
     */
    public static boolean requestPartner(ServerPlayer owner, PalEntity pal,
            LivingEntity target, String attackId) {
        PalCombatData.Attack attack = PalCombatData.partnerAttacks().get(attackId);
        if (attack == null || !attack.species().equals(pal.getSpeciesId().m_135815_())
                || !PalCombatOrders.permitsPartner(owner, pal, target)
                || pal.m_20159_() || pal.m_20160_() || pal.m_20280_(owner) > 36.0
                || pal.m_20072_()) return false;
        ServerLevel level = owner.m_284548_();
        ensureServer(owner.f_8924_);
        State state = STATES.get(pal);
        // canCast is checked before the journal so a position failure does not spend the partner
        // cooldown.
        if ((state != null && state.castAttack != null)
                || !canCast(level, pal, target, attack)) return false;
        // The new state's anchor is the pal's position; readyAt stays 0, since partner casts do
        // not wait on it.
        if (state == null) {
            if (STATES.size() >= MAX_ACTORS) return false;
            state = new State();
            state.anchor = pal.m_20182_();
            STATES.put(pal, state);
        }
        // The partner cooldown is committed on wall-clock milliseconds; a refusal leaves any newly
        // created state in the map, idle.
        if (!RosterPartnerJournal.get(owner.f_8924_).commitCooldown(owner.m_20148_(),
                pal.getPalId(), attack.species(), System.currentTimeMillis())) return false;
        // partnerOwner makes validTarget judge targets with permitsPartner, and threatUntil covers
        // exactly the cast plus one tick.
        state.partnerOwner = owner.m_20148_();
        state.targetId = target.m_20148_();
        state.threatUntil = level.m_46467_() + attack.castTicks() + 1L;
        pal.m_6710_(target);
        beginCast(level, pal, target, state, attack, level.m_46467_());
        return true;
    }

    /**
     * Rider-triggered attack while riding a deer. The rider must own the ride, be the pal's
     * m_146895_, have an empty m_21205_ stack, and the deer must be grounded and free of water,
     * freezing and dodging. Everything else matches the elphidran path except that the cast starts
     * at once.
     */
    public static boolean requestMountedAntlersAttack(ServerPlayer rider) {
        if (!(rider.m_20202_() instanceof PalEntity pal) || !rider.m_21205_().m_41619_()
                || !PalDeerMountService.ownsRide(pal, rider)
                || pal.m_146895_() != rider || rider.m_5803_() || rider.m_5833_()
                || !PalDeerMountService.grounded(pal)
                || pal.m_20072_()
                || pal.m_6069_()
                || PalFreezeService.isFrozen(rider)
                || PalDodgeService.isActive(rider)) return false;
        ServerLevel level = rider.m_284548_();
        ensureServer(level.m_7654_());
        State state = STATES.get(pal);
        // Only one mounted action at a time: a running cast, a deer cast or a pending preparation
        // blocks a new one.
        if (state != null && (state.castAttack != null || state.mountedRider != null
                || state.mountedPreparation != null)) return false;
        // Looks for an entity up to 8 blocks along the rider's view. With none, a nominal distance
        // of 4 feeds skill scoring.
        LivingEntity target = mountedTarget(rider, 8.0);
        double targetDistance = target == null ? 4.0
                : pal.m_20182_().m_82554_(PalCombatTactics.closestPoint(pal.m_20182_(),
                        target.m_20191_()));
        State finalState = state;
        // Takes the highest-scoring equipped skill that is ready; range and sight are not required
        // here.
        PalCombatData.Attack attack = PalSkillService.equipped(pal).stream()
                .filter(candidate -> skillReady(pal, finalState, level, candidate))
                .max(skillPreference(targetDistance))
                .orElse(null);
        if (attack == null) return false;
        // The aim point lies attack.range blocks along the rider's look vector from m_146892_.
        Vec3 aim = rider.m_146892_().m_82549_(rider.m_20154_().m_82490_(attack.range()));
        if (!finite(aim)) return false;
        // A target the mounted orders reject is dropped, but the cast still goes ahead toward the
        // aim point.
        if (target != null && !PalCombatOrders.permitsMounted(rider, pal, target))
            target = null;
        long now = level.m_46467_();
        boolean createdState = state == null;
        if (state == null) {
            if (STATES.size() >= MAX_ACTORS) return false;
            state = new State();
            STATES.put(pal, state);
        }
        // Prior mounted fields are saved so a refused beginCast restores them exactly and removes
        // a state created just for this request.
        UUID previousFlightOwner = state.mountedFlightOwner;
        Vec3 previousAim = state.mountedAim;
        Vec3 previousAnchor = state.anchor;
        state.mountedRider = rider.m_20148_();
        state.mountedFlightOwner = rider.m_20148_();
        state.mountedAim = aim;
        state.anchor = rider.m_20182_();
        if (!beginCast(level, pal, target, state, attack, now)) {
            state.mountedRider = null;
            state.mountedFlightOwner = previousFlightOwner;
            state.mountedAim = previousAim;
            state.anchor = previousAnchor;
            if (createdState) STATES.remove(pal);
            return false;
        }
        // The pal drops its autonomous target and halts navigation so the rider-driven cast
        // controls movement.
        pal.m_6710_(null);
        stopMovement(pal, attack);
        return true;
    }

    /**
     * Ray-picks the living entity a rider is looking at. It returns null when m_46805_ rejects
     * either ray endpoint. Blocks shorten the ray first, so entities behind walls cannot be
     * picked.
     */
    private static LivingEntity mountedTarget(ServerPlayer rider, double range) {
        ServerLevel level = rider.m_284548_();
        Vec3 start = rider.m_146892_();
        Vec3 end = start.m_82549_(rider.m_20154_().m_82490_(range));
        if (!level.m_46805_(BlockPos.m_274446_(start)) || !level.m_46805_(BlockPos.m_274446_(end))) {
            return null;
        }
        BlockHitResult blocked = level.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, rider));
        if (blocked.m_6662_() != HitResult.Type.MISS) end = blocked.m_82450_();
        // Excludes the rider and anything sharing its m_20201_. Candidates must report m_6084_ and
        // m_6087_, and the result is accepted only when it is a LivingEntity.
        EntityHitResult hit = ProjectileUtil.m_37287_(rider, start, end,
                new AABB(start, end).m_82400_(1.0), entity -> entity != rider
                        && entity.m_20201_() != rider.m_20201_()
                        && entity.m_6084_() && entity.m_6087_(), start.m_82557_(end));
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    /**
     * Guards aims built from view vectors against NaN or infinite components before they become
     * cast data.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Decides whether a release may fire this frame. With a target, validTarget decides. Without
     * one, only a mounted, aimed release whose rider still holds the ride may fire, and never
     * while the mount reports m_20072_ or m_6069_ during a rider cast.
     */
    private static boolean releaseTargetAllowed(PalEntity pal, LivingEntity target, State state) {
        if (state.mountedRider != null && (pal.m_20072_() || pal.m_6069_())) return false;
        if (target != null) return validTarget(pal, target, state.anchor);
        if (state.castTarget != null
                || !finite(state.mountedAim)
                || state.mountedFlightOwner == null
                || !(pal.m_9236_() instanceof ServerLevel level)) return false;
        ServerPlayer rider = level.m_7654_().m_6846_().m_11259_(state.mountedFlightOwner);
        boolean deerMount = PalDeerMountService.isMounted(pal);
        return rider != null && (deerMount
                        ? PalDeerMountService.ownsRide(pal, rider)
                        : PalElphidranMountService.ownsRide(pal, rider))
                && pal.m_146895_() == rider && !rider.m_5803_() && !rider.m_5833_()
                && !PalFreezeService.isFrozen(rider)
                && (!deerMount
                        || !PalDodgeService.isActive(rider));
    }

    /**
     * Aims at the target's box center, or at the stored mounted aim for targetless casts.
     */
    private static Vec3 releaseAim(LivingEntity target, State state) {
        return target == null ? state.mountedAim : target.m_20191_().m_82399_();
    }
    /**
     * Rider request for an elphidran skill. Instead of casting, it stores a MountedPreparation
     * that tickMountedPreparation fires after ELPHIDRAN_PREPARATION_TICKS, rechecking everything
     * first.
     */
    public static boolean requestMountedSkill(ServerPlayer rider) {
        if (!(rider.m_20202_() instanceof PalEntity pal) || !mountedSkillRider(pal, rider)) return false;
        LivingEntity rawTarget = mountedTarget(rider, 24.0);
        LivingEntity target = rawTarget != null
                && PalCombatOrders.permitsMounted(rider, pal, rawTarget) ? rawTarget : null;
        ensureServer(rider.f_8924_);
        State state = STATES.get(pal);
        if (state != null && (state.castAttack != null || state.mountedPreparation != null)) return false;
        // Distance scoring uses the raw pick even when orders reject it as a target; with no pick,
        // 4 is used.
        double targetDistance = rawTarget == null ? 4.0 : pal.m_20182_().m_82554_(
                PalCombatTactics.closestPoint(pal.m_20182_(), rawTarget.m_20191_()));
        State finalState = state;
        // With a permitted target, the skill must also pass canCast against it; without one,
        // readiness alone decides.
        PalCombatData.Attack chosen = PalSkillService.equipped(pal).stream()
                .filter(attack -> skillReady(pal, finalState, rider.m_284548_(), attack)
                        && (target == null || canCast(rider.m_284548_(), pal, target, attack)))
                .max(skillPreference(targetDistance)).orElse(null);
        if (chosen == null) return false;
        Vec3 aim = rider.m_146892_().m_82549_(rider.m_20154_().m_82490_(chosen.range()));
        if (!finite(aim)) return false;
        if (state == null) {
            if (STATES.size() >= MAX_ACTORS) return false;
            state = new State();
            state.anchor = pal.m_20182_();
            STATES.put(pal, state);
        }
        // The record snapshots rider, pal identity, generation, level and target objects so later
        // ticks can detect any swap.
        state.mountedPreparation = new MountedPreparation(rider, pal.getPalId(), pal.m_20148_(),
                pal.getPalGeneration(), rider.m_284548_(), target, aim, chosen.id(),
                rider.m_284548_().m_46467_());
        pal.setElphidranCastPreparationAge(0);
        return true;
    }

    /**
     * Conditions a rider must keep for an elphidran skill both when requesting it and on every
     * preparation tick.
     */
    private static boolean mountedSkillRider(PalEntity pal, ServerPlayer rider) {
        return rider != null && rider.m_21205_().m_41619_()
                && PalElphidranMountService.ownsRide(pal, rider)
                && !pal.m_20072_() && !pal.m_6069_()
                && !PalFreezeService.isFrozen(rider)
                && !rider.m_5803_() && !rider.m_5833_();
    }

    /**
     * Fires or cancels a pending elphidran preparation. A changed identity (rider object, level,
     * pal id, entity UUID, generation, entity lookup, ownership) clears the whole state. Gameplay
     * changes only cancel the preparation: target no longer resolving to the same entity, orders,
     * an unequipped or cooling skill, or failed canCast.
     */
    private static void tickMountedPreparation(ServerLevel level, PalEntity pal, State state,
            ServerPlayer rider) {
        MountedPreparation preparation = state.mountedPreparation;
        if (rider != preparation.rider() || level != preparation.level()
                || rider.m_284548_() != level || !preparation.palId().equals(pal.getPalId())
                || !preparation.actor().equals(pal.m_20148_())
                || preparation.generation() != pal.getPalGeneration()
                || level.m_8791_(preparation.actor()) != pal
                || !rider.m_20148_().equals(pal.getOwnerUUID())
                || !mountedSkillRider(pal, rider)) {
            clear(pal);
            return;
        }
        // Comparing the resolved entity to the stored object by identity catches a target that
        // died and was replaced under the same UUID.
        LivingEntity target = preparation.target() == null ? null
                : living(level, preparation.target().m_20148_());
        PalCombatData.Attack attack = PalSkillService.equipped(pal).stream()
                .filter(candidate -> candidate.id().equals(preparation.attackId()))
                .findFirst().orElse(null);
        if (!finite(preparation.aim()) || target != preparation.target()
                || (target != null && !PalCombatOrders.permitsMounted(rider, pal, target))
                || attack == null || !skillReady(pal, state, level, attack)
                || (target != null && !canCast(level, pal, target, attack))) {
            clearMountedPreparation(pal, state);
            return;
        }
        long elapsed = level.m_46467_() - preparation.started();
        // Negative elapsed means the level clock went backwards; the preparation is abandoned
        // rather than fired early.
        if (elapsed < 0L) {
            clearMountedPreparation(pal, state);
            return;
        }
        if (elapsed < ELPHIDRAN_PREPARATION_TICKS) {
            // Ages 0 to 3 are published so the rendering side can show the windup.
            pal.setElphidranCastPreparationAge((int) elapsed);
            return;
        }
        // Mounted fields are set before beginCast because releaseTargetAllowed and validTarget
        // read them during the first frame.
        UUID previousOwner = state.mountedFlightOwner;
        Vec3 previousAim = state.mountedAim;
        state.mountedFlightOwner = rider.m_20148_();
        state.mountedRider = rider.m_20148_();
        state.mountedAim = preparation.aim();
        try {
            beginCast(level, pal, target, state, attack, level.m_46467_());
        } finally {
            clearMountedPreparation(pal, state);
        }
        // If the cast did not take, for example when the durable cooldown commit was refused, the
        // previous mounted fields come back.
        if (state.castAttack != attack) {
            state.mountedFlightOwner = previousOwner;
            state.mountedRider = null;
            state.mountedAim = previousAim;
        }
    }

    /**
     * Preparation age -1 tells the entity that no preparation is pending.
     */
    private static void clearMountedPreparation(PalEntity pal, State state) {
        state.mountedPreparation = null;
        pal.setElphidranCastPreparationAge(-1);
    }

    /**
     * Removes a pal's state entirely. Bumping the flight epoch through retireFlights stops any
     * tickFlights or burst loop still running for it. The pose reset is skipped for pals reporting
     * m_213877_.
     */
    public static void clear(PalEntity pal) {
        if (pal.m_9236_() instanceof ServerLevel) {
            State state = STATES.remove(pal);
            if (state != null) {
                retireFlights(state);
                state.mines.clear();
                state.barriers.clear();
                state.followups.clear();
            }
            pal.setElphidranCastPreparationAge(-1);
            pal.setDeerCharging(false);
        }
        if (!pal.m_213877_()) pal.setCombatPose("", 0);
    }

    /**
     * Only the server that owns the data may wipe it. Preparation flags are cleared on each pal
     * first so entities do not keep a stale windup.
     */
    public static void stop(MinecraftServer server) {
        if (activeServer != server) return;
        STATES.forEach(PalCombatController::clearMountedPreparation);
        STATES.clear();
        OWNED_COOLDOWNS.clear();
        STATUS_METERS.clear();
        activeServer = null;
        lastCooldownPrune = 0L;
    }
    /**
     * Engaged means a committed cast target, a tracked target or a deer mounted cast.
     */
    public static boolean isEngaged(PalEntity pal) {
        if (!(pal.m_9236_() instanceof ServerLevel)) return false;
        State state = STATES.get(pal);
        return state != null && (state.castTarget != null
                || state.targetId != null
                || state.mountedRider != null);
    }
    /**
     * Only the target a cast is committed to counts, not a target merely being approached.
     */
    public static boolean isCommittedTarget(PalEntity pal, LivingEntity target) {
        if (!(pal.m_9236_() instanceof ServerLevel) || target == null) return false;
        State state = STATES.get(pal);
        return state != null && target.m_20148_().equals(state.castTarget);
    }

    /**
     * Snapshot of one flight for diagnostics.
     */
    public record FlightObservation(UUID id, UUID intendedTarget, int age, Vec3 position, Vec3 velocity) {}
    /**
     * Read-only view of a pal's cast: token, cast age, remaining shared cooldown, release and hit
     * indexes so far, and live flights.
     */
    public record Diagnostics(UUID castToken, int castAge, int cooldownRemaining, Set<Integer> releaseIndexes,
            Set<Integer> hitIndexes, List<FlightObservation> flights) {}
    public static Diagnostics diagnostics(PalEntity pal) {
        if (!(pal.m_9236_() instanceof ServerLevel level)) {
            return new Diagnostics(null, -1, 0, Set.of(), Set.of(), List.of());
        }
        State state = STATES.get(pal);
        if (state == null) return new Diagnostics(null, -1, 0, Set.of(), Set.of(), List.of());
        List<FlightObservation> flights = state.flights.stream()
                .map(flight -> new FlightObservation(flight.id, flight.targetId, flight.age,
                        flight.position, flight.velocity)).toList();
        // Age is -1 unless a cast target or mounted rider is present, so targetless mounted casts
        // still report their age.
        int age = state.castTarget == null && state.mountedRider == null ? -1
                : (int) Math.min(Integer.MAX_VALUE, level.m_46467_() - state.castStarted);
        // The remaining cooldown is clamped to the int range and never negative.
        return new Diagnostics(state.castToken, age, (int) Math.max(0L,
                        Math.min(Integer.MAX_VALUE, state.readyAt - level.m_46467_())),
                Set.copyOf(state.releases), Set.copyOf(state.hits), flights);
    }
    /**
     * Record of the most recent release attempt: geometry at its start and the outcome string that
     * ended it, such as "emitted" or the gate that refused it.
     */
    public record LaunchObservation(String attack, int release, int castAge, String outcome, String locator,
            Vec3 source, Vec3 targetCenter, float yaw, Vec3 muzzle, Vec3 origin, AABB body,
            AABB physical, AABB obstruction, int projectiles, RiderFrameObservation riderFrame) {}
    public record RiderFrameObservation(float bodyYaw, float headYaw, int castAge, AABB actual,
            AABB expected) {}

    /**
     * Returns null when nothing was ever launched or the pal has no state.
     */
    public static LaunchObservation launchDiagnostics(PalEntity pal) {
        if (!(pal.m_9236_() instanceof ServerLevel)) return null;
        State state = STATES.get(pal);
        return state == null ? null : state.lastLaunch;
    }

    public record ManualCastObservation(boolean preparing, UUID rider, UUID target, Vec3 aim,
            String skill, int patternPulses, int visualPatternPulses) {}
    /**
     * Reports the pending preparation when there is one, otherwise the rider-owned cast values; it
     * does not check the level type.
     */
    public static ManualCastObservation manualDiagnostics(PalEntity pal) {
        State state = STATES.get(pal);
        if (state == null) return new ManualCastObservation(false, null, null, null, "", 0, 0);
        MountedPreparation preparation = state.mountedPreparation;
        return new ManualCastObservation(preparation != null,
                preparation == null ? state.mountedFlightOwner : preparation.rider().m_20148_(),
                preparation == null ? state.castTarget
                        : preparation.target() == null ? null : preparation.target().m_20148_(),
                preparation == null ? state.mountedAim : preparation.aim(),
                preparation == null ? (state.castAttack == null ? "" : state.castAttack.id())
                        : preparation.attackId(), state.patternPulses, state.visualPatternPulses);
    }

    public record PositioningObservation(Vec3 approachGoal, Vec3 dodgeGoal,
            int approachAttempt, long dodgeUntil, long nextDodge) {}

    /**
     * Exposes the approach goal, dodge goal and retry counters that approach and tick maintain.
     */
    public static PositioningObservation positioningDiagnostics(PalEntity pal) {
        State state = STATES.get(pal);
        if (state == null) return new PositioningObservation(null, null, 0, 0L, 0L);
        return new PositioningObservation(state.goal, state.dodge, state.approachAttempt,
                state.dodgeUntil, state.nextDodge);
    }

    /**
     * Orders only apply to tame pals; wild pals use requestWildAttack.
     */
    public static boolean requestOrderedAttack(PalEntity pal, LivingEntity target) {
        return pal.isTame() && requestAutonomousAttack(pal, target);
    }

    public static boolean requestWildAttack(PalEntity pal, LivingEntity target) {
        return !pal.isTame() && requestAutonomousAttack(pal, target);
    }

    /**
     * Engages a target without casting. Base workers, pals reporting m_20160_, carried pals and
     * dead pals are refused, as are arsenal species with nothing equipped. The target must pass
     * validTarget against the existing anchor, or the current position when there is no state.
     */
    private static boolean requestAutonomousAttack(PalEntity pal, LivingEntity target) {
        if (!(pal.m_9236_() instanceof ServerLevel level) || pal.isBaseWorker()
                || pal.m_20160_() || pal.getCarryMode() != 0
                || !pal.m_6084_())
            return false;
        ensureServer(level.m_7654_());
        PalCombatData.Attack attack = PalCombatData.forSpecies(pal.getSpeciesId().m_135815_());
        if (attack == null || PalCombatData.hasArsenal(attack.species())
                && PalSkillService.equipped(pal).isEmpty()) return false;
        State existing = STATES.get(pal);
        Vec3 anchor = existing == null ? pal.m_20182_() : existing.anchor;
        if (!validTarget(pal, target, anchor)) return false;
        State state = existing;
        if (state == null) {
            if (STATES.size() >= MAX_ACTORS) return false;
            state = new State();
            state.anchor = pal.m_20182_();
            state.readyAt = level.m_46467_() + initialDelay(attack);
            // Same cooldown seeding as tick, so a freshly ordered tame pal cannot skip an
            // OWNED_COOLDOWNS deadline.
            if (pal.isTame() && pal.getPalId() != null) state.readyAt = Math.max(state.readyAt,
                    level.m_46467_() + Math.max(0L, OWNED_COOLDOWNS.getOrDefault(pal.getPalId(), 0L)
                            - level.m_7654_().m_129921_()));
            STATES.put(pal, state);
        }
        // A running deer cast belongs to the rider; orders cannot redirect it.
        if (state.mountedRider != null) return false;
        // A new target restarts the approach only when no cast is committed; during a cast,
        // targetId changes but the cast keeps its own target.
        if (!target.m_20148_().equals(state.targetId) && state.castTarget == null) {
            state.goal = null;
            state.goalTarget = null;
            state.approachAttempt = 0;
            state.dodge = null;
            state.dodgeUntil = 0L;
            state.approachOrigin = null;
            state.stuckSince = -1L;
            state.lastPath = level.m_46467_() - APPROACH_REPATH_TICKS;
        }
        pal.m_6710_(target);
        state.targetId = target.m_20148_();
        state.threatUntil = level.m_46467_() + threatTicks(attack);
        return true;
    }

    public static void cancelForOrders(PalEntity pal) {
        cancelForOrders(pal, true);
    }

    /**
     * True when combat has reason to own movement: a live target, any engagement or cast state, or
     * the path currently installed being the one this state issued.
     */
    private static boolean emptyLoadoutRetiresMovement(State state, boolean hasLiveTarget,
            Path currentPath) {
        return hasLiveTarget || (state != null && (state.targetId != null
                || state.castTarget != null || state.castAttack != null
                || state.mountedRider != null || state.mountedPreparation != null
                || state.navigationOwnership.owns(currentPath)));
    }

    /**
     * Stops combat for external orders. Rider-owned casts and flights are exempt apart from losing
     * a pending preparation. Otherwise the cast ends, flights, mines, barriers and follow-ups are
     * discarded, and the target and approach state reset while the cooldown is preserved.
     */
    private static void cancelForOrders(PalEntity pal, boolean retireMovement) {
        if (!(pal.m_9236_() instanceof ServerLevel level)) return;
        State state = STATES.get(pal);
        if (state != null && state.mountedPreparation != null) {
            clearMountedPreparation(pal, state);
        }
        if (state != null && (state.mountedRider != null
                || state.mountedFlightOwner != null)) return;
        if (state != null) {
            // finishCast may set a chillet readyAt to now + 60; keeping the later value means
            // cancelling never shortens a cooldown.
            long previousReadyAt = state.readyAt;
            finishCast(pal, state);
            state.partnerOwner = null;
            state.readyAt = Math.max(previousReadyAt, state.readyAt);
            retireFlights(state);
            state.mines.clear();
            state.barriers.clear();
            state.followups.clear();
            state.targetId = null;
            state.threatUntil = 0L;
            state.goal = null;
            state.goalTarget = null;
            state.dodge = null;
            state.dodgeUntil = 0L;
            state.approachAttempt = 0;
            // The remaining cooldown is written to OWNED_COOLDOWNS on the server counter, keeping
            // the later deadline. Example: readyAt 20150 at level time 20000 with counter 4900
            // stores at least 5050.
            if (pal.isTame() && pal.getPalId() != null) {
                OWNED_COOLDOWNS.merge(pal.getPalId(), level.m_7654_().m_129921_()
                        + Math.max(0L, state.readyAt - level.m_46467_()),
                        Math::max);
            }
        }
        pal.m_6710_(null);
        pal.setCombatPose("", 0);
        // With retireMovement false, or for fleeing pals, navigation is left alone.
        if (!retireMovement || PalWildController.isFleeing(pal)) return;
        pal.m_21573_().m_26573_();
        PalCombatData.Attack attack = PalCombatData.forSpecies(pal.getSpeciesId().m_135815_());
        if (attack != null) stopMovement(pal, attack);
    }

    /**
     * Sends each of the owner's companions an ordered attack on the given enemy. Nothing happens
     * when the owner is not a live, present ServerPlayer free of m_5833_, or the enemy is dead, is
     * the owner, or is in another level.
     */
    public static void alertOwner(Player player, LivingEntity enemy) {
        if (!(player instanceof ServerPlayer owner) || !owner.m_6084_()
                || owner.m_213877_() || owner.m_5833_()
                || enemy == null || !enemy.m_6084_()
                || !(owner.m_9236_() instanceof ServerLevel level)
                || enemy == owner || enemy.m_9236_() != level) return;
        ensureServer(level.m_7654_());
        for (PalEntity pal : PalCombatOrders.companions(owner)) {
            requestOrderedAttack(pal, enemy);
        }
    }

    /**
     * Stores the shared cooldown as remaining ticks clamped to 0..600. Wild arsenal pals also
     * store each skill's remaining ticks relative to overworld time; tame skill cooldowns live in
     * TrainerData and are not written here.
     */
    public static void save(PalEntity pal, CompoundTag tag) {
        State state = STATES.get(pal);
        if (state == null || !(pal.m_9236_() instanceof ServerLevel level)) return;
        tag.m_128405_("PalforgeCombatCooldown",
                (int) Math.max(0L, Math.min(600L, state.readyAt - level.m_46467_())));
        if (!pal.isTame() && PalCombatData.hasArsenal(pal.getSpeciesId().m_135815_())) {
            CompoundTag skills = new CompoundTag();
            long now = level.m_7654_().m_129783_().m_46467_();
            state.skillReadyAt.forEach((attackId, readyAt) -> {
                // Only cooldowns still running are saved, as positive tick counts.
                if (readyAt > now) skills.m_128356_(attackId, readyAt - now);
            });
            tag.m_128365_("PalforgeSkillCooldowns", skills);
        }
    }

    /**
     * Rebuilds a state from saved data, replacing any existing one and skipping the MAX_ACTORS
     * check. readyAt is now plus the larger of the initial delay and the saved cooldown. Example:
     * delay 40 and saved 120 give now + 120.
     */
    public static void load(PalEntity pal, CompoundTag tag) {
        if (!(pal.m_9236_() instanceof ServerLevel level)) return;
        ensureServer(level.m_7654_());
        State state = new State();
        state.anchor = pal.m_20182_();
        PalCombatData.Attack attack = PalCombatData.forSpecies(pal.getSpeciesId().m_135815_());
        int initialDelay = attack == null ? 0 : initialDelay(attack);
        int saved = tag.m_128441_("PalforgeCombatCooldown")
                ? Math.max(0, Math.min(600, tag.m_128451_("PalforgeCombatCooldown"))) : 0;
        state.readyAt = level.m_46467_() + Math.max(initialDelay, saved);
        if (!pal.isTame() && PalCombatData.hasArsenal(pal.getSpeciesId().m_135815_())) {
            CompoundTag skills = tag.m_128469_("PalforgeSkillCooldowns");
            for (String attackId : skills.m_128431_()) {
                PalCombatData.Attack row = PalCombatData.byId(attackId);
                long remaining = skills.m_128454_(attackId);
                // Only this species' attacks with positive remaining time are restored. Each is
                // capped at castTicks + cooldownTicks: a saved 9999 for a 30-tick cast with a
                // 200-tick cooldown restores 230.
                if (row != null && row.species().equals(pal.getSpeciesId().m_135815_())
                        && remaining > 0L) {
                    state.skillReadyAt.put(attackId, level.m_7654_().m_129783_().m_46467_()
                            + Math.min(row.castTicks() + row.cooldownTicks(), remaining));
                }
            }
        }
        // Tame pals merge both ways: the state honors an existing owned deadline, and the owned
        // deadline is raised to match the state.
        if (pal.isTame() && pal.getPalId() != null) {
            long remaining = Math.max(0L, OWNED_COOLDOWNS.getOrDefault(pal.getPalId(), 0L)
                    - level.m_7654_().m_129921_());
            state.readyAt = Math.max(state.readyAt, level.m_46467_() + remaining);
            long returnDeadline = level.m_7654_().m_129921_()
                    + Math.max(0L, state.readyAt - level.m_46467_());
            OWNED_COOLDOWNS.merge(pal.getPalId(), returnDeadline, Math::max);
        }
        STATES.put(pal, state);
        // A freshly loaded pal has no preparation and no combat pose.
        pal.setElphidranCastPreparationAge(-1);
        pal.setCombatPose("", 0);
    }

    /**
     * Ends the current cast while keeping readyAt, flights and patterns. Navigation ownership and
     * the deer charging flag are released. The pose resets only when a cast target or rider was
     * present.
     */
    private static void finishCast(PalEntity pal, State state) {
        state.navigationOwnership.clear();
        pal.setDeerCharging(false);
        if (state.castTarget != null || state.mountedRider != null) {
            pal.setCombatPose("", 0);
            // A keyless chillet cast always ends with a 60-tick readyAt from now, replacing
            // whatever beginCast set.
            if (state.castAttack != null && state.castAttack.skillKey().isEmpty()
                    && "chillet".equals(pal.getSpeciesId().m_135815_())
                    && pal.m_9236_() instanceof ServerLevel level) {
                state.readyAt = level.m_46467_() + 60L;
            }
        }
        // Jetragon keeps m_20242_ set even after casting.
        if ("jetragon".equals(pal.getSpeciesId().m_135815_())) pal.m_20242_(true);
        state.castTarget = null;
        state.castAttack = null;
        state.mountedRider = null;
        state.hits.clear();
        state.swings.clear();
        state.releases.clear();
        state.chargeHit = false;
    }

    /**
     * Skill-keyed attacks start at 0 because skillReady gates them; chillet waits 20 ticks; other
     * keyless attacks wait one full cooldown.
     */
    private static int initialDelay(PalCombatData.Attack attack) {
        return !attack.skillKey().isEmpty()
                ? 0
                : "chillet".equals(attack.species()) ? 20 : attack.cooldownTicks();
    }

    private static int threatTicks(PalCombatData.Attack attack) {
        return "chillet".equals(attack.species()) ? CHILLET_THREAT_TICKS : THREAT_TICKS;
    }

    /**
     * Resolves a UUID in this level and returns null for unknown ids or non-living entities.
     */
    private static LivingEntity living(ServerLevel level, UUID id) {
        if (id == null) return null;
        Entity entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Central target rule used by casting, flights, patterns, mines, bursts and status. It rejects
     * dead, self or other-level targets, armor stands, non-pal entities in the palforge namespace,
     * anything involved in a capture, and players reporting m_7500_ or m_5833_. Then it applies
     * base, owner-order or wild rules, and finally the distance limit.
     */
    private static boolean validTarget(PalEntity pal, LivingEntity target, Vec3 anchor) {
        if (target == null || !target.m_6084_() || target == pal
                || target.m_9236_() != pal.m_9236_()) return false;
        if (target instanceof ArmorStand) return false;
        ResourceLocation targetId = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_());
        if ("palforge".equals(targetId.m_135827_()) && !(target instanceof PalEntity)) return false;
        if (!activeProjection(pal)
                || PalCaptureService.isCapturing(pal)
                || (target instanceof PalEntity capturedTarget
                && PalCaptureService.isCapturing(capturedTarget))) return false;
        if (target instanceof Player targetPlayer
                && (targetPlayer.m_7500_() || targetPlayer.m_5833_())) return false;
        // Base workers defer entirely to BaseDefenseService, which also skips the leash check
        // below.
        if (pal.isBaseWorker()) return BaseDefenseService.acceptsTarget(pal, target);
        if (pal.isTame()) {
            // Tame pals need an owner present and never target players, tame pals or tame animals
            // (m_21824_).
            if (pal.getOwnerPlayer() == null || target instanceof Player) return false;
            if (target instanceof PalEntity targetPal && targetPal.isTame()) return false;
            if (target instanceof TamableAnimal targetAnimal && targetAnimal.m_21824_())
                return false;
            State state = STATES.get(pal);
            // A tame pal with a rider-owned cast or flights judges targets by the rider's mounted
            // orders, a partner link uses the partner rules, and anything else uses the pal's
            // standing orders.
            if (state != null && (state.mountedRider != null || state.mountedFlightOwner != null)) {
                ServerPlayer rider = ((ServerLevel) pal.m_9236_()).m_7654_()
                        .m_6846_().m_11259_(state.mountedRider != null
                                ? state.mountedRider : state.mountedFlightOwner);
                if (!PalCombatOrders.permitsMounted(rider, pal, target)) return false;
            } else if (state != null && state.partnerOwner != null) {
                ServerPlayer owner = ((ServerLevel) pal.m_9236_()).m_7654_()
                        .m_6846_().m_11259_(state.partnerOwner);
                if (!PalCombatOrders.permitsPartner(owner, pal, target)) return false;
            } else if (!PalCombatOrders.permits(pal, target)) return false;
        } else if (target instanceof PalEntity targetPal
                && targetPal.m_20148_().equals(pal.m_20148_())) return false;
        // Wild pals must also pass PalWildController's rules.
        if (!pal.isTame() && !PalWildController.permits(pal, target)) return false;
        if ("chillet".equals(pal.getSpeciesId().m_135815_())) {
            return pal.m_20182_().m_82557_(target.m_20182_())
                    <= CHILLET_FORGET_RANGE * CHILLET_FORGET_RANGE;
        }
        // Tame pals are leashed to their owner's position, wild pals to their anchor. Example:
        // with the owner at the origin, a pal 20 blocks away may not engage a target 26 blocks
        // from the owner.
        Vec3 leashCenter = pal.isTame() ? pal.getOwnerPlayer().m_20182_() : anchor;
        return pal.m_20182_().m_82557_(leashCenter) <= LEASH * LEASH
                && target.m_20182_().m_82557_(leashCenter) <= LEASH * LEASH;
    }

    /**
     * Wild pals always count as active. A tame pal needs owner and pal ids, and then must either
     * be defending its base (workers) or be the entity TrainerData marks as the active projection
     * for its id and generation.
     */
    private static boolean activeProjection(PalEntity pal) {
        if (!pal.isTame()) return true;
        UUID ownerId = pal.getOwnerUUID();
        UUID palId = pal.getPalId();
        return ownerId != null && palId != null && pal.m_9236_() instanceof ServerLevel level
                && (pal.isBaseWorker()
                        ? BaseDefenseService.isDefending(pal)
                        : TrainerData.get(level.m_7654_()).isActiveProjection(
                                ownerId, palId, pal.getPalGeneration(), pal.m_20148_()));
    }

    /**
     * Default turn rate of 12 degrees per tick when the attack has no motion.
     */
    private static double motionTurn(PalCombatData.Attack attack) {
        return attack.motion() == null ? 12.0 : attack.motion().turnDegrees();
    }

    /**
     * Yaw comes from atan2(-dx, dz): a target straight along +z gives 0 degrees, one along +x
     * gives -90. Body and head yaw move at most limit degrees per call.
     */
    private static void face(PalEntity pal, LivingEntity target, double limit) {
        Vec3 offset = target.m_20191_().m_82399_().m_82546_(pal.m_20182_());
        float yaw = (float) Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
        pal.m_146922_(Mth.m_14148_(pal.m_146908_(), yaw, (float) limit));
        pal.f_20883_ = pal.m_146908_();
        pal.m_21563_().m_24960_(target, (float) limit, 30.0F);
    }

    /**
     * Unloaded endpoints count as not visible. Coincident points count as visible, since there is
     * nothing to clip between them.
     */
    private static boolean visible(ServerLevel level, PalEntity pal, Vec3 from, Vec3 to) {
        if (!level.m_46805_(BlockPos.m_274446_(from)) || !level.m_46805_(BlockPos.m_274446_(to))) return false;
        if (from.m_82557_(to) < 0.0001) return true;
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, pal)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Decides whether the pal can start this attack from where it stands: minimum chillet
     * distance, grounding rules, level-ground targets, range to the target box, sight, facing
     * within 35 degrees and, for melee, a window that would actually touch the target.
     */
    private static boolean canCast(ServerLevel level, PalEntity pal, LivingEntity target,
            PalCombatData.Attack attack) {
        if ("chillet_ice_missile".equals(attack.id())
                && pal.m_20182_().m_82554_(target.m_20182_()) < 3.5) return false;
        if (attack.mechanics().sourceGrounded()
                && (!pal.m_20096_() || pal.m_20072_())) return false;
        // Level-ground attacks allow 0.8 blocks of height difference when the source must be
        // grounded, otherwise 1.25.
        double verticalLimit = attack.mechanics().sourceGrounded() ? 0.8 : 1.25;
        if (attack.requiresLevelGround()
                && (Math.abs(target.m_20186_() - pal.m_20186_()) > verticalLimit
                || !target.m_20096_())) return false;
        // Jetragon, chillet and elphidran-mounted pals may start attacks off the ground; everyone
        // else needs m_20096_.
        if (!"jetragon".equals(attack.species()) && !"chillet".equals(attack.species())
                && !PalElphidranMountService.isMounted(pal)
                && !pal.m_20096_()) return false;
        AABB targetBox = target.m_20191_();
        Vec3 closest = PalCombatTactics.closestPoint(pal.m_20182_(), targetBox);
        // Range is measured to the closest point of the target box, so large targets can be hit
        // from further out.
        if (pal.m_20182_().m_82554_(closest) > attack.range()) return false;
        Vec3 eye = pal.m_20182_().m_82520_(0.0, pal.m_20206_() * 0.55, 0.0);
        if (!visible(level, pal, eye, targetBox.m_82399_())) return false;
        if (PalCombatTactics.facingError(pal.m_146908_(), pal.m_20182_(), targetBox.m_82399_()) > 35.0) return false;
        if (!"melee".equals(attack.kind())) return true;
        // The melee test assumes the pal faces the target exactly, so a swing that would connect
        // once turned is accepted.
        Vec3 direction = targetBox.m_82399_().m_82546_(pal.m_20182_());
        float castYaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        for (PalCombatData.HitWindow window : attack.hitWindows()) {
            // Each tick of every hit window sweeps a sphere from the previous tick's locator to
            // the current one; one touching sweep makes the attack castable.
            for (int tick = window.start(); tick <= window.end(); tick++) {
                Vec3 previous = worldPoint(pal.m_20182_(), castYaw, bodyPoint(pal,
                        attack.point(window.locator(), Math.max(window.startSeconds() * 20.0, tick - 1))));
                Vec3 current = worldPoint(pal.m_20182_(), castYaw, bodyPoint(pal,
                        attack.point(window.locator(), tick)));
                if (PalCombatTactics.sweepSphere(previous, current, targetBox, window.radius()).isPresent()) return true;
            }
        }
        return false;
    }

    /**
     * Moves the pal toward a spacing goal for the attack, or toward an active dodge goal. Flyers
     * set velocity directly, walkers repath on a timer. Lack of progress is counted, and after 8
     * failed attempts the target is given up.
     */
    private static void approach(ServerLevel level, PalEntity pal, LivingEntity target,
            PalCombatData.Attack attack, State state, long now) {
        boolean flying = "jetragon".equals(attack.species());
        // The goal is renewed every 20 ticks, or when the target has moved more than 0.75 blocks
        // from where the goal was computed.
        if (state.goal == null || now - state.goalTick >= 20L
                || state.goalTarget == null
                || target.m_20182_().m_82557_(state.goalTarget) > 0.75 * 0.75) {
            state.navigationOwnership.clear();
            double collisionSpacing = PalCombatTactics.minimumSpacing(pal.m_20205_(), target.m_20191_());
            // Desired distance is 8 for the chillet missile, approachDistance for projectiles and
            // patterns, and for melee the larger of body-collision spacing and the attack's melee
            // spacing.
            double skillSpacing = "chillet_ice_missile".equals(attack.id()) ? 8.0
                    : ("projectile".equals(attack.kind()) || "pattern".equals(attack.kind()))
                    ? attack.approachDistance()
                    : Math.max(collisionSpacing, attack.meleeSpacing());
            // approachAttempt is passed on so each retry can produce a different goal; flyers get
            // a 1.25 height offset.
            state.goal = PalCombatTactics.approachGoal(pal.m_20182_(), target.m_20182_(),
                    skillSpacing, state.approachAttempt, flying ? 1.25 : 0.0);
            state.goalTarget = target.m_20182_();
            state.goalTick = now;
        }
        Vec3 destination = state.dodge != null && now < state.dodgeUntil ? state.dodge : state.goal;
        Vec3 anchor = combatAnchor(pal, state.anchor);
        boolean reachable = true;
        // A destination outside the leash or base stops the pal and counts as unreachable, feeding
        // the stuck counter below.
        if (!withinMovementBounds(pal, destination, anchor)) {
            reachable = false;
            stopMovement(pal, attack);
        } else if (flying) {
            Vec3 delta = destination.m_82546_(pal.m_20182_());
            // Within 0.2 blocks (0.04 squared) a flyer stops. Otherwise it moves straight toward
            // the goal at up to 0.18 per tick, and only if m_45756_ accepts the moved box.
            if (delta.m_82556_() < 0.04) {
                pal.m_20256_(Vec3.f_82478_);
                reachable = false;
            } else {
                Vec3 velocity = delta.m_82541_().m_82490_(Math.min(0.18, delta.m_82553_()));
                if (level.m_45756_(pal, pal.m_20191_().m_82383_(velocity))) {
                    pal.m_20242_(true);
                    pal.m_20256_(velocity);
                } else {
                    pal.m_20256_(Vec3.f_82478_);
                    reachable = false;
                }
            }
        } else if (now - state.lastPath >= APPROACH_REPATH_TICKS) {
            state.lastPath = now;
            reachable = pal.m_21573_().m_26519_(destination.f_82479_,
                    destination.f_82480_, destination.f_82481_, 1.1);
            state.navigationOwnership.accept(reachable ? pal.m_21573_().m_26570_() : null, now);
        } else {
            // Between repaths, a path that replaced combat's own within the window is undone once
            // by reinstalling the owned route.
            Path displaced = state.navigationOwnership.displacedBy(
                    pal.m_21573_().m_26570_(), now);
            if (displaced != null) {
                reachable = pal.m_21573_().m_26536_(displaced, 1.1);
                state.navigationOwnership.restored(reachable ? pal.m_21573_().m_26570_() : null);
            }
        }
        // For walkers, a finished path counts as no progress.
        if (!flying) reachable &= !pal.m_21573_().m_26571_();
        // Moving more than 0.2 blocks (0.04 squared) from the last progress point resets the stuck
        // timer.
        if (reachable && (state.approachOrigin == null
                || pal.m_20182_().m_82557_(state.approachOrigin) > 0.04)) {
            state.approachOrigin = pal.m_20182_();
            state.stuckSince = -1L;
        } else if (state.stuckSince < 0L) {
            state.stuckSince = now;
        } else if (now - state.stuckSince >= 12L) {
            state.approachAttempt++;
            state.goal = null;
            state.dodge = null;
            state.dodgeUntil = 0L;
            state.stuckSince = -1L;
            state.lastPath = now - APPROACH_REPATH_TICKS;
            if (state.approachAttempt < 8) return;
            pal.m_6710_(null);
            state.targetId = null;
            state.threatUntil = 0L;
            state.approachOrigin = null;
            state.stuckSince = -1L;
            stopMovement(pal, attack);
        }
    }

    /**
     * Also releases combat's claim on the current path. Jetragon keeps m_20242_ set and damps its
     * velocity to 20% per call.
     */
    private static void stopMovement(PalEntity pal, PalCombatData.Attack attack) {
        State state = STATES.get(pal);
        if (state != null) state.navigationOwnership.clear();
        pal.m_21573_().m_26573_();
        if ("jetragon".equals(attack.species())) {
            pal.m_20242_(true);
            pal.m_20256_(pal.m_20184_().m_82542_(0.2, 0.2, 0.2));
        }
    }

    /**
     * Plays one cast frame. It runs windup, hold and gather effects, jump and movement, then melee
     * contact, then projectile and pattern releases, and finally records the frame. castLive is
     * rechecked after each stage, because damage and status can end the cast or remove the pal
     * partway through.
     */
    private static void animate(ServerLevel level, PalEntity pal, LivingEntity target, State state,
            PalCombatData.Attack attack, int elapsed) {
        UUID castToken = state.castToken;
        if (!castLive(pal, state, attack, castToken) || elapsed >= attack.castTicks()) return;
        pal.setCombatPose(attack.id(), elapsed);
        // Chillet missile gather effects fire every 6 ticks from elapsed 14 (14, 20, 26 ...) until
        // the last release, at the charge locator of each missile not yet released. The sound
        // plays once, on the elapsed-14 pulse.
        if ("chillet_ice_missile".equals(attack.id())) {
            int[] releaseTicks = attack.releaseTicks();
            int lastRelease = releaseTicks[releaseTicks.length - 1];
            if (elapsed >= 14 && elapsed < lastRelease && elapsed % 6 == 2) {
                for (int index = 0; index < releaseTicks.length; index++) {
                    if (releaseTicks[index] >= elapsed) {
                        Vec3 point = worldPoint(pal, attack.point(attack.chargeLocators()[index], elapsed));
                        if (elapsed == 14 && index == 1) emit(level, pal, point, attack, 0);
                        else emitParticles(level, point, attack, 0, 5);
                        emitExtra(level, point, attack, "gather", 4);
                    }
                }
            }
        } else {
            for (int windup : attack.windupTicks()) {
                // Each windup tick fires once per cast, only inside the preparing window and once
                // the clock has crossed it.
                if (!PalCombatClock.preparing(attack.actionWindow(), elapsed)
                        || !PalCombatClock.crossed(state.lastCastElapsed, elapsed, windup)
                        || !state.charges.add(windup)) continue;
                String[] locators = attack.chargeLocators();
                for (int index = 0; index < locators.length; index++) {
                    Vec3 point = worldPoint(pal, attack.point(locators[index], elapsed));
                    // Only the first locator may be audible, and when the attack has an action
                    // window the sound plays at most once per cast.
                    boolean audible = index == 0 && (attack.actionWindow() == null
                            || !state.chargeSoundPlayed);
                    if (bedrockVfx(attack)) {
                        emitCharge(level, pal, attack, locators[index], elapsed, point, audible);
                        if (audible) state.chargeSoundPlayed = true;
                    } else {
                        if (audible) {
                            emit(level, pal, point, attack, 0);
                            state.chargeSoundPlayed = true;
                        } else emitParticles(level, point, attack, 0, 5);
                        emitExtra(level, point, attack, "gather", 4);
                    }
                }
                // Targeted and wall patterns mark their fixed aim point during windup.
                if (bedrockVfx(attack) && state.castAim != null
                        && List.of("targeted", "wall").contains(attack.pattern())) {
                    PalAttackVfx vfx = PalAttackVfx.of(attack.id());
                    PalCombatVfx.effect(level,
                            vfx.aimMarker().isEmpty() ? vfx.windup() : vfx.aimMarker(),
                            state.castAim.m_82520_(0.0, 0.1, 0.0));
                }
            }
        }
        if (bedrockVfx(attack) && !"chillet_ice_missile".equals(attack.id())) {
            PalAttackVfx vfx = PalAttackVfx.of(attack.id());
            if (!vfx.chargeHold().isEmpty()) {
                // Charge holds repeat at chargeHoldTicks while the clock crosses them; each one
                // fires once per cast.
                for (int hold : chargeHoldTicks(attack)) {
                    if (PalCombatClock.crossed(state.lastCastElapsed, elapsed, hold)
                            && state.holds.add(hold)) {
                        for (String locator : attack.chargeLocators()) {
                            PalCombatVfx.anchored(level, vfx.chargeHold(),
                                    worldPoint(pal, attack.point(locator, elapsed)),
                                    pal.m_19879_(), attack.id(), locator, elapsed);
                        }
                    }
                }
            }
        }
        if (!castLive(pal, state, attack, castToken)) return;
        advanceJump(level, pal, state, attack, elapsed);
        PalCombatData.Motion motion = attack.motion();
        // Root motion is authored as cumulative distance per frame; the difference between
        // consecutive frames is this tick's step.
        if (attack.rootMotion().length > 0) {
            int frame = Math.min(attack.rootMotion().length - 1, elapsed);
            double delta = attack.rootMotion()[frame]
                    - attack.rootMotion()[Math.max(0, frame - 1)];
            // On frames without forward motion the pal re-faces its target and refreshes rootYaw,
            // so the next push follows the new heading.
            if (delta <= 1.0e-5 && target != null) {
                face(pal, target, 12.0);
                state.rootYaw = pal.m_146908_();
            }
            // Movement is applied only when the previous frame ran within 2 ticks; after a larger
            // gap the pal is damped instead of jumping ahead.
            if (elapsed - state.lastCastElapsed <= 2) advanceRootMotion(level, pal, state, delta);
            else stopCharge(pal);
        } else if (motion != null) {
            boolean chargingNow = elapsed >= motion.start() && elapsed <= motion.end()
                    && (!motion.stopOnHit() || !state.chargeHit);
            if (chargingNow) charge(level, pal, target, motion);
            else stopCharge(pal);
        } else {
            pal.setDeerCharging(false);
        }
        PalElphidranMountService.refreshRiderFrame(pal);

        if ("melee".equals(attack.kind()) || "charge".equals(attack.kind())) {
            // Unmounted attacks without contact area strike only their target; mounted or
            // contact-area attacks sweep every valid entity nearby.
            if (state.mountedRider == null && !attack.mechanics().contactArea()) {
                if (target != null) strike(level, pal, target, state, attack, elapsed);
            } else {
                for (int index = 0; index < attack.hitWindows().length; index++) {
                    PalCombatData.HitWindow window = attack.hitWindows()[index];
                    if (elapsed == window.start() && state.swings.add(index)) {
                        emit(level, pal, worldPoint(pal, attack.point(window.locator(), elapsed)), attack, 1);
                    }
                }
                // The search reaches attack range plus 2 blocks around the pal.
                List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                        pal.m_20191_().m_82400_(attack.range() + 2.0),
                        candidate -> validTarget(pal, candidate, state.anchor));
                // Crowds at or above the cap are skipped entirely.
                for (int index = 0; candidates.size() < MAX_CONTACT_CANDIDATES
                        && index < candidates.size(); index++) {
                    // Each candidate goes through strike, which keeps its own per-target hit
                    // record for contact-area attacks.
                    strike(level, pal, candidates.get(index), state, attack, elapsed);
                }
            }
        }
        if (!castLive(pal, state, attack, castToken)) return;

        // Each release index fires once per cast, inside the acting window and once its tick has
        // been crossed; missed ticks still fire on the next frame that crosses them.
        for (int index = 0; index < attack.releaseTicks().length; index++) {
            int release = attack.releaseTicks()[index];
            if (PalCombatClock.acting(attack.actionWindow(), elapsed)
                    && PalCombatClock.crossed(state.lastCastElapsed, elapsed, release)
                    && state.releases.add(index)) {
                // A release refused for target authority is still logged for launch diagnostics,
                // and it stays consumed.
                if (!releaseTargetAllowed(pal, target, state)) {
                    beginLaunchObservation(pal, target, state, attack, index, elapsed);
                    launchOutcome(state, "target-authority-before-release", "", null, null, null, 0);
                    continue;
                }
                int repeats = attack.releaseRepeats()[index];
                if ("pattern".equals(attack.kind())) {
                    patternRelease(level, pal, target, state, attack, elapsed, index,
                            release, false, repeats);
                } else release(level, pal, target, state, attack, index, elapsed, repeats);
                if (!castLive(pal, state, attack, castToken)) return;
            }
        }
        // Visual-only pulses draw pattern columns without damage and need the same release
        // permission.
        for (int release : attack.visualPulseTicks()) {
            if (PalCombatClock.acting(attack.actionWindow(), elapsed)
                    && PalCombatClock.crossed(state.lastCastElapsed, elapsed, release)
                    && state.visualPulses.add(release) && releaseTargetAllowed(pal, target, state)) {
                patternRelease(level, pal, target, state, attack, elapsed, 0, release, true, 1);
                if (!castLive(pal, state, attack, castToken)) return;
            }
        }
        // Recording this frame's elapsed, position and yaw sets up crossing checks and the next
        // melee sweep segment.
        state.lastCastElapsed = elapsed;
        state.previousOrigin = pal.m_20182_();
        state.previousYaw = pal.m_146908_();
    }


    /**
     * A cast is live only while this exact state is still mapped for the pal, still runs this
     * attack with the same token, and the pal is alive, not removed, active and not being
     * captured.
     */
    private static boolean castLive(PalEntity pal, State state, PalCombatData.Attack attack, UUID token) {
        return STATES.get(pal) == state
                && state.castAttack == attack
                && token != null && token.equals(state.castToken)
                && pal.m_6084_() && !pal.m_213877_()
                && activeProjection(pal) && !PalCaptureService.isCapturing(pal);
    }

    /**
     * Pushes the pal forward along its yaw during a charge. The velocity is (-sin yaw, 0, cos yaw)
     * * speed, so yaw 90 moves along -x. It stops when airborne, within stopDistance horizontally
     * of the target, leaving the base (workers, checked two steps ahead), or facing no room 1.5
     * steps ahead.
     */
    private static void charge(ServerLevel level, PalEntity pal, LivingEntity target,
            PalCombatData.Motion motion) {
        boolean mounted = PalDeerMountService.isMounted(pal);
        boolean grounded = mounted
                ? PalDeerMountService.grounded(pal) : pal.m_20096_();
        if (!grounded) {
            stopCharge(pal);
            return;
        }
        if (target != null && motion.stopDistance() > 0.0
                && Math.hypot(target.m_20185_() - pal.m_20185_(), target.m_20189_() - pal.m_20189_())
                <= motion.stopDistance()) {
            stopCharge(pal);
            return;
        }
        if (target != null) face(pal, target, motion.turnDegrees());
        double yaw = Math.toRadians(pal.m_146908_());
        Vec3 velocity = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)).m_82490_(motion.speed());
        if (pal.isBaseWorker() && !BaseDefenseService.contains(pal, pal.m_20182_().m_82549_(velocity.m_82490_(2.0)))) {
            stopCharge(pal);
            return;
        }
        // A mounted deer only flags the charge; its movement is left to the ride.
        if (mounted) {
            // The flag is true only while m_45756_ accepts the box 1.5 steps ahead.
            pal.setDeerCharging(level.m_45756_(pal,
                    pal.m_20191_().m_82383_(velocity.m_82490_(1.5))));
            return;
        }
        pal.setDeerCharging(false);
        if (level.m_45756_(pal, pal.m_20191_().m_82383_(velocity.m_82490_(1.5)))) {
            pal.m_20334_(velocity.f_82479_, pal.m_20184_().f_82480_, velocity.f_82481_);
        } else stopCharge(pal);
    }

    /**
     * Keeps 30% of horizontal speed; mounted deer are only unflagged, since the ride controls
     * their movement.
     */
    private static void stopCharge(PalEntity pal) {
        pal.setDeerCharging(false);
        if (PalDeerMountService.isMounted(pal)) return;
        Vec3 velocity = pal.m_20184_();
        pal.m_20334_(velocity.f_82479_ * 0.3, velocity.f_82480_, velocity.f_82481_ * 0.3);
    }

    /**
     * Applies one melee frame to one target. In each active hit window it sweeps a sphere from the
     * previous frame's locator to the current one, requires clear lines between eye, both points
     * and contact, then damages once per window (or once per window and target for contact areas).
     */
    private static void strike(ServerLevel level, PalEntity pal, LivingEntity target, State state,
            PalCombatData.Attack attack, int elapsed) {
        UUID castToken = state.castToken;
        if (!castLive(pal, state, attack, castToken)) return;
        // Grounded-source attacks do nothing while airborne or m_20072_, and jump attacks wait to
        // land before their impact windows count.
        if (attack.mechanics().sourceGrounded()
                && (!pal.m_20096_() || pal.m_20072_())) return;
        PalAttackMechanics.Jump jump = attack.mechanics().jump();
        if (jump != null && elapsed >= jump.impactStart() && !pal.m_20096_()) return;
        PalCombatData.HitWindow[] windows = attack.hitWindows();
        for (int index = 0; index < windows.length; index++) {
            if (!castLive(pal, state, attack, castToken)) return;
            PalCombatData.HitWindow window = windows[index];
            // The swing effect fires once, on the window's first tick.
            if (elapsed == window.start() && state.swings.add(index)) {
                emit(level, pal, worldPoint(pal, attack.point(window.locator(), elapsed)), attack, 1);
            }
            // The contact key pairs window index with target so contact-area attacks can hit each
            // entity once per window.
            String contactKey = index + ":" + target.m_20148_();
            if (elapsed < window.start() || elapsed > window.end() || (attack.mechanics()
                    .contactArea() ? state.contactHits.contains(contactKey)
                            : state.hits.contains(index))
                            || (attack.mechanics().signatureClaim()
                            && state.signatureHits.contains(target.m_20148_()))
                            || (attack.requiresLevelGround() && (!target.m_20096_()
                            || Math.abs(target.m_20186_() - pal.m_20186_()) > 0.8))) continue;
            // The previous point uses the pose saved at the last frame and is clamped to the
            // window start time, so the first tick sweeps from where the window begins.
            Vec3 previous = worldPoint(state.previousOrigin, state.previousYaw, bodyPoint(pal,
                    attack.point(window.locator(), Math.max(window.startSeconds() * 20.0, elapsed - 1))));
            Vec3 current = worldPoint(pal, attack.point(window.locator(), elapsed));
            Optional<Vec3> contact = PalCombatTactics.sweepSphere(previous, current,
                    target.m_20191_(), window.radius());
            // Keyless charge attacks also count plain body overlap, inflated by the window radius,
            // when the sweep misses.
            if (contact.isEmpty() && attack.skillKey().isEmpty() && "charge".equals(attack.kind())
                    && pal.m_20191_().m_82400_(window.radius()).m_82381_(target.m_20191_())) {
                contact = Optional.of(target.m_20191_().m_82399_());
            }
            if (contact.isEmpty() || !visible(level, pal, pal.m_146892_(), current)
                    || !visible(level, pal, previous, current)
                    || !visible(level, pal, current, contact.get())) continue;
            // Recorded before damage, so a refused hit cannot be retried in the same window.
            state.hits.add(index);
            state.contactHits.add(contactKey);
            if (attack.mechanics().signatureClaim()) {
                state.signatureHits.add(target.m_20148_());
            }
            state.chargeHit = true;
            // Only the final window gets the finisher multiplier.
            double finisher = index == windows.length - 1 ? attack.finisherMultiplier() : 1.0;
            if (damage(pal, target, attack, finisher, false)) {
                if (!castLive(pal, state, attack, castToken)) return;
                // Status build-up only follows damage the target actually took.
                acceptedStatus(pal, target, state, attack, castToken, level.m_46467_(), 1,
                        () -> castLive(pal, state, attack, castToken));
                if (!castLive(pal, state, attack, castToken)) return;
                state.threatUntil = level.m_46467_() + THREAT_TICKS;
                emit(level, pal, contact.get(), attack, 2);
                emitHitExtras(level, contact.get(), attack);
                // These attacks kick up particles at the target's feet after their final window.
                // Antler uppercut and mud horn use the trail phase with zero spread.
                if (index == windows.length - 1
                        && ("cat_punch".equals(attack.id()) || "roly_poly".equals(attack.id())
                        || "chicken_rush".equals(attack.id())
                        || "antler_uppercut".equals(attack.id())
                        || "mud_horn".equals(attack.id()))) {
                    boolean mudHorn = "antler_uppercut".equals(attack.id()) || "mud_horn".equals(attack.id());
                    String scuffPhase = mudHorn ? "trail" : "scuff";
                    ParticleOptions scuff = PalCombatParticles.type(attack.id(), scuffPhase);
                    if (scuff == null) scuff = PalCombatParticles.type(attack.id(), 3);
                    if (scuff == null) scuff = ParticleTypes.f_123796_;
                    Vec3 feet = target.m_20182_().m_82520_(0.0, 0.05, 0.0);
                    int count = PalCombatParticles.burst(attack.id(), scuffPhase, 8);
                    if (count > 0) {
                        level.m_8767_(scuff, feet.f_82479_, feet.f_82480_, feet.f_82481_,
                                count, mudHorn ? 0.0 : 0.3, mudHorn ? 0.0 : 0.03,
                                mudHorn ? 0.0 : 0.3, mudHorn ? 0.0 : 0.02);
                    }
                }
            }
        }
    }

    /**
     * Fires one release index of a projectile attack. Every socket in the formation must pass all
     * exit checks before any flight spawns; otherwise a single outcome is logged and nothing
     * launches. Target-centered mine attacks plant their mines instead.
     */
    private static void release(ServerLevel level, PalEntity pal, LivingEntity target, State state,
            PalCombatData.Attack attack, int index, int elapsed, int repeats) {
        beginLaunchObservation(pal, target, state, attack, index, elapsed);
        UUID castToken = state.castToken;
        if (!castLive(pal, state, attack, castToken)
                || !releaseTargetAllowed(pal, target, state)) {
            launchOutcome(state, "cast-or-target-authority", "", null, null, null, 0);
            return;
        }
        PalAttackMechanics.Mine mineMechanics = attack.mechanics().mine();
        // Mines are placed at each authored offset from the target's position, or from the mounted
        // aim when there is no target.
        if (mineMechanics != null && mineMechanics.targetCentered()) {
            Vec3 center = target == null ? state.mountedAim : target.m_20182_();
            for (double[] offset : mineMechanics.offsets()) {
                plantMine(level, pal, state, attack, center.m_82520_(
                        offset[0], offset[1], offset[2]));
            }
            launchOutcome(state, "target-centered-mine", "", null, null, null, 0);
            return;
        }
        PalCombatData.Projectile projectile = attack.projectile();
        // A release uses its formation sockets when one is authored, otherwise the single release
        // locator for that index.
        String[] releaseSockets = attack.releaseFormations().length > index
                ? attack.releaseFormations()[index]
                : new String[] { attack.releaseLocators()[index] };
        // The whole batch (repeats x sockets x fan angles) must fit the global projectile budget,
        // sockets must be distinct, and fan angles must be finite.
        if (projectile == null || !PalCombatClock.projectileBatchFits(activeFlights(),
                MAX_PROJECTILES, repeats, releaseSockets.length, projectile.fanDegrees().length)
                || Arrays.stream(releaseSockets).distinct().count() != releaseSockets.length
                || Arrays.stream(projectile.fanDegrees()).anyMatch(degree -> !Double.isFinite(degree))) {
            launchOutcome(state, "projectile-budget-or-formation", "", null, null, null, 0);
            return;
        }
        List<Vec3> proposedSources = new ArrayList<>();
        List<Vec3> directions = new ArrayList<>();
        List<Vec3> muzzles = new ArrayList<>();
        AABB ownerBounds = projectileOwnerBounds(pal);
        for (String releaseLocator : releaseSockets) {
            Vec3 muzzle = worldPoint(pal, attack.point(releaseLocator, elapsed));
            Vec3 aim = releaseAim(target, state);
            // A zero-length direction means the aim sits on the muzzle; the release is abandoned.
            Vec3 toTarget = aim.m_82546_(muzzle).m_82541_();
            if (toTarget.m_82556_() < 0.001) {
                launchOutcome(state, "zero-direction", releaseLocator, muzzle, null, null, 0);
                return;
            }
            // The start point is nudged 0.16 forward, then moved out along the aim until the
            // projectile sphere clears the owner's bounds.
            Optional<Vec3> exposed = PalSkillGeometry.emergeOwner(
                    muzzle.m_82549_(toTarget.m_82490_(0.16)), toTarget,
                    ownerBounds, projectile.radius());
            if (exposed.isEmpty()) {
                launchOutcome(state, "owner-body", releaseLocator, muzzle, muzzle.m_82549_(toTarget.m_82490_(0.16)), ownerBounds, 0);
                return;
            }
            Vec3 source = exposed.get();
            // Authored clearance can push the start further out, scaled by the pal's growth.
            if (attack.clearance() != null) {
                Optional<Vec3> advanced = PalSkillGeometry.emerge(source, toTarget,
                        pal.m_20182_(), pal.m_146908_(), attack.clearance(), projectile.radius(),
                        elapsed, BreedingRules.scale(pal.getGrowth()));
                if (advanced.isEmpty()) {
                    launchOutcome(state, "authored-clearance", releaseLocator, muzzle, source, null, 0);
                    return;
                }
                source = advanced.get();
            }
            // Keyless attacks check terrain from m_146892_; skill-keyed attacks from 0.55 of
            // m_20206_ above the feet.
            Vec3 rayOrigin = attack.skillKey().isEmpty()
                    ? pal.m_146892_()
                    : pal.m_20182_().m_82520_(0.0, pal.m_20206_() * 0.55, 0.0);
            if (!visible(level, pal, rayOrigin, muzzle)) {
                launchOutcome(state, "muzzle-terrain", releaseLocator, muzzle, source, null, 0);
                return;
            }
            // The path from muzzle to just past the source must also be open, so projectiles never
            // start behind a wall.
            if (!visible(level, pal, muzzle, source.m_82549_(toTarget.m_82490_(0.3)))) {
                launchOutcome(state, "exit-terrain", releaseLocator, muzzle, source, null, 0);
                return;
            }
            if (!attack.skillKey().isEmpty()
                    && !launchVolumeClear(level, pal, muzzle, source, projectile.radius())) {
                // A blocked exit volume may be lifted onto an upward-facing support below it.
                double exitRadius = projectile.radius();
                // Only a collider top face directly below within the projectile radius counts as
                // support; anything else refuses the release.
                BlockHitResult support = level.m_45547_(new ClipContext(source,
                        source.m_82520_(0.0, -exitRadius - 0.001, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pal));
                if (support.m_6662_() != HitResult.Type.BLOCK || support.m_82436_()
                        || support.m_82434_() != Direction.UP) {
                    launchOutcome(state, "exit-volume-no-up-support", releaseLocator, muzzle, source, null, 0);
                    return;
                }
                Optional<Vec3> lifted = PalSkillGeometry.aboveSupport(
                        source, support.m_82450_().f_82480_, exitRadius);
                // The lifted point must be higher than before and outside the owner's bounds
                // inflated by the radius.
                if (lifted.isEmpty() || lifted.get().f_82480_ <= source.f_82480_
                        || ownerBounds.m_82400_(exitRadius + 0.01).m_82390_(lifted.get())) {
                    launchOutcome(state, "support-lift-owner", releaseLocator, muzzle, source, ownerBounds, 0);
                    return;
                }
                source = lifted.get();
                if (attack.clearance() != null) {
                    Optional<Vec3> advanced = PalSkillGeometry.emerge(source,
                            toTarget, pal.m_20182_(), pal.m_146908_(), attack.clearance(),
                            exitRadius, elapsed, BreedingRules.scale(pal.getGrowth()));
                    if (advanced.isEmpty()) {
                        launchOutcome(state, "raised-authored-clearance", releaseLocator, muzzle, source, null, 0);
                        return;
                    }
                    source = advanced.get();
                }
                // Re-aim from the raised origin and recheck the exit.
                Vec3 raisedAim = releaseAim(target, state);
                // A raised source with a zero direction, a blocked exit or an uncleared volume
                // refuses the release.
                toTarget = raisedAim.m_82546_(source).m_82541_();
                if (toTarget.m_82556_() < 0.001
                        || !visible(level, pal, muzzle, source.m_82549_(toTarget.m_82490_(0.3)))
                        || !launchVolumeClear(level, pal, muzzle, source, exitRadius)) {
                    launchOutcome(state, "raised-exit-volume", releaseLocator, muzzle, source, null, 0);
                    return;
                }
            }
            // Mounted pals also refuse releases whose first 0.3 blocks would sweep through a
            // passenger's box.
            if (PalElphidranMountService.isMounted(pal)
                    || PalDeerMountService.isMounted(pal)) {
                Vec3 passengerEnd = source.m_82549_(toTarget.m_82490_(0.3));
                for (Entity passenger : pal.m_20197_()) {
                    if (PalCombatTactics.sweepSphere(muzzle, passengerEnd,
                            passenger.m_20191_(), projectile.radius()).isPresent()) {
                        launchOutcome(state, "passenger-box", releaseLocator, muzzle, source, passenger.m_20191_(), 0);
                        return;
                    }
                }
            }
            proposedSources.add(source);
            directions.add(toTarget);
            muzzles.add(muzzle);
        }
        int spawnedFlights = 0;
        // Spawning runs repeats x sockets x fan angles, rechecking the cast and target before each
        // socket and each flight so an interruption leaves a logged partial count.
        for (int occurrence = 0; occurrence < repeats; occurrence++) {
        for (int formationIndex = 0; formationIndex < proposedSources.size(); formationIndex++) {
        Vec3 source = proposedSources.get(formationIndex);
        Vec3 toTarget = directions.get(formationIndex);
        if (!castLive(pal, state, attack, castToken)
                || !releaseTargetAllowed(pal, target, state)) {
            launchOutcome(state, "interrupted-before-emission",
                    releaseSockets[formationIndex], null, source, null, spawnedFlights);
            return;
        }
        // Bedrock-style effects flash at the muzzle; particle effects flash at the cleared source.
        emit(level, pal, bedrockVfx(attack)
                ? muzzles.get(formationIndex)
                : source, attack, 1);
        for (double degree : projectile.fanDegrees()) {
            if (!castLive(pal, state, attack, castToken)
                    || !releaseTargetAllowed(pal, target, state)) {
                launchOutcome(state, "interrupted-emission", releaseSockets[formationIndex],
                        null, source, null, spawnedFlights);
                return;
            }
            double radians = Math.toRadians(degree);
            Vec3 direction;
            double launchSpeed = projectile.speed();
            // Chillet missiles ignore the fan: each is pushed sideways by (index - 1) * 0.24 and
            // tilted up by 0.45 before normalizing, and they start at 0.45 speed. Index 0 veers
            // -0.24 to the side, index 2 +0.24.
            if ("chillet_ice_missile".equals(attack.id())) {
                Vec3 side = new Vec3(toTarget.f_82481_, 0.0, -toTarget.f_82479_);
                direction = toTarget.m_82549_(side.m_82490_((index - 1) * 0.24))
                        .m_82520_(0.0, 0.45, 0.0).m_82541_();
                launchSpeed = 0.45;
            } else {
                // Other fans rotate the aim around the vertical axis by the fan angle, keeping its
                // vertical component.
                direction = new Vec3(toTarget.f_82479_ * Math.cos(radians) - toTarget.f_82481_ * Math.sin(radians),
                        toTarget.f_82480_,
                        toTarget.f_82479_ * Math.sin(radians) + toTarget.f_82481_ * Math.cos(radians)).m_82541_();
            }
            Flight flight = new Flight(UUID.randomUUID(), target == null ? null : target.m_20148_(), attack,
                    source, direction.m_82490_(launchSpeed));
            if (bedrockVfx(attack))
                flight.vfx = PalCombatVfx.flightStart(level, attack.id(), source, direction,
                        PalAttackVfx.of(attack.id()).attached());
            state.flights.add(flight);
            spawnedFlights++;
        }
        }
        }
        launchOutcome(state, "emitted", String.join(",", releaseSockets), null,
                proposedSources.isEmpty() ? null : proposedSources.get(0),
                null, spawnedFlights);
    }

    /**
     * Starts the launch record with pal geometry and, for elphidran riders, the expected seat box
     * beside the rider's actual box. It must run before launchOutcome, which reads the record.
     */
    private static void beginLaunchObservation(PalEntity pal, LivingEntity target, State state,
            PalCombatData.Attack attack, int releaseIndex, int elapsed) {
        RiderFrameObservation riderFrame = null;
        if (PalElphidranMountService.isMounted(pal)
                && pal.m_146895_() instanceof Player rider) {
            PalMountSeatCoordinates.Origin seat =
                    PalElphidranMountService.seatOrigin(pal);
            EntityDimensions dimensions =
                    rider.m_6972_(rider.m_20089_());
            double horizontal = dimensions.f_20377_ * 0.5D;
            AABB expected = new AABB(seat.x() - horizontal, seat.y(),
                    seat.z() - horizontal, seat.x() + horizontal,
                    seat.y() + dimensions.f_20378_, seat.z() + horizontal);
            riderFrame = new RiderFrameObservation(pal.f_20883_,
                    rider.f_20885_, pal.getCombatAge(), rider.m_20191_(), expected);
        }
        state.lastLaunch = new LaunchObservation(attack.id(), releaseIndex, elapsed,
                "started", "", pal.m_20182_(), target == null ? null : target.m_20191_().m_82399_(),
                pal.m_146908_(), null, null, projectileOwnerBounds(pal),
                pal.m_20191_(), null, 0, riderFrame);
    }

    /**
     * Copies the started record and fills in the outcome, locator, muzzle, source, obstruction and
     * projectile count.
     */
    private static void launchOutcome(State state, String outcome, String locator,
            Vec3 muzzle, Vec3 source, AABB obstruction, int projectiles) {
        LaunchObservation previous = state.lastLaunch;
        state.lastLaunch = new LaunchObservation(previous.attack(), previous.release(),
                previous.castAge(), outcome, locator, previous.source(), previous.targetCenter(),
                previous.yaw(), muzzle, source, previous.body(), previous.physical(), obstruction,
                projectiles, previous.riderFrame());
    }

    /**
     * When mounted, the owner's bounds are the type's default dimensions around its feet, so the
     * rider is handled by the passenger check instead.
     */
    private static AABB projectileOwnerBounds(PalEntity pal) {
        if (!PalElphidranMountService.isMounted(pal)
                && !PalDeerMountService.isMounted(pal)) {
            return pal.m_20191_();
        }
        EntityDimensions dimensions = pal.m_6095_().m_20680_();
        double horizontal = dimensions.f_20377_ * 0.5D;
        return new AABB(pal.m_20185_() - horizontal, pal.m_20186_(),
                pal.m_20189_() - horizontal, pal.m_20185_() + horizontal,
                pal.m_20186_() + dimensions.f_20378_, pal.m_20189_() + horizontal);
    }

    /**
     * Adapts visible into the line test the geometry helper expects.
     */
    private static boolean launchVolumeClear(ServerLevel level, PalEntity pal, Vec3 rayOrigin,
            Vec3 center, double radius) {
        return PalSkillGeometry.exitVolumeClear(rayOrigin, center, radius,
                (from, to) -> visible(level, pal, from, to));
    }

    /**
     * Advances every flight of this pal once. Each flight either expires, splits, hits the nearest
     * entity, barrier or block along its step, or moves and optionally homes. The epoch captured
     * at the start lets the loop stop when damage or callbacks retire flights or replace the
     * state.
     */
    private static void tickFlights(ServerLevel level, PalEntity pal, State state) {
        List<Flight> children = new ArrayList<>();
        long epoch = state.flightEpoch;
        // Iterate a snapshot; each flight is rechecked against the live list and epoch.
        for (Flight flight : PalCombatFlights.snapshot(state.flights, MAX_PROJECTILES)) {
            // Losing authority, for example when a hit clears the pal, ends the whole loop.
            if (!flightAuthority(pal, state, epoch)) break;
            // Skips flights already removed from the live list or belonging to an older epoch.
            if (!PalCombatFlights.current(state.flights, flight,
                    epoch, state.flightEpoch)) continue;
            PalCombatData.Projectile projectile = flight.attack.projectile();
            LivingEntity target = living(level, flight.targetId);
            // Age grows before the lifetime check, so a flight lasts lifetimeTicks - 1 moves.
            // Chillet missiles also vanish once their target is invalid.
            if (projectile == null || ++flight.age >= projectile.lifetimeTicks()
                    || ("chillet_ice_missile".equals(flight.attack.id())
                            && !validTarget(pal, target, state.anchor))) {
                state.flights.remove(flight);
                continue;
            }
            PalAttackMechanics.Split split = flight.attack.mechanics().split();
            // Non-child flights split once, after afterTicks. The parent is removed, and children
            // only spawn when the whole set fits the budget, counting children queued this tick.
            if (!flight.splitChild && split != null
                    && flight.age >= split.afterTicks()) {
                state.flights.remove(flight);
                if (activeFlights() + children.size() + split.angles().length
                        <= MAX_PROJECTILES) {
                    for (double angle : split.angles()) {
                        Flight child = new Flight(UUID.randomUUID(), flight.targetId,
                                flight.attack, flight.position,
                                rotate(flight.velocity.m_82541_(), angle)
                                        .m_82490_(split.speed()));
                        child.splitChild = true;
                        children.add(child);
                        if (bedrockVfx(flight.attack))
                            child.vfx = PalCombatVfx.flightStart(level, flight.attack.id(),
                                    flight.position, child.velocity.m_82541_(),
                                    PalAttackVfx.of(flight.attack.id()).attached());
                    }
                    emit(level, pal, flight.position, flight.attack, 1);
                }
                PalCombatVfx.flightEnd(level, flight.vfx, flight.position);
                continue;
            }
            Vec3 from = flight.position;
            Vec3 to = from.m_82549_(flight.velocity);
            // Flights stepping into an unloaded position vanish.
            if (!level.m_46805_(BlockPos.m_274446_(to))) {
                state.flights.remove(flight);
                continue;
            }
            // Returns null when any probe end is unloaded, which removes the flight.
            BlockHitResult block = projectileBlockHit(level, pal, flight, from, to);
            if (block == null) {
                state.flights.remove(flight);
                continue;
            }
            // A missed block check leaves an infinite distance, so only entities can win.
            double closestSquared = block.m_6662_() == HitResult.Type.MISS
                    ? Double.POSITIVE_INFINITY
                    : from.m_82557_(block.m_82450_());
            AABB searchBox = new AABB(from, to).m_82400_(projectile.radius() + 1.0);
            List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, searchBox,
                    candidate -> candidate != pal && candidate.m_6084_()
                            && !candidate.m_5833_());
            // A flight entering a crowd above the contact cap is removed without effect.
            if (candidates.size() > MAX_CONTACT_CANDIDATES) {
                state.flights.remove(flight);
                continue;
            }
            LivingEntity hit = null;
            Vec3 hitAt = null;
            // The closest sphere contact from the step start wins, and it must be strictly closer
            // than any block hit.
            for (LivingEntity candidate : candidates) {
                Optional<Vec3> contact = PalCombatTactics.sweepSphere(from, to,
                        candidate.m_20191_(), projectile.radius());
                if (contact.isEmpty()) continue;
                double distanceSquared = from.m_82557_(contact.get());
                if (distanceSquared < closestSquared) {
                    closestSquared = distanceSquared;
                    hit = candidate;
                    hitAt = contact.get();
                }
            }
            // Barriers of other pals that this pal may target absorb the flight when at or before
            // the nearest contact.
            if (interceptBarrier(level, pal, flight, from, to, closestSquared)) {
                state.flights.remove(flight);
                continue;
            }
            if (hit != null) {
                state.flights.remove(flight);
                // Mine projectiles plant at the contact point instead of dealing damage.
                if ("mine".equals(flight.attack.pattern())) {
                    plantMine(level, pal, state, flight.attack, hitAt);
                } else {
                    boolean allowed = validTarget(pal, hit, state.anchor);
                    // The hit consumes the flight even when validTarget refuses the entity, so
                    // disallowed entities still block projectiles.
                    boolean damaged = allowed
                            && damage(pal, hit, flight.attack, 1.0, true);
                    if (!flightAuthority(pal, state, epoch)) break;
                    boolean chillet = "chillet_ice_missile".equals(flight.attack.id());
                    // A chillet missile applies status even without damage, unless the victim is a
                    // player PalDodgeService protects from this pal's projectile damage.
                    boolean protectedByDodge = hit instanceof ServerPlayer protectedPlayer
                            && PalDodgeService.protects(
                                    protectedPlayer, pal.m_269291_().m_269299_(pal, pal));
                    if (allowed && validTarget(pal, hit, state.anchor)) {
                        if (damaged || (chillet && !protectedByDodge)) {
                            acceptedStatus(pal, hit, state, flight.attack, flight.id,
                                    level.m_46467_(), 1,
                                    () -> flightAuthority(pal, state, epoch));
                        }
                    }
                    if (!flightAuthority(pal, state, epoch)) break;
                    if (damaged) {
                        state.threatUntil = level.m_46467_() + THREAT_TICKS;
                        if ("ignis_blast".equals(flight.attack.id()) && hit.m_6084_())
                            PalCombatTerrain.ignite(level, pal, hitAt, null, hit);
                    }
                    if (allowed && validTarget(pal, hit, state.anchor)
                            && "aqua_gun".equals(flight.attack.id()))
                        PalCombatTerrain.depositWet(level, pal,
                                hit.m_20182_().m_82520_(0.0, 0.1, 0.0));
                    PalCombatVfx.flightEnd(level, flight.vfx, hitAt);
                    emit(level, pal, hitAt, flight.attack, 2);
                    emitHitExtras(level, hitAt, flight.attack);
                    // Splash damage follows only a damaging hit, and excludes the directly hit
                    // entity.
                    if (damaged && flight.attack.splashRadius() > 0.0) {
                        burst(level, pal, state, flight.attack, hitAt,
                                flight.attack.splashRadius(), hit.m_20148_());
                    }
                }
                continue;
            }
            // Block hit: mines plant there, and other projectiles end with terrain effects and
            // splash.
            if (closestSquared != Double.POSITIVE_INFINITY) {
                state.flights.remove(flight);
                if ("mine".equals(flight.attack.pattern())) {
                    plantMine(level, pal, state, flight.attack, block.m_82450_());
                } else {
                    if ("ignis_blast".equals(flight.attack.id()))
                        PalCombatTerrain.ignite(level, pal, block.m_82450_(), block, null);
                    // Wetness is placed 0.05 out from the struck face and never on downward faces.
                    if ("aqua_gun".equals(flight.attack.id()) && block.m_82434_() != Direction.DOWN)
                        PalCombatTerrain.depositWet(level, pal, block.m_82450_().m_82520_(
                                block.m_82434_().m_122429_() * 0.05, 0.05,
                                block.m_82434_().m_122431_() * 0.05));
                    PalCombatVfx.flightEnd(level, flight.vfx, block.m_82450_());
                    emit(level, pal, block.m_82450_(), flight.attack, 2);
                    emitHitExtras(level, block.m_82450_(), flight.attack);
                    if (flight.attack.splashRadius() > 0.0) {
                        burst(level, pal, state, flight.attack, block.m_82450_(),
                                flight.attack.splashRadius(), null);
                    }
                }
                continue;
            }
            // Nothing hit: the flight moves and leaves its trail.
            flight.position = to;
            if ("aqua_gun".equals(flight.attack.id()))
                PalCombatTerrain.depositWet(level, pal, to);
            SimpleParticleType core = bedrockVfx(flight.attack) ? null
                    : PalCombatParticles.type(flight.attack.id(), "core");
            if (bedrockVfx(flight.attack))
                PalCombatVfx.flightMove(level, flight.vfx, to, flight.velocity.m_82541_());
            else if (core != null) {
                Vec3 heading = flight.velocity.m_82541_();
                level.m_8767_(core, to.f_82479_, to.f_82480_, to.f_82481_, 0,
                        heading.f_82479_, heading.f_82480_, heading.f_82481_, 1.0);
            } else {
                SimpleParticleType legacy = PalCombatParticles.type(flight.attack.id(), 1);
                if (legacy != null)
                    level.m_8767_(legacy, to.f_82479_, to.f_82480_, to.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
            }
            emitSteady(level, to, flight.attack, "aura", flight.age - 1);
            emitSteady(level, to, flight.attack, "trail", flight.age - 1);
            if (!bedrockVfx(flight.attack)
                    && PalCombatParticles.has(flight.attack.id(), "column")) {
                Vec3 segment = to.m_82546_(from);
                Vec3 cylinderCenter = from.m_82549_(segment.m_82490_(0.5));
                SimpleParticleType column = PalCombatParticles.type(flight.attack.id(), "column");
                if (column != null) {
                    level.m_8767_(column, cylinderCenter.f_82479_, cylinderCenter.f_82480_,
                            cylinderCenter.f_82481_, 0, segment.f_82479_, segment.f_82480_,
                            segment.f_82481_, 1.0);
                }
            }
            boolean chillet = "chillet_ice_missile".equals(flight.attack.id());
            // Chillet missiles start at 0.45 and accelerate by 0.012 per tick of age after the
            // fourth, up to the projectile speed: at age 10 this is 0.57. Split children use the
            // split speed.
            double flightSpeed = chillet
                    ? (flight.age < 4 ? 0.45
                            : Math.min(projectile.speed(), 0.45 + flight.age * 0.012))
                    : flight.splitChild && flight.attack.mechanics().split() != null
                    ? flight.attack.mechanics().split().speed()
                    : projectile.speed();
            // Steering needs a homing rate, a valid visible target, and for chillet the first 4
            // ticks to have passed; otherwise only chillet's speed is updated.
            if ((chillet && flight.age < 4)
                    || !(projectile.homingDegrees() > 0.0) || !validTarget(pal, target, state.anchor)
                    || !visible(level, pal, to, target.m_20191_().m_82399_())) {
                if (chillet) flight.velocity = flight.velocity.m_82541_().m_82490_(flightSpeed);
                continue;
            }
            Vec3 wanted = target.m_20191_().m_82399_().m_82546_(to);
            // Homing turns the velocity at most homingDegrees per tick and then applies the
            // current speed.
            flight.velocity = steer(flight.velocity, wanted, projectile.homingDegrees())
                    .m_82490_(flightSpeed);
        }
        // Children join after the loop so they do not move on the tick they are created, and only
        // if authority still holds.
        if (flightAuthority(pal, state, epoch)) state.flights.addAll(children);
    }

    /**
     * Bumping the epoch invalidates every loop that captured the old one, even mid-iteration.
     */
    private static void retireFlights(State state) {
        state.flightEpoch++;
        state.flights.clear();
    }

    /**
     * Flight work may continue only while this epoch and state are current and the pal is a live,
     * active, uncaptured actor.
     */
    private static boolean flightAuthority(PalEntity pal, State state, long epoch) {
        return state.flightEpoch == epoch && STATES.get(pal) == state && pal.m_6084_()
                && !pal.m_213877_() && activeProjection(pal)
                && !PalCaptureService.isCapturing(pal);
    }

    /**
     * Keyless projectiles trace one center ray ignoring fluids. Skill-keyed projectiles trace a
     * ray from the step start to a point radius ahead, plus six axis rays of length radius from
     * the step end, with any fluid counting; the nearest hit wins. When everything misses, the
     * first miss is returned.
     */
    private static BlockHitResult projectileBlockHit(ServerLevel level, PalEntity pal,
            Flight flight, Vec3 from, Vec3 to) {
        if (flight.attack.skillKey().isEmpty()) {
            return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, pal));
        }
        double radius = flight.attack.projectile().radius();
        Vec3 leader = to.m_82549_(flight.velocity.m_82541_().m_82490_(radius));
        List<Vec3> ends = List.of(leader, to.m_82520_(radius, 0, 0), to.m_82520_(-radius, 0, 0),
                to.m_82520_(0, radius, 0), to.m_82520_(0, -radius, 0),
                to.m_82520_(0, 0, radius), to.m_82520_(0, 0, -radius));
        if (!level.m_46805_(BlockPos.m_274446_(from)) || !level.m_46805_(BlockPos.m_274446_(to))
                || ends.stream().anyMatch(end -> !level.m_46805_(BlockPos.m_274446_(end)))) {
            return null;
        }
        BlockHitResult nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < ends.size(); i++) {
            BlockHitResult result = level.m_45547_(new ClipContext(i == 0 ? from : to, ends.get(i),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, pal));
            if (result.m_6662_() == HitResult.Type.MISS) {
                if (nearest == null) nearest = result;
                continue;
            }
            double distance = from.m_82557_(result.m_82450_());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = result;
            }
        }
        return nearest;
    }

    /**
     * Picks the best ready equipped skill. If none is ready it still returns the best one, so the
     * pal keeps approaching while tick waits on skillReady before casting. It returns null only
     * with nothing equipped; with no target, distance scores as 0.
     */
    private static PalCombatData.Attack chooseSkill(
            PalEntity pal, State state, ServerLevel level, LivingEntity target) {
        List<PalCombatData.Attack> equipped = PalSkillService.equipped(pal);
        if (equipped.isEmpty()) return null;
        double targetDistance = target == null ? 0.0 : pal.m_20182_().m_82554_(
                PalCombatTactics.closestPoint(pal.m_20182_(), target.m_20191_()));
        Comparator<PalCombatData.Attack> candidatePriority =
                skillPreference(targetDistance);
        return equipped.stream()
                .filter(attack -> skillReady(pal, state, level, attack))
                .max(candidatePriority)
                .orElseGet(() -> equipped.stream().max(candidatePriority).orElse(null));
    }

    /**
     * The score adds 1000 when in range, 400 for punch patterns within 7 blocks, and retail power,
     * then subtracts 100 per block short. Example at distance 5: range 6 with power 50 scores
     * 1050, range 3 with power 80 scores -120.
     */
    private static Comparator<PalCombatData.Attack> skillPreference(double targetDistance) {
        return Comparator
                .comparingDouble((PalCombatData.Attack candidate) -> (
                        targetDistance <= candidate.range() ? 1000 : 0)
                        + ("punch".equals(candidate.pattern()) && targetDistance <= 7.0 ? 400 : 0)
                        + candidate.retailPower()
                        - Math.max(0.0, targetDistance - candidate.range()) * 100.0);
    }

    /**
     * Keyless attacks are always ready. Tame pals read TrainerData, wild pals read their own map;
     * both compare against overworld time. A missing state counts as ready.
     */
    private static boolean skillReady(
            PalEntity pal, State state, ServerLevel level, PalCombatData.Attack attack) {
        if (attack.skillKey().isEmpty()) return true;
        long now = level.m_7654_().m_129783_().m_46467_();
        return pal.isTame()
                ? TrainerData.get(level.m_7654_()).skillReadyAt(
                        pal.getOwnerUUID(), pal.getPalId(), attack.id()) <= now
                : state == null || state.skillReadyAt.getOrDefault(attack.id(), 0L) <= now;
    }

    /**
     * Pushes the pal along rootYaw by this frame's displacement, capped at 0.6. Zero, negative,
     * non-finite or above-0.8 steps damp instead, as do steps whose two-step lookahead leaves
     * bounds or hits collision.
     */
    private static void advanceRootMotion(ServerLevel level, PalEntity pal, State state,
            double displacement) {
        if (!pal.m_20096_() || !Double.isFinite(displacement)
                || displacement <= 0.0 || displacement > 0.8) {
            stopCharge(pal);
            return;
        }
        double yaw = Math.toRadians(state.rootYaw);
        Vec3 velocity = new Vec3(-Math.sin(yaw), 0.0,
                Math.cos(yaw)).m_82490_(Math.min(0.6, displacement));
        Vec3 anchor = combatAnchor(pal, state.anchor);
        if (!withinMovementBounds(pal,
                pal.m_20182_().m_82549_(velocity.m_82490_(2.0)), anchor)
                || !level.m_45756_(pal, pal.m_20191_().m_82369_(
                        velocity.m_82490_(2.0)).m_82377_(0.01, 0, 0.01))) {
            stopCharge(pal);
            return;
        }
        pal.m_146922_(state.rootYaw);
        pal.f_20883_ = state.rootYaw;
        pal.m_20334_(velocity.f_82479_, pal.m_20184_().f_82480_, velocity.f_82481_);
    }

    /**
     * Base workers use the base anchor, tame pals their owner's position, and wild pals the stored
     * anchor.
     */
    private static Vec3 combatAnchor(PalEntity pal, Vec3 wildAnchor) {
        if (pal.isBaseWorker()) return BaseDefenseService.anchor(pal);
        return pal.isTame() && pal.getOwnerPlayer() != null
                ? pal.getOwnerPlayer().m_20182_() : wildAnchor;
    }

    /**
     * Workers must stay inside the base; others within LEASH of the anchor.
     */
    private static boolean withinMovementBounds(PalEntity pal, Vec3 position, Vec3 wildAnchor) {
        return pal.isBaseWorker()
                ? BaseDefenseService.contains(pal, position)
                : position.m_82557_(wildAnchor) <= LEASH * LEASH;
    }

    /**
     * Fires one pattern release, or a visual-only pulse. Each pattern angle builds a shape from a
     * source toward the aim, clipped at walls, and damages or only draws it. The first damaging
     * release may add a barrier, the last may queue a follow-up, and self-incapacitating attacks
     * end by clearing the pal and damaging it.
     */
    private static void patternRelease(ServerLevel level, PalEntity pal, LivingEntity target,
            State state, PalCombatData.Attack attack, int elapsed, int releaseIndex,
            int releaseTick, boolean visualOnly, int repeats) {
        UUID castToken = state.castToken;
        // Repeats outside 1..16 are refused; repeats multiply damage and status later.
        if (repeats < 1 || repeats > 16
                || !castLive(pal, state, attack, castToken)
                || !releaseTargetAllowed(pal, target, state)) return;
        PalAttackMechanics mechanics = attack.mechanics();
        if (mechanics.sourceGrounded()
                && (!pal.m_20096_() || pal.m_20072_())) return;
        String pattern = attack.pattern();
        // The source is the authored locator, else 0.15 above the feet for ground waves, 0.7 for
        // radial, else the mouth locator.
        Vec3 source = !mechanics.sourceLocator().isEmpty()
                ? worldPoint(pal, attack.point(mechanics.sourceLocator(), elapsed))
                : "ground_wave".equals(pattern)
                ? pal.m_20182_().m_82520_(0.0, 0.15, 0.0)
                : "radial".equals(pattern)
                ? pal.m_20182_().m_82520_(0.0, 0.7, 0.0)
                : worldPoint(pal, attack.point("mouth", elapsed));
        boolean anchored = "targeted".equals(pattern) || "wall".equals(pattern);
        // Targeted and wall patterns stay on the aim fixed at cast start even if the target moves.
        Vec3 aim = anchored && state.castAim != null ? state.castAim
                : releaseAim(target, state);
        float yaw = "wall".equals(pattern) ? state.rootYaw : pal.m_146908_();
        double sweep = PalCombatClock.sweep(mechanics.sweepDegrees(), attack.actionWindow(),
                elapsed, releaseIndex, attack.releaseTicks().length);
        // Beams and breaths with authored clearance move their source out to the clearance exit,
        // with radius 0.4 or 0.65, and skip the release when that exit is blocked.
        if (attack.clearance() != null
                && List.of("beam", "breath").contains(pattern)) {
            Vec3 axis = aim.m_82546_(source).m_82541_();
            double radius = "breath".equals(pattern) ? 0.65 : 0.4;
            Optional<Vec3> authoredExit = PalSkillGeometry.emerge(source, axis,
                    pal.m_20182_(), yaw, attack.clearance(), radius,
                    elapsed, BreedingRules.scale(pal.getGrowth()));
            if (authoredExit.isEmpty() || !visible(level, pal, source, authoredExit.get())) return;
            source = authoredExit.get();
        }
        boolean launchedAny = false;
        for (double angle : mechanics.patternAngles()) {
            if (!castLive(pal, state, attack, castToken)) return;
            // Each angle plus the sweep offset rotates the aim about the vertical axis.
            Vec3 patternAim = rotate(aim.m_82546_(source), angle + sweep);
            PalSkillGeometry.Pattern geometry = PalSkillGeometry.pattern(pattern, source,
                    anchored ? aim : source.m_82549_(patternAim), (float) (yaw + angle + sweep),
                    attack.range());
            geometry = clippedPattern(level, pal, geometry);
            if (geometry == null) continue;
            launchedAny = true;
            if (visualOnly) {
                patternColumn(level, attack, geometry);
                state.visualPatternPulses++;
            } else {
                patternPulse(level, pal, state, attack, geometry, releaseTick,
                        state.patternHits, castToken, repeats);
                state.patternPulses++;
            }
        }
        if (visualOnly || !launchedAny || !castLive(pal, state, attack, castToken)) return;
        PalAttackMechanics.Barrier barrier = mechanics.barrier();
        // Barriers only appear on release index 0 of a release that produced a shape, with at most
        // 16 across all pals.
        if (barrier != null && releaseIndex == 0 && STATES.values().stream()
                .mapToInt(candidate -> candidate.barriers.size()).sum() < 16) {
            state.barriers.add(new Barrier(attack, aim.m_82520_(0.0,
                    barrier.height() / 2.0, 0.0), state.rootYaw,
                    level.m_46467_() + barrier.durationTicks(), barrier.health()));
        }
        PalAttackMechanics.Followup followup = mechanics.followup();
        // A follow-up is queued on the final release, at most 32 across all pals, carrying the
        // cast token it was born with.
        if (followup != null && releaseIndex == attack.releaseTicks().length - 1
                && STATES.values().stream().mapToInt(candidate ->
                        candidate.followups.size()).sum() < 32) {
            state.followups.add(new Followup(attack,
                    state.castAim == null ? aim : state.castAim, state.rootYaw,
                    level.m_46467_() + followup.delayTicks(), state.castToken));
        }
        if (mechanics.selfIncapacitate()) {
            // State is cleared before the damage so no cast work continues after the pal downs
            // itself.
            clear(pal);
            pal.m_6469_(pal.m_269291_().m_287172_(), Float.MAX_VALUE);
        }
    }

    private static void patternPulse(ServerLevel level, PalEntity pal, State state,
            PalCombatData.Attack attack, PalSkillGeometry.Pattern geometry, int releaseTick,
            Set<String> strikes, UUID castToken) {
        patternPulse(level, pal, state, attack, geometry, releaseTick, strikes, castToken, 1);
    }

    /**
     * Drops patterns whose endpoints are unloaded and shortens the center-to-end span at the first
     * collider block.
     */
    private static PalSkillGeometry.Pattern clippedPattern(
            ServerLevel level, PalEntity pal, PalSkillGeometry.Pattern geometry) {
        String pattern = geometry.kind();
        if (!level.m_46805_(BlockPos.m_274446_(geometry.center()))
                || !level.m_46805_(BlockPos.m_274446_(geometry.end()))) return null;
        Vec3 precedingSpan = geometry.end().m_82546_(geometry.center());
        if (precedingSpan.m_82556_() > 1.0e-8) {
            BlockHitResult wall = level.m_45547_(new ClipContext(geometry.center(), geometry.end(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pal));
            if (wall.m_6662_() != HitResult.Type.MISS) {
                geometry = new PalSkillGeometry.Pattern(pattern, geometry.center(),
                        wall.m_82450_(), geometry.radius());
            }
        }
        return geometry;
    }

    /**
     * Draws the column for beam, breath and ground-wave shapes. Bedrock-style effects get the
     * length and direction as variables; breath columns sit within 2 blocks of the mouth. The
     * particle fallback spans the clipped shape, with breath limited to 2 blocks.
     */
    private static void patternColumn(
            ServerLevel level, PalCombatData.Attack attack, PalSkillGeometry.Pattern geometry) {
        if (bedrockVfx(attack) && List.of("beam", "breath", "ground_wave")
                .contains(geometry.kind())) {
            PalAttackVfx vfx = PalAttackVfx.of(attack.id());
            Vec3 span = geometry.end().m_82546_(geometry.center());
            double length = span.m_82553_();
            Vec3 dir = length > 1e-6 ? span.m_82490_(1.0 / length) : new Vec3(0, 0, 1);
            Map<String, Float> vars = Map.of("studio_length",
                    (float) length, "studio_dx", (float) dir.f_82479_,
                    "studio_dy", (float) dir.f_82480_, "studio_dz", (float) dir.f_82481_);
            Vec3 colAt = geometry.kind().equals("breath")
                    ? geometry.center().m_82549_(dir.m_82490_(Math.min(2.0, length) * 0.5))
                    : geometry.center().m_82549_(span.m_82490_(0.5));
            PalCombatVfx.effect(level, vfx.column(), colAt, vars);
            for (String extra : vfx.columnExtras()) PalCombatVfx.effect(level, extra, colAt, vars);
            PalCombatVfx.effect(level, vfx.columnSource(), geometry.center(), vars);
            if (!geometry.kind().equals("breath"))
                PalCombatVfx.effect(level, vfx.columnEnd(), geometry.end(), vars);
            return;
        }
        if (List.of("beam", "breath", "ground_wave").contains(geometry.kind())) {
            Vec3 columnSpan = geometry.end().m_82546_(geometry.center());
            if (geometry.kind().equals("breath") && columnSpan.m_82553_() > 2.0) {
                columnSpan = columnSpan.m_82541_().m_82490_(2.0);
            }
            SimpleParticleType column = PalCombatParticles.type(attack.id(), "column");
            Vec3 cylinderCenter = geometry.center().m_82549_(columnSpan.m_82490_(0.5));
            if (column != null) {
                level.m_8767_(column, cylinderCenter.f_82479_, cylinderCenter.f_82480_,
                        cylinderCenter.f_82481_, 0, columnSpan.f_82479_, columnSpan.f_82480_,
                        columnSpan.f_82481_, 1.0);
            }
        }
    }

    /**
     * Applies one pattern shape: clip, effects, then damage to each valid entity the shape touches
     * with a clear line from its center. Follow-ups pass a negative releaseTick, which marks them
     * as not tied to a live cast so they still work after it ends.
     */
    private static void patternPulse(ServerLevel level, PalEntity pal, State state,
            PalCombatData.Attack attack, PalSkillGeometry.Pattern geometry, int releaseTick,
            Set<String> strikes, UUID castToken, int repeats) {
        boolean liveCast = releaseTick >= 0;
        if (repeats < 1 || repeats > 16
                || (liveCast && !castLive(pal, state, attack, castToken))) return;
        geometry = clippedPattern(level, pal, geometry);
        if (geometry == null) return;
        String pattern = geometry.kind();
        patternColumn(level, attack, geometry);
        if (bedrockVfx(attack) && !PalAttackVfx.of(attack.id()).patternCenter().isEmpty() && pal != null) {
            Vec3 center = pattern.equals("radial")
                    ? pal.m_20182_().m_82520_(0.0, pal.m_20206_() * 0.5, 0.0)
                    : pattern.equals("targeted")
                    ? geometry.center().m_82492_(0.0, 0.55, 0.0)
                    : geometry.center().m_82549_(geometry.end()).m_82490_(0.5);
            PalCombatVfx.effect(level, PalAttackVfx.of(attack.id()).patternCenter(), center);
        }
        List<Vec3> points = PalSkillGeometry.points(geometry);
        for (int index = 0; index < points.size(); index++) {
            Vec3 point = points.get(index);
            if (!level.m_46805_(BlockPos.m_274446_(point))) continue;
            if (pattern.equals("breath") && bedrockVfx(attack)) {
                Vec3 dir = geometry.end().m_82546_(geometry.center()).m_82541_();
                PalCombatVfx.effect(level, PalAttackVfx.of(attack.id()).swing(), point, Map.of(
                        "studio_spread", (float) ((double) index / Math.max(1, points.size() - 1)),
                        "studio_dx", (float) dir.f_82479_, "studio_dy", (float) dir.f_82480_,
                        "studio_dz", (float) dir.f_82481_));
            } else if (pattern.equals("breath")) {
                Vec3 breathDirection = geometry.end().m_82546_(geometry.center()).m_82541_()
                        .m_82490_(1.0 + (double) index / Math.max(1, points.size() - 1));
                SimpleParticleType breath = PalCombatParticles.type(attack.id(), 1);
                for (int count = 0; breath != null
                        && count < PalCombatParticles.burst(attack.id(), "launch", 3); count++) {
                    level.m_8767_(breath, point.f_82479_, point.f_82480_, point.f_82481_, 0,
                            breathDirection.f_82479_, breathDirection.f_82480_,
                            breathDirection.f_82481_, 1.0);
                }
            } else emitParticles(level, point, attack, 1, 4);
        }
        playAttackSound(level, geometry.center(), attack, 1);
        AABB box = new AABB(geometry.center(), geometry.end()).m_82400_(geometry.radius() + 4.0);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                target -> target != pal && target.m_6084_());
        // Crowds of 24 or more skip damage for this pulse.
        if (targets.size() >= 24) return;
        for (LivingEntity target : targets) {
            if (liveCast && !castLive(pal, state, attack, castToken)) return;
            // The strike key pairs release tick with target, so overlapping angles of one release
            // hit an entity only once.
            String identity = releaseTick + ":" + target.m_20148_();
            if (strikes.contains(identity) || !validTarget(pal, target, state.anchor)) continue;
            if (attack.requiresLevelGround() && (!target.m_20096_()
                    || Math.abs(target.m_20186_() - pal.m_20186_()) > 0.8)) continue;
            Optional<Vec3> contact = PalSkillGeometry.contact(geometry, target.m_20191_());
            if (contact.isEmpty() || !visible(level, pal, geometry.center(), contact.get())) continue;
            // The strike is recorded before damage, so a refused hit is not retried in this
            // release.
            strikes.add(identity);
            // Damage is multiplied by repeats: 3 repeats deal triple damage and run the status
            // stages three times.
            if (!damage(pal, target, attack, repeats, false)) continue;
            if (liveCast && !castLive(pal, state, attack, castToken)) return;
            state.threatUntil = level.m_46467_() + THREAT_TICKS;
            acceptedStatus(pal, target, state, attack, castToken, level.m_46467_(), repeats,
                    () -> !liveCast || castLive(pal, state, attack, castToken));
            if (liveCast && !castLive(pal, state, attack, castToken)) return;
            emit(level, pal, contact.get(), attack, 2);
            emitHitExtras(level, contact.get(), attack);
        }
    }

    /**
     * Splash damage around a point. Each valid, visible entity within radius of its closest box
     * point takes one hit, except the excluded UUID. A random source UUID is used for status, and
     * crowds of 24 or more are skipped.
     */
    private static void burst(ServerLevel level, PalEntity pal, State state,
            PalCombatData.Attack attack, Vec3 center, double radius, UUID excluded) {
        long epoch = state.flightEpoch;
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius + 4.0),
                target -> target != pal && target.m_6084_());
        if (targets.size() >= 24) return;
        for (LivingEntity target : targets) {
            if (!flightAuthority(pal, state, epoch)) return;
            if (target.m_20148_().equals(excluded)
                    || !validTarget(pal, target, state.anchor)) continue;
            Vec3 nearest = PalCombatTactics.closestPoint(center, target.m_20191_());
            if (center.m_82554_(nearest) > radius || !visible(level, pal, center, nearest)) continue;
            if (damage(pal, target, attack, 1.0, false))
                acceptedStatus(pal, target, state, attack, UUID.randomUUID(), level.m_46467_(),
                        1, () -> flightAuthority(pal, state, epoch));
        }
    }

    /**
     * Plants a mine on the first upward block face up to 4 blocks below, starting 0.3 above the
     * hit, while fewer than 12 mines exist across all pals. The fluid state of the face's block
     * must pass m_76178_.
     */
    private static void plantMine(ServerLevel level, PalEntity pal, State state,
            PalCombatData.Attack attack, Vec3 hit) {
        int live = STATES.values().stream().mapToInt(value -> value.mines.size()).sum();
        if (live >= 12) return;
        Vec3 start = hit.m_82520_(0.0, 0.3, 0.0);
        BlockHitResult block = level.m_45547_(new ClipContext(
                start, start.m_82520_(0.0, -4.0, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, pal));
        if (block.m_6662_() != HitResult.Type.BLOCK
                || block.m_82434_() != Direction.UP
                || !level.m_6425_(block.m_82425_()).m_76178_()) return;
        Vec3 at = block.m_82450_().m_82520_(0.0, 0.08, 0.0);
        state.mines.add(new Mine(attack, at, level.m_46467_()));
        emit(level, pal, at, attack, 1);
    }

    /**
     * Ages each mine on the level clock. Mines vanish after their lifetime or when the pal stops
     * being active, and show a particle every 10 ticks. Once armed (default 10 ticks) they check
     * every 5 ticks and on the final tick.
     */
    private static void tickMines(ServerLevel level, PalEntity pal, State state) {
        Iterator<Mine> iterator = state.mines.iterator();
        while (iterator.hasNext()) {
            Mine mine = iterator.next();
            long age = level.m_46467_() - mine.born;
            PalAttackMechanics.Mine mechanics = mine.attack.mechanics().mine();
            int ttl = mechanics == null ? 80 : mechanics.lifetimeTicks();
            if (age > ttl || !activeProjection(pal)
                    || !level.m_46805_(BlockPos.m_274446_(mine.at))) {
                iterator.remove();
                continue;
            }
            if (age % 10L == 0L) emitParticles(level, mine.at, mine.attack, 0, 1);
            if (age < (mechanics == null ? 10 : mechanics.armTicks())
                    || (age % 5L != 0L && age != ttl)) continue;
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    new AABB(mine.at, mine.at).m_82400_(4.0),
                    target -> target != pal && target.m_6084_());
            if (targets.size() >= 24) continue;
            // Triggering needs a valid target within trigger radius (default 1.8) of its box and a
            // clear line to its center.
            boolean triggered = targets.stream().anyMatch(target ->
                    validTarget(pal, target, state.anchor)
                            && mine.at.m_82554_(PalCombatTactics.closestPoint(
                                    mine.at, target.m_20191_())) <= (mechanics == null
                                            ? 1.8 : mechanics.triggerRadius())
                            && visible(level, pal, mine.at, target.m_20191_().m_82399_()));
            // Timed mines burst on their last tick even without a trigger; untimed mines simply
            // expire.
            if (!triggered && (mechanics == null || !mechanics.timed() || age < ttl)) continue;
            iterator.remove();
            emit(level, pal, mine.at, mine.attack, 2);
            burst(level, pal, state, mine.attack, mine.at,
                    mechanics == null ? 2.2 : mechanics.burstRadius(), null);
        }
    }


    /**
     * Wall that other pals' projectiles strike in interceptBarrier. Health drops per hit, and
     * tickPersistentPatterns removes it when worn out or expired.
     */
    private static final class Barrier {
        final PalCombatData.Attack attack;
        final Vec3 at;
        final float yaw;
        final long expires;
        double health;

        Barrier(PalCombatData.Attack attack, Vec3 at, float yaw, long expires, double health) {
            this.attack = attack;
            this.at = at;
            this.yaw = yaw;
            this.expires = expires;
            this.health = health;
        }
    }

    /**
     * Delayed pattern pulse fired at its due tick with the shape from the follow-up mechanics.
     */
    private record Followup(PalCombatData.Attack attack, Vec3 at, float yaw,
            long due, UUID token) {}

    /**
     * Rotates around the vertical axis, keeping y; the same convention as worldPoint.
     */
    private static Vec3 rotate(Vec3 vector, double degrees) {
        double radians = Math.toRadians(degrees);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return new Vec3(vector.f_82479_ * cosine - vector.f_82481_ * sine,
                vector.f_82480_,
                vector.f_82479_ * sine + vector.f_82481_ * cosine);
    }

    /**
     * One-shot hop at launchTick, taken only if grounded, free of m_20072_, and the space above up
     * to maxRise is open. Upward velocity is cut once maxRise is reached or the jump window ends.
     */
    private static void advanceJump(ServerLevel level, PalEntity pal, State state,
            PalCombatData.Attack attack, int elapsed) {
        PalAttackMechanics.Jump jump = attack.mechanics().jump();
        if (jump == null) return;
        if (elapsed == jump.launchTick() && !state.jumped) {
            state.jumped = true;
            if (pal.m_20096_() && !pal.m_20072_() && level.m_45756_(pal,
                    pal.m_20191_().m_82363_(0.0, jump.maxRise(), 0.0))) {
                state.jumpOrigin = pal.m_20186_();
                pal.m_20334_(pal.m_20184_().f_82479_, jump.upSpeed(),
                        pal.m_20184_().f_82481_);
                pal.f_19812_ = true;
            }
        }
        if (state.jumped && (pal.m_20186_() - state.jumpOrigin >= jump.maxRise()
                || elapsed >= jump.end()) && pal.m_20184_().f_82480_ > 0.0) {
            pal.m_20334_(pal.m_20184_().f_82479_, 0.0, pal.m_20184_().f_82481_);
        }
    }

    /**
     * Prunes worn, expired or unloaded barriers and outlines the rest every 8 ticks. Follow-ups
     * that come due fire once; those more than 2 ticks late, or when the pal is inactive, are
     * dropped unfired.
     */
    private static void tickPersistentPatterns(ServerLevel level, PalEntity pal, State state) {
        long now = level.m_46467_();
        state.barriers.removeIf(barrier -> now >= barrier.expires
                || barrier.health <= 0.0 || !level.m_46805_(BlockPos.m_274446_(barrier.at)));
        for (Barrier barrier : state.barriers) {
            if (now % 8L != 0L) continue;
            PalSkillGeometry.Pattern preview = PalSkillGeometry.pattern("wall",
                    barrier.at.m_82520_(0.0, -0.8, 0.0), barrier.at.m_82520_(0.0, -0.8, 0.0),
                    barrier.yaw, 4.0);
            for (Vec3 point : PalSkillGeometry.points(preview)) {
                emitParticles(level, point, barrier.attack, 1, 1);
            }
        }
        Iterator<Followup> followups = state.followups.iterator();
        while (followups.hasNext()) {
            Followup followup = followups.next();
            if (now < followup.due) continue;
            followups.remove();
            if (now > followup.due + 2L || !activeProjection(pal)) continue;
            PalAttackMechanics.Followup mechanics = followup.attack.mechanics().followup();
            PalSkillGeometry.Pattern geometry = PalSkillGeometry.pattern(mechanics.pattern(),
                    followup.at, followup.at, followup.yaw, mechanics.range());
            patternPulse(level, pal, state, followup.attack, geometry, -1,
                    new HashSet<>(), followup.token);
        }
    }

    /**
     * Finds the closest barrier, belonging to any other active pal in this level that this pal may
     * target, that the flight's step crosses no further than closestSquared. Each barrier is
     * tested as a thin box in its own rotated frame. It removes at least 0.1 health, or damage
     * divided by parts, and plays the hit effect as the barrier's owner.
     */
    private static boolean interceptBarrier(ServerLevel level, PalEntity pal, Flight flight,
            Vec3 from, Vec3 to, double closestSquared) {
        Barrier intercepted = null;
        PalEntity owner = null;
        Vec3 impact = null;
        double nearest = closestSquared;
        for (Map.Entry<PalEntity, State> candidate : STATES.entrySet()) {
            PalEntity other = candidate.getKey();
            if (other == pal || other.m_9236_() != level || !activeProjection(other)) continue;
            State otherState = candidate.getValue();
            if (!validTarget(pal, other, STATES.get(pal).anchor)) continue;
            for (Barrier barrier : otherState.barriers) {
                if (barrier.health <= 0.0 || barrier.expires <= level.m_46467_()) continue;
                PalAttackMechanics.Barrier shape = barrier.attack.mechanics().barrier();
                Vec3 localFrom = rotate(from.m_82546_(barrier.at), -barrier.yaw);
                Vec3 localTo = rotate(to.m_82546_(barrier.at), -barrier.yaw);
                Optional<Vec3> contact = PalCombatTactics.sweepSphere(localFrom, localTo,
                        new AABB(-shape.width() / 2.0, -shape.height() / 2.0, -0.08,
                                shape.width() / 2.0, shape.height() / 2.0, 0.08),
                        flight.attack.projectile().radius());
                if (contact.isEmpty()) continue;
                Vec3 worldContact = rotate(contact.get(), barrier.yaw).m_82549_(barrier.at);
                double distance = from.m_82557_(worldContact);
                if (distance <= nearest) {
                    nearest = distance;
                    intercepted = barrier;
                    owner = other;
                    impact = worldContact;
                }
            }
        }
        if (intercepted == null) return false;
        intercepted.health -= Math.max(0.1,
                flight.attack.damage() / flight.attack.damageParts());
        emit(level, owner, impact, intercepted.attack, 2);
        return true;
    }

    private static void acceptedStatus(PalEntity pal, LivingEntity target, State state,
            PalCombatData.Attack attack, UUID source, long now) {
        acceptedStatus(pal, target, state, attack, source, now, 1);
    }

    private static void acceptedStatus(PalEntity pal, LivingEntity target, State state,
            PalCombatData.Attack attack, UUID source, long now, int repeats) {
        acceptedStatus(pal, target, state, attack, source, now, repeats, () -> true);
    }

    /**
     * Applies an attack's top-level status once, then runs status stages repeats times. Extinguish
     * stages apply directly; others add build-up to a meter that lives 100 ticks past its last
     * increase and applies at 100. Example: build-up 40 applies on the third hit within that time.
     */
    private static void acceptedStatus(PalEntity pal, LivingEntity target, State state,
            PalCombatData.Attack attack, UUID source, long now, int repeats, BooleanSupplier live) {
        if (!live.getAsBoolean() || !validTarget(pal, target, state.anchor)) return;
        applyStatus(target, attack.status(), source, now);
        ServerLevel level = (ServerLevel) pal.m_9236_();
        for (int repeat = 0; repeat < repeats; repeat++) {
            for (PalCombatData.StatusStage stage : attack.statusStages()) {
                if (!live.getAsBoolean() || !validTarget(pal, target, state.anchor)) return;
                if (stage.status().kind().equals("extinguish")) {
                    applyStatus(target, stage.status(), source, now);
                    continue;
                }
                StatusKey key = new StatusKey(level, target.m_20148_(), stage.status().kind());
                StatusMeter meter = STATUS_METERS.get(key);
                // At 192 meters, new meters are not created, though existing ones still grow.
                if (meter == null && STATUS_METERS.size() >= 192) continue;
                double value = (meter == null || meter.until <= now ? 0.0 : meter.value)
                        + stage.buildup();
                if (value >= 100.0) {
                    STATUS_METERS.remove(key);
                    applyStatus(target, stage.status(), source, now);
                } else STATUS_METERS.put(key, new StatusMeter(value, now + 100L));
            }
        }
    }

    private record Mine(PalCombatData.Attack attack, Vec3 at, long born) { }

    /**
     * Counts flights across all states; this is the global budget MAX_PROJECTILES is checked
     * against.
     */
    private static int activeFlights() {
        int total = 0;
        for (State state : STATES.values()) total += state.flights.size();
        return total;
    }

    /**
     * Turns current toward desired by at most maximumDegrees, within their shared plane. Example:
     * 90 degrees apart with a 10-degree limit turns 10 degrees. Opposite or parallel vectors fall
     * back to a perpendicular turn axis.
     */
    private static Vec3 steer(Vec3 current, Vec3 desired, double maximumDegrees) {
        Vec3 from = current.m_82541_();
        Vec3 to = desired.m_82541_();
        double cosine = Mth.m_14008_(from.m_82526_(to), -1.0, 1.0);
        double angle = Math.acos(cosine);
        double maximum = Math.toRadians(maximumDegrees);
        if (angle <= maximum) return to;
        Vec3 turn = to.m_82546_(from.m_82490_(cosine));
        if (turn.m_82556_() < 1.0e-8) turn = from.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (turn.m_82556_() < 1.0e-8) turn = from.m_82537_(new Vec3(1.0, 0.0, 0.0));
        return from.m_82490_(Math.cos(maximum)).m_82549_(turn.m_82541_().m_82490_(Math.sin(maximum))).m_82541_();
    }

    /**
     * Damage is trainer attack x anubis ground bonus x damage x stat multiplier x factor / parts x
     * max(0.1, attribute / 3). Example: 1 x 30 x 1 x 1 / 3 x (6 / 3) gives 20. Projectiles use a
     * projectile damage source.
     */
    private static boolean damage(PalEntity pal, LivingEntity target, PalCombatData.Attack attack,
            double factor, boolean projectile) {
        double anubisBonus = "anubis".equals(attack.species())
                && "ground".equals(attack.element())
                ? 1.0 + RosterPartnerData.anubisSelfBonus() : 1.0;
        float damage = (float) (PalTrainerAttributes.attack(pal) * anubisBonus
                * attack.damage() * attack.statMultiplier() * factor
                / attack.damageParts()
                * Math.max(0.1, pal.m_21133_(Attributes.f_22281_) / 3.0));
        return target.m_6469_(projectile
                ? pal.m_269291_().m_269299_(pal, pal)
                : pal.m_269291_().m_269333_(pal), damage);
    }

    /**
     * Turns a status kind into its effect. Burn sets fire for ceil(duration / 20) seconds only
     * while m_20094_ is below the duration. Chill also notifies PalFreezeService for player
     * victims. Unknown kinds do nothing.
     */
    private static void applyStatus(LivingEntity target, PalCombatData.Status status, UUID source,
            long now) {
        if (status == null || !target.m_6084_()) return;
        switch (status.kind()) {
            case "extinguish" -> target.m_20095_();
            case "burn" -> {
                if (target.m_20094_() < status.durationTicks()) {
                    target.m_20254_((int) Math.ceil(status.durationTicks() / 20.0));
                }
            }
            case "poison" -> addEffect(target, MobEffects.f_19614_,
                    status.durationTicks(), status.amplifier());
            case "darkness" -> addEffect(target, MobEffects.f_19610_,
                    status.durationTicks(), status.amplifier());
            case "ivy", "electrical", "muddy" -> addEffect(target, MobEffects.f_19597_,
                    status.durationTicks(), status.amplifier());
            case "chill" -> {
                addEffect(target, MobEffects.f_19597_, status.durationTicks(), status.amplifier());
                if (target instanceof ServerPlayer player) PalFreezeService.hit(player, source);
            }
            default -> {
            }
        }
    }

    /**
     * An existing effect is replaced only when its amplifier is not higher and its remaining
     * duration is shorter.
     */
    private static void addEffect(LivingEntity target, MobEffect effect, int ticks, int amplifier) {
        MobEffectInstance current = target.m_21124_(effect);
        if (current == null || current.m_19564_() <= amplifier
                && current.m_19557_() < ticks) {
            target.m_7292_(new MobEffectInstance(effect, ticks, amplifier));
        }
    }

    /**
     * Locators are scaled by growth and rotated by the pal's current yaw around its position.
     */
    private static Vec3 worldPoint(PalEntity pal, Vec3 local) {
        return worldPoint(pal.m_20182_(), pal.m_146908_(), bodyPoint(pal, local));
    }

    private static Vec3 bodyPoint(PalEntity pal, Vec3 local) {
        return local.m_82490_(BreedingRules.scale(pal.getGrowth()));
    }

    /**
     * Same rotation as rotate, then offset from origin.
     */
    private static Vec3 worldPoint(Vec3 origin, float yaw, Vec3 local) {
        double radians = Math.toRadians(yaw);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return origin.m_82520_(local.f_82479_ * cosine - local.f_82481_ * sine,
                local.f_82480_,
                local.f_82479_ * sine + local.f_82481_ * cosine);
    }

    /**
     * Bedrock-style effects are used only when PalCombatVfx is active and the attack defines a hit
     * effect; otherwise particles are used.
     */
    private static boolean bedrockVfx(PalCombatData.Attack attack) {
        return PalCombatVfx.active() && !PalAttackVfx.of(attack.id()).hit().isEmpty();
    }

    private static void emitCharge(ServerLevel level, PalEntity pal, PalCombatData.Attack attack,
            String locator, int elapsed, Vec3 position, boolean playSound) {
        PalAttackVfx vfx = PalAttackVfx.of(attack.id());
        PalCombatVfx.anchored(level, vfx.windup(), position, pal.m_19879_(), attack.id(),
                locator, elapsed);
        for (String effect : vfx.windupExtras()) PalCombatVfx.anchored(level, effect,
                position, pal.m_19879_(), attack.id(), locator, elapsed);
        if (playSound) playAttackSound(level, position, attack, 0);
    }

    // Ticks between the last windup and the first release at which the charge hold repeats.
    static int[] chargeHoldTicks(PalCombatData.Attack attack) {
        // Attacks without releases have no hold ticks. Example: last windup 10 and first release
        // 30 give holds at 18, 22 and 26, capped at 16 entries.
        if (attack.releaseTicks().length == 0) return new int[0];
        int firstRelease = attack.releaseTicks()[0];
        int lastWindup = 0;
        for (int tick : attack.windupTicks()) lastWindup = Math.max(lastWindup, tick);
        List<Integer> ticks = new ArrayList<>();
        for (int tick = lastWindup + 8; tick < firstRelease && ticks.size() < 16; tick += 4) {
            ticks.add(tick);
        }
        return ticks.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Phase 0 is windup, 1 is swing or launch, 2 is hit.
     */
    private static void emitBedrock(ServerLevel level, Vec3 at, PalCombatData.Attack attack, int phase) {
        PalAttackVfx vfx = PalAttackVfx.of(attack.id());
        if (phase == 0) {
            PalCombatVfx.effect(level, vfx.windup(), at);
            PalCombatVfx.effects(level, vfx.windupExtras(), at);
        } else if (phase == 1) {
            PalCombatVfx.effect(level, vfx.swing(), at);
            PalCombatVfx.effects(level, vfx.swingExtras(), at);
        } else if (phase == 2) PalCombatVfx.effect(level, vfx.hit(), at);
    }

    /**
     * Null positions are ignored. Without a particle defined for the phase, the attack's element
     * picks a fallback particle.
     */
    private static void emit(ServerLevel level, PalEntity pal, Vec3 at,
            PalCombatData.Attack attack, int phase) {
        if (at == null) return;
        if (bedrockVfx(attack)) {
            emitBedrock(level, at, attack, phase);
            playAttackSound(level, at, attack, phase);
            return;
        }
        ParticleOptions fallback = PalCombatParticles.type(attack.id(), phase);
        if (fallback == null) fallback = switch (attack.element()) {
            case "fire" -> ParticleTypes.f_123744_;
            case "water" -> ParticleTypes.f_123769_;
            case "grass" -> ParticleTypes.f_123748_;
            case "electric" -> ParticleTypes.f_175830_;
            case "ground" -> ParticleTypes.f_123797_;
            case "dark" -> ParticleTypes.f_123771_;
            case "ice" -> ParticleTypes.f_175821_;
            default -> ParticleTypes.f_123796_;
        };
        int count = PalCombatParticles.burst(
                attack.id(), PalCombatParticles.PHASES.get(phase), phase == 2 ? 10 : 5);
        if (count > 0) level.m_8767_(fallback, at.f_82479_, at.f_82480_, at.f_82481_,
                count, 0.0, 0.0, 0.0, 0.0);
        playAttackSound(level, at, attack, phase);
    }

    /**
     * Phase 3 and sounds marked silent play nothing. A missing sound falls back by element. The
     * chillet missile uses quieter, differently pitched sounds.
     */
    private static void playAttackSound(
            ServerLevel level, Vec3 at, PalCombatData.Attack attack, int phase) {
        if (phase == 3 || PalCombatSounds.silent(attack.id(), phase)) return;
        String fallbackKey = switch (attack.element()) {
            case "fire" -> "entity.blaze.shoot";
            case "water" -> "entity.generic.splash";
            case "grass" -> "item.trident.throw";
            case "electric" -> "block.amethyst_block.chime";
            case "ground" -> "block.gravel.break";
            case "dark" -> "entity.slime.attack";
            case "ice" -> "block.glass.break";
            default -> "entity.player.attack.strong";
        };
        SoundEvent sound = PalCombatSounds.event(attack.id(), phase);
        if (sound == null) sound = BuiltInRegistries.f_256894_.m_7745_(
                new ResourceLocation("minecraft", fallbackKey));
        boolean quiet = "chillet_ice_missile".equals(attack.id());
        float volume = quiet ? (phase == 2 ? 0.65F : phase == 1 ? 0.5F : 0.45F)
                : (phase == 2 ? 0.65F : 0.45F);
        float pitch = quiet ? (phase == 2 ? 1.45F : phase == 1 ? 1.7F : 0.6F)
                : (phase == 0 ? 1.3F : 1.0F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound,
                SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Particle bursts fall back to a default particle when the phase has none.
     */
    private static void emitParticles(
            ServerLevel level, Vec3 at, PalCombatData.Attack attack, int phase, int normal) {
        if (bedrockVfx(attack)) {
            emitBedrock(level, at, attack, phase);
            return;
        }
        ParticleOptions particle = PalCombatParticles.type(attack.id(), phase);
        int count = PalCombatParticles.burst(
                attack.id(), PalCombatParticles.PHASES.get(phase), normal);
        if (count > 0) level.m_8767_(particle == null ? ParticleTypes.f_123796_ : particle,
                at.f_82479_, at.f_82480_, at.f_82481_, count, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Only particle-style attacks with this extra phase defined emit anything.
     */
    private static void emitExtra(ServerLevel level, Vec3 at,
            PalCombatData.Attack attack, String phase, int normal) {
        if (bedrockVfx(attack)) return;
        if (at == null || !PalCombatParticles.has(attack.id(), phase)) return;
        ParticleOptions particle = PalCombatParticles.type(attack.id(), phase);
        int count = PalCombatParticles.burst(attack.id(), phase, normal);
        if (particle != null && count > 0) level.m_8767_(particle,
                at.f_82479_, at.f_82480_, at.f_82481_, count, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Steady emitters decide their own count from the flight age; zero means skip this tick.
     */
    private static void emitSteady(ServerLevel level, Vec3 at,
            PalCombatData.Attack attack, String phase, int elapsed) {
        if (bedrockVfx(attack)) return;
        int count = PalCombatParticles.steady(attack.id(), phase, elapsed);
        if (count <= 0) return;
        ParticleOptions particle = PalCombatParticles.type(attack.id(), phase);
        if (particle != null) level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_,
                count, 0.0, 0.0, 0.0, 0.0);
    }

    private static void emitHitExtras(ServerLevel level, Vec3 at, PalCombatData.Attack attack) {
        if (bedrockVfx(attack)) {
            PalCombatVfx.effects(level, PalAttackVfx.of(attack.id()).hitExtras(), at);
            return;
        }
        emitExtra(level, at, attack, "flash", 1);
        emitExtra(level, at, attack, "bloom", 2);
    }

    /**
     * Snapshot of a pending elphidran skill; tickMountedPreparation compares every identity field
     * before firing.
     */
    private record MountedPreparation(ServerPlayer rider, UUID palId, UUID actor,
            int generation, ServerLevel level, LivingEntity target, Vec3 aim,
            String attackId, long started) {}

    /**
     * Tracks the path combat issued, so combat can tell its own navigation from other code's and
     * reclaim it once if replaced shortly after issue.
     */
    static final class NavigationOwnership {
        private Path route;
        private long issuedAt;
        private boolean recoveryAvailable;

        /**
         * Recovery is allowed only for a path that is not already finished (m_77392_).
         */
        void accept(Path accepted, long tick) {
            route = accepted;
            issuedAt = tick;
            recoveryAvailable = accepted != null && !accepted.m_77392_();
        }

        /** Returns the owned route once if another path replaced it shortly after it was issued. */
        Path displacedBy(Path current, long tick) {
            if (route != null && route.m_77392_()) {
                clear();
                return null;
            }
            // Nothing is returned without an owned route, when it is still current, at or before
            // issue time, or once the repath window has passed.
            if (!recoveryAvailable || route == null || current == route
                    || tick <= issuedAt || tick - issuedAt >= APPROACH_REPATH_TICKS) return null;
            recoveryAvailable = false;
            return route;
        }

        /**
         * The reinstalled path becomes the owned route, but recovery stays spent until the next
         * accept.
         */
        void restored(Path installed) {
            route = installed;
        }

        /**
         * Owns only the same path object, and only while it is unfinished.
         */
        boolean owns(Path current) {
            return route != null && route == current && !route.m_77392_();
        }

        void clear() {
            route = null;
            recoveryAvailable = false;
        }
    }

    /**
     * Per-pal combat progress. It holds cast timing and dedup sets, approach and dodge goals,
     * mounted and partner ownership, and the flights, mines, barriers and follow-ups this pal
     * owns.
     */
    private static final class State {
        private final NavigationOwnership navigationOwnership = new NavigationOwnership();
        /**
         * Last skill chosen by tick; a change resets the approach goal.
         */
        private String selectedSkill;
        private LaunchObservation lastLaunch;
        private MountedPreparation mountedPreparation;
        private PalCombatData.Attack castAttack;
        private Vec3 castAim;
        private Vec3 mountedAim;
        private int patternPulses;
        private int visualPatternPulses;
        private float rootYaw;
        /**
         * Wild pals' per-skill ready times on overworld time; tame pals use TrainerData instead.
         */
        private final Map<String, Long> skillReadyAt = new HashMap<>();
        /**
         * Release-tick and target keys already hit by this cast's pattern pulses.
         */
        private final Set<String> patternHits = new HashSet<>();
        private final List<Mine> mines = new ArrayList<>();
        private final List<Barrier> barriers = new ArrayList<>();
        private final List<Followup> followups = new ArrayList<>();
        private final Set<UUID> signatureHits = new HashSet<>();
        private final Set<String> contactHits = new HashSet<>();
        private double jumpOrigin;
        private boolean jumped;
        /**
         * Leash center for wild pals and the origin for several movement checks.
         */
        private Vec3 anchor;
        private Vec3 previousOrigin;
        private float previousYaw;
        private UUID targetId;
        private UUID castTarget;
        /**
         * Changes on every beginCast; castLive compares against it.
         */
        private UUID castToken;
        private UUID mountedRider;
        private UUID mountedFlightOwner;
        private UUID partnerOwner;
        private long castStarted;
        /**
         * Shared cooldown on level time, checked before every autonomous cast.
         */
        private long readyAt;
        private long threatUntil;
        private long lastPath;
        private long spacingUntil;
        private long goalTick;
        private long nextDodge;
        private long dodgeUntil;
        /**
         * Starts at the minimum value so the first tick is never mistaken for a repeat.
         */
        private long lastTick = Long.MIN_VALUE;
        /**
         * -1 means not currently stuck.
         */
        private long stuckSince = -1L;
        private Vec3 approachOrigin;
        private Vec3 goal;
        private Vec3 goalTarget;
        private Vec3 dodge;
        private int approachAttempt;
        private boolean chargeHit;
        private final Set<Integer> hits = new HashSet<>();
        private final Set<Integer> swings = new HashSet<>();
        private final Set<Integer> releases = new HashSet<>();
        private final Set<Integer> charges = new HashSet<>();
        private final Set<Integer> holds = new HashSet<>();
        private final Set<Integer> visualPulses = new HashSet<>();
        private boolean chargeSoundPlayed;
        /**
         * Elapsed of the last frame played; -1 before the first.
         */
        private int lastCastElapsed = -1;
        /**
         * Increases on retireFlights so loops holding an older value stop.
         */
        private long flightEpoch;
        private final List<Flight> flights = new ArrayList<>();
    }

    /**
     * One projectile in flight, moved a step per tick by tickFlights.
     */
    private static final class Flight {
        private final UUID id;
        private final UUID targetId;
        private final PalCombatData.Attack attack;
        private Vec3 position;
        private Vec3 velocity;
        private int age;
        private boolean splitChild;
        /**
         * Effect handle from PalCombatVfx.flightStart, passed back for moves and the end effect.
         */
        private int vfx;

        private Flight(UUID id, UUID targetId, PalCombatData.Attack attack,
                Vec3 position, Vec3 velocity) {
            this.id = id;
            this.targetId = targetId;
            this.attack = attack;
            this.position = position;
            this.velocity = velocity;
        }
    }

    /**
     * A different server object wipes all static data and restarts both prune timers. Build-up
     * meters are pruned every 100 counter ticks against their own level's clock, and owned
     * cooldowns every 600 once their deadline has passed.
     */
    private static void ensureServer(MinecraftServer server) {
        if (activeServer != server) {
            STATES.forEach(PalCombatController::clearMountedPreparation);
            activeServer = server;
            STATES.clear();
            OWNED_COOLDOWNS.clear();
            STATUS_METERS.clear();
            lastCooldownPrune = server.m_129921_();
            lastMeterPrune = server.m_129921_();
        }
        long monotonicNow = server.m_129921_();
        if (monotonicNow - lastMeterPrune >= 100L) {
            lastMeterPrune = monotonicNow;
            STATUS_METERS.entrySet().removeIf(entry ->
                    entry.getKey().level.m_46467_() >= entry.getValue().until);
        }
        if (monotonicNow - lastCooldownPrune >= 600L) {
            lastCooldownPrune = monotonicNow;
            OWNED_COOLDOWNS.values().removeIf(readyAt -> readyAt <= monotonicNow);
        }
    }
}
