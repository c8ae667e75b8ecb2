/*
 * Drives the body animation playhead for a PalEntity. Each render pass first samples horizontal
 * motion into a PalLocomotionClock and only then delegates to super.process.
 * PalGeoAnimations.apply, the handler, calls selectClip with the clip it picked; that call records
 * the clip, its gait profile and whether it matches the current combat pose. adjustTick then
 * returns phaseTick from one of several clocks: the server combat age for a matching combat clip,
 * distance moved for clips with a gait profile, or elapsed seek time otherwise. Partner and mount
 * clips can instead take their phase from the mount services.
 */
package com.evbeza.common.entity;

import com.evbeza.common.breeding.BreedingRules;
import com.evbeza.common.combat.PalCombatData;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalWeaponMountService;

import java.util.Map;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;

final class PalAnimationController extends AnimationController<PalEntity> {
    /**
     * Sampled before delegating to super.process, so speed, distance and gait readings taken later
     * in the same pass see this frame's position.
     */
    private final PalLocomotionClock motion = new PalLocomotionClock();
    /**
     * Playhead handed back from adjustTick; it is built up from advances rather than computed as
     * seekTime minus tickOffset.
     */
    private double phaseTick;
    /**
     * NaN marks "no seek seen yet", so the first frame adds zero elapsed time.
     */
    private double lastSeek = Double.NaN;
    private double lastPhaseAdvance;
    private double totalPhaseAdvance;
    /**
     * Counts only advances made while a gait profile drives a RUNNING clip; it is read only by
     * diagnostics.
     */
    private double distancePhaseTicks;
    private String selectedClip = "";
    private PalLocomotionProfiles.Profile gaitProfile;
    /**
     * Kept from process because adjustTick only receives seekTime, yet needs the partial tick for
     * combat client time and mount ticks.
     */
    private float partialTick;
    private boolean combatClock;
    /**
     * Reset to NaN on a combat transition, so the first running frame after it adds no elapsed
     * time.
     */
    private double lastCombatClientTime = Double.NaN;

    PalAnimationController(PalEntity pal) {
        // Registers the controller as "body", with a default transition of 2 ticks and
        // PalGeoAnimations::apply as the per-frame handler.
        super(pal, "body", 2, PalGeoAnimations::apply);
    }

    @Override
    public void process(CoreGeoModel<PalEntity> model,
                        AnimationState<PalEntity> state,
                        Map<String, CoreGeoBone> bones,
                        Map<String, BoneSnapshot> snapshots,
                        double seekTime, boolean crashWhenCantFindBone) {
        float partial = state.getPartialTick();
        partialTick = partial;
        // Linear interpolation by the partial tick, e.g. f_19790_ 10, m_20185_() 11 and partial
        // 0.25 give 10.25.
        double x = animatable.f_19790_ + (animatable.m_20185_() - animatable.f_19790_) * partial;
        double z = animatable.f_19792_ + (animatable.m_20189_() - animatable.f_19792_) * partial;
        // The sample time is f_19797_ plus partial, and the flag passed is m_20096_() &&
        // !m_20069_().
        motion.sample(animatable.f_19797_ + partial, x, z, animatable.m_20096_() && !animatable.m_20069_());
        super.process(model, state, bones, snapshots, seekTime, crashWhenCantFindBone);
    }

    void selectClip(String clip) {
        selectedClip = clip;
        // The profile is null when no profile exists for the clip, and the general clock then
        // falls back to elapsed seek time.
        gaitProfile = PalLocomotionProfiles.get(clip);
        var attack = PalCombatData.byId(animatable.getCombatPose());
        // The combat clock applies only when the combat row for the current pose names exactly
        // this clip and this pal's species.
        combatClock = attack != null && attack.clip().equals(clip)
                && attack.species().equals(animatable.getSpeciesId().m_135815_());
        // A combat clip switches in with no blend, so its phase starts at the server age straight
        // away; other clips blend over 2 ticks.
        transitionLength(combatClock ? 0 : 2);
    }

    PalLocomotionClock motion() {
        return motion;
    }

    double phaseTick() {
        return phaseTick;
    }

    double frameAdvance() {
        return lastPhaseAdvance;
    }

    double totalAdvance() {
        return totalPhaseAdvance;
    }

