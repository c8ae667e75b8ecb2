/*
 * Chooses the body clip each frame for a PalEntity and hands it to GeckoLib. apply is the
 * controller's handler and checks cases in a fixed priority: lifmunk recoil, weapon mount, flying
 * mounts, deer mount, being carried, combat pose, work pose, then ordinary movement. A per-entity
 * Tracker remembers the last pose, age, gait and hit counters, so a new cast or gait forces a
 * restart instead of continuing. Each choice is passed to PalAnimationController.selectClip so the
 * controller's clock matches it. Whether a clip exists, and how long it is, comes from each
 * species' animation JSON, read once per species.
 */
package com.evbeza.common.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbeza.common.combat.PalCombatData;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalWeaponMountRules;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public final class PalGeoAnimations {
    /**
     * Species to clip name to animation_length in seconds; ordinary multiplies by 20 to get ticks.
     */
    private static final Map<String, Map<String, Double>> CLIPS = new ConcurrentHashMap<>();
    /**
     * One RawAnimation per clip name and play mode, reused across frames rather than rebuilt.
     */
    private static final Map<String, RawAnimation> LOOPS = new ConcurrentHashMap<>();
    private static final Map<String, RawAnimation> HOLDS = new ConcurrentHashMap<>();
    /**
     * Weak keys let a tracker disappear with its entity.
     */
    private static final Map<PalEntity, Tracker> TRACKERS = new WeakHashMap<>();

    private PalGeoAnimations() {}

    static PlayState apply(AnimationState<PalEntity> state) {
        PalEntity pal = state.getAnimatable();
        String species = pal.getSpeciesId().m_135815_();
        Tracker tracker = TRACKERS.computeIfAbsent(pal, ignored -> new Tracker());
        PalAnimationController controller = (PalAnimationController) state.getController();
        // Only a weak reference is kept, so locomotionDiagnostics can reach the controller without
        // keeping it alive.
        if (tracker.controller == null) tracker.controller = new WeakReference<>(controller);
        String attack = pal.getCombatPose();
        int castAge = pal.getCombatAge();
        String clip;
        boolean hold = false;
        // Recoil poses map to onhead clips, e.g. lifmunk_recoil_idle becomes
        // animation.lifmunk.onhead_idle, which loops; any other suffix is held.
        if (species.equals("lifmunk") && attack.startsWith("lifmunk_recoil_")) {
            clip = "animation.lifmunk.onhead_" + attack.substring("lifmunk_recoil_".length());
            hold = !attack.endsWith("idle");
            // A different pose, or a cast age lower than last seen (a repeat of the same pose),
            // restarts the clip.
            if (!attack.equals(tracker.attack) || castAge < tracker.castAge) state.getController().forceAnimationReset();
            tracker.attack = attack; tracker.castAge = castAge;
        } else if (pal.isWeaponMounted() && attack.isEmpty()) {
            // Clearing the remembered attack means returning to the same attack later counts as a
            // new cast.
            tracker.resetAction();
            int gait = pal.getWeaponMountGait();
            clip = workName(species, "partner_" + PalWeaponMountRules.gaitName(gait));
            // A gait change, or a mount age that drops, restarts the partner clip.
            if (tracker.weaponGait != gait || pal.getWeaponMountAge() < tracker.weaponAge) state.getController().forceAnimationReset();
            tracker.weaponGait = gait; tracker.weaponAge = pal.getWeaponMountAge();
        } else if ((pal.isJetragonMounted() || PalElphidranMountService.isMounted(pal)) && attack.isEmpty()) {
            tracker.resetAction();
            int gait = pal.getJetragonMountGait();
            // Gait 1 maps to flight, 2 to fast, and any other value to hover.
            String suffix = switch (gait) { case 1 -> "mount_flight"; case 2 -> "mount_fast"; default -> "mount_hover"; };
            clip = workName(species, suffix);
            if (tracker.jetragonGait != gait || pal.getJetragonMountAge() < tracker.jetragonAge) state.getController().forceAnimationReset();
            tracker.jetragonGait = gait; tracker.jetragonAge = pal.getJetragonMountAge();
        } else if (pal.isDeerMounted() && attack.isEmpty()) {
            tracker.resetAction();
            // The jump clip is used only if the species has it. deerJumpSequence starts at -1, so
            // the first sequence seen also restarts it.
            if (pal.getDeerJumping() && has(species, workName(species, "deer_mount_jump"))) {
                clip = workName(species, "deer_mount_jump"); hold = true;
                if (tracker.deerJumpSequence != pal.getDeerJumpSequence()) {
                    tracker.deerJumpSequence = pal.getDeerJumpSequence(); state.getController().forceAnimationReset();
                }
            } else clip = "animation." + species + "." + controller.motion().groundGait(2.6D, 1.8D);
        } else if (pal.getCarryMode() != 0 && !"jetragon".equals(species)) {
            clip = workName(species, "base_carried_" + (pal.getCarryMode() == 2 ? "thrown" : "held"));
            tracker.resetAction();
        } else if (!attack.isEmpty() && has(species, combatName(species, attack))) {
            clip = combatName(species, attack); hold = true;
            if (!attack.equals(tracker.attack) || castAge < tracker.castAge) state.getController().forceAnimationReset();
            tracker.attack = attack; tracker.castAge = castAge;
            // Syncing the hurt value during combat stops a hit taken mid-attack from starting a
            // hit reaction after the attack ends.
            tracker.lastHurtTime = pal.f_20916_;
        } else {
            tracker.resetAction(); String work = workState(pal.getBaseWorkPose());
            String workClip = work == null ? null : workName(species, "base_work_" + work);
            if (workClip != null && has(species, workClip)) clip = workClip; else {
                clip = ordinary(state, pal, species, tracker);
            }
        }
        // Held clips stop on their last frame, while all others loop.
        RawAnimation selected = hold ? HOLDS.computeIfAbsent(clip, name -> RawAnimation.begin().thenPlayAndHold(name))
                : LOOPS.computeIfAbsent(clip, name -> RawAnimation.begin().thenLoop(name));
        controller.selectClip(clip);
        return state.setAndContinue(selected);
    }

    /**
     * Priority order: sleep, hit reaction, swimming, jump, sprint (jetragon and sekhmet only),
     * sekhmet trot, then the ground gait from the motion clock.
     */
    private static String ordinary(AnimationState<PalEntity> state, PalEntity pal, String species, Tracker tracker) {
        String prefix = "animation." + species + ".";
        if (pal.f_20916_ > tracker.lastHurtTime && pal.f_20916_ > 0) {
            // A rise in f_20916_ opens a hit window lasting the hit clip in ticks, at least 1;
            // e.g. a 0.5 s clip gives ceil(10.0) = 10 ticks.
            tracker.hitUntil = pal.f_19797_ + Math.max(1, (int) Math.ceil(duration(species, prefix + "hit") * 20.0D));
            tracker.hitSequence++;
        }
        tracker.lastHurtTime = pal.f_20916_;
        if (pal.m_5803_() && has(species, prefix + "sleep")) return prefix + "sleep";
        if (pal.f_19797_ < tracker.hitUntil && has(species, prefix + "hit")) {
            // The sequence counter restarts the hit clip once per new hit rather than every frame.
            if (tracker.hitSequence != tracker.renderedHitSequence) {
                tracker.renderedHitSequence = tracker.hitSequence;
                state.getController().forceAnimationReset();
            }
            return prefix + "hit";
        }
        var motion = ((PalAnimationController) state.getController()).motion();
        double speed = motion.speed();
        if (pal.m_20069_() && has(species, prefix + "idle_swim")) {
            // Vertical velocity, scaled by 20, is added to horizontal speed. run_swim needs more
            // than 1.8 if walk_swim exists, else more than 0.08; walk_swim needs more than 0.05.
            double waterSpeed = speed + Math.abs(pal.m_20184_().f_82480_) * 20.0D;
            if (has(species, prefix + "run_swim") && waterSpeed > (has(species, prefix + "walk_swim") ? 1.8D : 0.08D)) return prefix + "run_swim";
            if (has(species, prefix + "walk_swim") && waterSpeed > 0.05D) return prefix + "walk_swim";
            return prefix + "idle_swim";
        }
        if (!pal.m_20096_() && pal.m_20184_().f_82480_ > 0.04D && has(species, prefix + "jump")) return prefix + "jump";
        String gait = motion.groundGait(2.4D, 1.8D);
        if (has(species, prefix + "sprint") && ("jetragon".equals(species) || "sekhmet".equals(species))) {
            double enter = "jetragon".equals(species) ? 5.5D : 3.6D;
            // Hysteresis: sprint starts above the enter speed and stops below 85% of it, e.g.
            // jetragon leaves sprint under 4.675.
            if (tracker.sprinting ? speed < enter * 0.85D : speed > enter) tracker.sprinting = !tracker.sprinting;
            if (tracker.sprinting) return prefix + "sprint";
        }
        // Trot switches on above 1.2 and off below 1.0, and only replaces a walk gait.
        if ("sekhmet".equals(species) && (tracker.trotting ? speed < 1.0D : speed > 1.2D)) tracker.trotting = !tracker.trotting;
        if ("sekhmet".equals(species) && tracker.trotting && gait.equals("walk")) return prefix + "trot";
        return prefix + gait;
    }

    public static Map<String, Object> locomotionDiagnostics(PalEntity pal) {
        Tracker tracker = TRACKERS.get(pal);
        PalAnimationController controller = tracker == null || tracker.controller == null ? null : tracker.controller.get();
        // Returns an empty map when no tracker exists or its controller has been collected.
        return controller == null ? Map.of() : controller.diagnostics();
    }

    public static double animationTick(AnimationController<?> controller) {
        // Like the two accessors below, this throws for any controller that is not a
        // PalAnimationController.
        if (controller instanceof PalAnimationController palController) return palController.phaseTick();
        throw new IllegalArgumentException("Expected Pal body animation controller");
    }

    public static double animationFrameAdvance(AnimationController<?> controller) {
        if (controller instanceof PalAnimationController palController) return palController.frameAdvance();
        throw new IllegalArgumentException("Expected Pal body animation controller");
    }

    public static double animationTotalAdvance(AnimationController<?> controller) {
        if (controller instanceof PalAnimationController palController) return palController.totalAdvance();
        throw new IllegalArgumentException("Expected Pal body animation controller");
    }

    private static String workState(int pose) {
        // Pose codes 2 to 14 map to work names; any other code gives null, meaning no work clip.
        return switch (pose) {
            case 2 -> "transport";
            case 3 -> "mining";
            case 4 -> "logging";
            case 5 -> "gathering";
            case 6 -> "planting";
            case 7 -> "watering";
            case 8 -> "handiwork";
            case 9 -> "kindling";
            case 10 -> "eat";
            case 11 -> "sleep";
            case 12 -> "bathe";
            case 13 -> "generating_electricity";
            case 14 -> "cooling";
            default -> null;
        };
    }

    private static String workName(String species, String tail) {
        return "animation.palforge." + species + "." + tail;
    }

    private static String combatName(String species, String attack) {
        var row = PalCombatData.byId(attack);
        return row != null && row.species().equals(species) ? row.clip() : "";
    }

    private static boolean has(String species, String clip) {
        return clips(species).containsKey(clip);
    }

    private static double duration(String species, String clip) {
        // A clip missing from the species file is treated as 0.3 s long.
        return clips(species).getOrDefault(clip, 0.3D);
    }

    private static Map<String, Double> clips(String species) {
        // If reading fails, computeIfAbsent stores nothing, so the next lookup tries the file
        // again.
        return CLIPS.computeIfAbsent(species, PalGeoAnimations::readClips);
    }

    private static Map<String, Double> readClips(String species) {
        String path = "/assets/palforge/animations/geckolib/" + species + ".animation.json";
        try (var stream = PalGeoAnimations.class.getResourceAsStream(path)) {
            // A missing file, or JSON without an animations object, ends up as an
            // IllegalStateException naming the species.
            if (stream == null) throw new IllegalStateException("Missing GeckoLib clips: " + path);
            JsonObject animations = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations");
            Map<String, Double> durations = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
                JsonObject clip = entry.getValue().getAsJsonObject();
                // A clip without animation_length gets the same 0.3 s default.
                durations.put(entry.getKey(), clip.has("animation_length")
                        ? clip.get("animation_length").getAsDouble() : 0.3D);
            }
            return Map.copyOf(durations);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot read GeckoLib clips for " + species, error);
        }
    }

    /**
     * Per-entity memory between frames; an age of -1 in the gait fields makes the first gait seen
     * count as a change.
     */
    private static final class Tracker {
        String attack = ""; int castAge; int lastHurtTime;
        int hitUntil; int hitSequence; int renderedHitSequence;
        int deerJumpSequence = -1;
        int jetragonGait = -1; int jetragonAge;
        int weaponGait = -1; int weaponAge;
        boolean sprinting; boolean trotting;
        WeakReference<PalAnimationController> controller;

        /**
         * Only the attack fields are cleared; hit, gait and sprint state carry on.
         */
        void resetAction() { attack = ""; castAge = 0; }
    }
}