    @Override
    protected double adjustTick(double seekTime) {
        // This branch runs only once the loaded animation is the selected clip; while a switch is
        // still pending, the general clock below runs.
        if (combatClock && currentAnimation != null && selectedClip.equals(currentAnimation.animation().name())) {
            // A new seek time starts a new frame, so the reported advance stays zero unless the
            // RUNNING step below sets it.
            if (seekTime != lastSeek) {
                lastSeek = seekTime;
                lastPhaseAdvance = 0.0D;
            }
            if (shouldResetTick) {
                if (getAnimationState() != State.STOPPED) tickOffset = seekTime;
                shouldResetTick = false;
                if (getAnimationState() == State.TRANSITIONING) {
                    phaseTick = 0.0D;
                    lastCombatClientTime = Double.NaN;
                    return phaseTick;
                }
            }
            if (getAnimationState() == State.RUNNING) {
                double clientTime = animatable.f_19797_ + partialTick;
                double elapsed = Double.isNaN(lastCombatClientTime) ? 0.0D : clientTime - lastCombatClientTime;
                lastCombatClientTime = clientTime;
                int age = animatable.getCombatAge();
                // If the phase is more than one tick ahead of the server age, for example after a
                // new cast, it snaps back: phaseTick 12.5 with age 3 becomes 3. The 1e-6 allows
                // for follow's own ceiling of age + 1.
                if (phaseTick > age + 1.0D + 1.0e-6D) phaseTick = age;
                double next = PalCombatAnimationClock.follow(phaseTick, age, elapsed, currentAnimation.animation().length());
                // The clamp keeps the reported advance from going negative when follow's
                // clip-length cap pulls the phase below its previous value.
                lastPhaseAdvance = Math.max(0.0D, next - phaseTick);
                totalPhaseAdvance += lastPhaseAdvance;
                phaseTick = next;
            }
            return phaseTick;
        }
        // Repeated calls with the same seek time add nothing, so the phase advances at most once
        // per distinct seek.
        if (seekTime != lastSeek) {
            // A backward seek counts as zero elapsed time.
            double elapsed = Double.isNaN(lastSeek) ? 0.0D : Math.max(0.0D, seekTime - lastSeek);
            lastSeek = seekTime;
            // While RUNNING with a profile, the advance comes from PalLocomotionClock.advance
            // using motion distance, profile duration and the growth-scaled cycle distance;
            // otherwise it is plain elapsed ticks.
            lastPhaseAdvance = gaitProfile == null || getAnimationState() != State.RUNNING
                    ? elapsed
                    : PalLocomotionClock.advance(motion.distance(), gaitProfile.durationSeconds(), gaitDistance());
            phaseTick += lastPhaseAdvance;
            totalPhaseAdvance += lastPhaseAdvance;
            if (gaitProfile != null && getAnimationState() == State.RUNNING) distancePhaseTicks += lastPhaseAdvance;
        }
        if (shouldResetTick) {
            // A running clip whose reset comes only from reaching its end is wrapped, which keeps
            // the phase continuous. A reload, a fresh transition or a stopped state restarts it at
            // 0.
            boolean loop = getAnimationState() == State.RUNNING && currentAnimation != null
                    && !needsAnimationReload && !justStartedTransition
                    && phaseTick >= currentAnimation.animation().length();
            phaseTick = loop ? PalLocomotionClock.wrap(phaseTick, currentAnimation.animation().length()) : 0.0D;
            if (getAnimationState() != State.STOPPED) tickOffset = seekTime;
            shouldResetTick = false;
        }
        // Partner clips with no combat pose replace the accumulated phase with the weapon mount's
        // tick, wrapped to the clip length.
        if (getAnimationState() == State.RUNNING && currentAnimation != null
                && selectedClip.contains(".partner_") && animatable.getCombatPose().isEmpty()) {
            phaseTick = PalLocomotionClock.wrap(
                    PalWeaponMountService.animationTick(animatable, partialTick),
                    currentAnimation.animation().length());
        }
        // Mount clips work the same way, but only while the Elphidran mount service reports the
        // pal as mounted.
        if (getAnimationState() == State.RUNNING && currentAnimation != null
                && selectedClip.contains(".mount_")
                && PalElphidranMountService.isMounted(animatable) && animatable.getCombatPose().isEmpty()) {
            phaseTick = PalLocomotionClock.wrap(
                    PalElphidranMountService.animationTick(animatable, partialTick),
                    currentAnimation.animation().length());
        }
        return phaseTick;
    }

    /**
     * Cycle distance scaled by growth, e.g. 2.0 per cycle times a scale of 1.5 gives 3.0; it is 0
     * with no profile.
     */
    private double gaitDistance() {
        return gaitProfile == null ? 0.0D
                : gaitProfile.distancePerCycle() * BreedingRules.scale(animatable.getGrowth());
    }

    /**
     * Every value here is non-null, which Map.of requires; a null profile is reported as 0.
     */
    java.util.Map<String, Object> diagnostics() {
        return java.util.Map.of(
                "clip", selectedClip,
                "phase_tick", phaseTick,
                "phase_advance", lastPhaseAdvance,
                "distance_phase_ticks", distancePhaseTicks,
                "horizontal_speed", motion.speed(),
                "rendered_distance", motion.totalDistance(),
                "distance_per_cycle", gaitDistance(),
                "duration_seconds", gaitProfile == null ? 0.0D : gaitProfile.durationSeconds(),
                "discontinuities", motion.discontinuities(),
                "controller_state", getAnimationState().name());
    }
}
