/*
 * Overrides the wing bone transforms of a mounted Pal for one render pass and keeps the originals
 * so they can be put back. apply saves each affected bone's rotation, position and scale, and it
 * does nothing while a saved set already exists, so restore must run after rendering. A per-Pal
 * Transition remembers the last pose shown and blends from it over wingBlendTicks. While casting
 * it blends toward the species' data wing pose; otherwise it blends toward the live bone pose.
 * Data poses given as world axes are converted into rotations and scales relative to each bone's
 * parent, and the rest are written directly.
 */
package com.evbeza.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalElphidranSeatData;
import com.evbeza.common.player.PalElphidranSeatData.Wing;
import com.evbeza.common.player.PalElphidranWingMath;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import org.joml.Matrix3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.util.RenderUtils;

/** Render-only local pose projection from data-local wing remainders into live GeckoLib bone axes. */
final class PalElphidranWingPose {
    private record Saved(GeoBone bone, float x, float y, float z, float px, float py, float pz,
            float sx, float sy, float sz) {}
    /**
     * Keyed by object identity; only restore clears an entry.
     */
    private static final Map<PalEntity, List<Saved>> SAVED = new IdentityHashMap<>();
    /**
     * Weak keys let a Transition go away with its Pal, and apply also drops it as soon as the Pal
     * is not mounted.
     */
    private static final Map<PalEntity, Transition> TRANSITIONS = new WeakHashMap<>();
    private static final class Transition {
        /**
         * started begins at negative infinity, so the first pose counts as long finished and shows
         * without blending. from is where the blend starts, and last is the pose shown in the
         * previous pass.
         */
        boolean casting; double started = Double.NEGATIVE_INFINITY; Map<String, Wing> from, last;
        Map<String, Object> diagnostics = Map.of();
        Transition(boolean casting, Map<String, Wing> pose) { this.casting = casting; last = from = pose; }
    }
    private PalElphidranWingPose() {}

    static void apply(PalEntity pal, float partialTick, Function<String, CoreGeoBone> lookup) {
        if (!PalElphidranMountService.isMounted(pal)) { TRANSITIONS.remove(pal); return; }
        // A saved set means this Pal was already applied and not yet restored, and saving again
        // would capture the altered values.
        if (SAVED.containsKey(pal)) return;
        List<Saved> saved = new ArrayList<>(); SAVED.put(pal, saved);
        Map<String, GeoBone> bones = new LinkedHashMap<>();
        for (String key : PalElphidranSeatData.wingPose(pal.getSpeciesId().m_135815_()).keySet()) {
            // Only bones named in the data pose that resolve to a GeoBone are changed or saved.
            if (lookup.apply(key) instanceof GeoBone bone) {
                bones.put(key, bone);
                saved.add(new Saved(bone, bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                        bone.getPosX(), bone.getPosY(), bone.getPosZ(), bone.getScaleX(),
                        bone.getScaleY(), bone.getScaleZ()));
            }
        }
        int age = pal.getElphidranCastPreparationAge();
        boolean combat = !pal.getCombatPose().isEmpty();
        boolean casting = combat || age >= 0;
        if (!casting) {
            // Outside casting, the two root bones are spread by wingRootSpread degrees, added on
            // the left and subtracted on the right, before capture reads them.
            double spread = Math.toRadians(PalElphidranSeatData.wingRootSpread());
            for (String side : List.of("l", "r")) {
                GeoBone root = bones.get("wing_01_" + side);
                if (root != null) root.setRotZ((float) (root.getRotZ() + (side.equals("l") ? spread : -spread)));
            }
        }
        // Outside casting, the target is the live pose just captured, spread included, so the
        // blend runs back toward the animation.
        Map<String, Wing> target = casting ? PalElphidranSeatData.wingPose(pal.getSpeciesId().m_135815_()) : capture(bones);
        double now = pal.f_19797_ + Math.max(0F, Math.min(1F, partialTick));
        Transition transition = TRANSITIONS.computeIfAbsent(pal, ignored -> new Transition(casting, target));
        // On a switch, the blend starts from the last pose shown, and started is moved back by the
        // preparation age so a cast that began earlier is already partway through.
        if (transition.casting != casting) { transition.from = transition.last;
            transition.started = now - Math.max(0, age); transition.casting = casting; }
        double elapsed = Math.max(0D, now - transition.started);
        // A combat pose skips the blend, while a preparation age forces elapsed up to at least
        // that age. Example: elapsed at half of wingBlendTicks gives weight smooth(0.5).
        if (combat) elapsed = Math.max(elapsed, PalElphidranSeatData.wingBlendTicks());
        else if (age >= 0) elapsed = Math.max(elapsed, age + Math.max(0F, Math.min(1F, partialTick)));
        boolean blending = elapsed < PalElphidranSeatData.wingBlendTicks();
        Map<String, Wing> visible = blending
                ? PalElphidranWingMath.blend(transition.from, target,
                        PalElphidranWingMath.smooth(elapsed / PalElphidranSeatData.wingBlendTicks()))
                : target;
        transition.last = visible;
        // Once settled outside casting, the animation's own pose stays and only the diagnostics
        // are refreshed.
        if (!casting && !blending) { receipt(transition, bones, age, false, 1D, now); return; }
        for (Map.Entry<String, Wing> entry : visible.entrySet()) {
            GeoBone bone = bones.get(entry.getKey());
            if (bone == null) continue;
            Wing pose = entry.getValue();
            if (pose.worldAxes() == null) {
                bone.setPosX((float) pose.position()[0]); bone.setPosY((float) pose.position()[1]);
                bone.setPosZ((float) pose.position()[2]); bone.setRotX((float) Math.toRadians(pose.rotation()[0]));
                bone.setRotY((float) Math.toRadians(pose.rotation()[1])); bone.setRotZ((float) Math.toRadians(pose.rotation()[2]));
                bone.setScaleX((float) pose.scale()[0]); bone.setScaleY((float) pose.scale()[1]);
                bone.setScaleZ((float) pose.scale()[2]);
                continue;
            }
            // World axes are solved against the parent's current axes; the position stays as the
            // animation left it.
            PalElphidranWingMath.Orientation local = PalElphidranWingMath.local(axes(bone.getParent()), pose.worldAxes());
            bone.setRotX((float) Math.toRadians(local.rotation()[0]));
            bone.setRotY((float) Math.toRadians(local.rotation()[1]));
            bone.setRotZ((float) Math.toRadians(local.rotation()[2]));
            bone.setScaleX((float) local.scale()[0]); bone.setScaleY((float) local.scale()[1]);
            bone.setScaleZ((float) local.scale()[2]);
        }
        receipt(transition, bones, age, casting, blending
                ? PalElphidranWingMath.smooth(elapsed / PalElphidranSeatData.wingBlendTicks()) : 1D, now);
    }

    static Map<String, Object> diagnostics(PalEntity pal) {
        Transition transition = TRANSITIONS.get(pal); return transition == null ? Map.of() : transition.diagnostics;
    }

    private static void receipt(Transition transition, Map<String, GeoBone> bones, int age,
            boolean casting, double weight, double sample) {
        GeoBone left = bones.get("wing_01_l"), right = bones.get("wing_01_r");
        // Without both root bones, the previous diagnostics map is kept.
        if (left == null || right == null) return;
        transition.diagnostics = Map.of("preparation_age", age, "sustaining", casting,
                "blend_weight", weight, "root_l_z_degrees", Math.toDegrees(left.getRotZ()),
                "root_r_z_degrees", Math.toDegrees(right.getRotZ()), "sample_tick", sample);
    }

    private static Map<String, Wing> capture(Map<String, GeoBone> bones) {
        Map<String, Wing> pose = new LinkedHashMap<>();
        bones.forEach((key, bone) -> pose.put(key, new Wing(
                new double[]{bone.getPosX(), bone.getPosY(), bone.getPosZ()},
                new double[]{Math.toDegrees(bone.getRotX()), Math.toDegrees(bone.getRotY()), Math.toDegrees(bone.getRotZ())},
                new double[]{bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()},
                key.startsWith("wing_01_") ? axes(bone) : null)));
        return Map.copyOf(pose);
    }

    private static double[] axes(GeoBone bone) {
        PoseStack stack = new PoseStack(); List<GeoBone> chain = new ArrayList<>();
        for (GeoBone current = bone; current != null; current = current.getParent()) chain.add(current);
        // Applies every bone's transform from the outermost ancestor down to this bone and returns
        // the nine values of the accumulated 3x3 orientation.
        for (int index = chain.size() - 1; index >= 0; index--) RenderUtils.prepMatrixForBone(stack, chain.get(index));
        float[] values = new Matrix3f(stack.m_85850_().m_252922_()).get(new float[9]);
        double[] result = new double[9]; for (int i = 0; i < 9; i++) result[i] = values[i]; return result;
    }

    static void restore(PalEntity pal) {
        // Does nothing if this Pal has no saved set; removing the set lets the next apply run
        // again.
        List<Saved> saved = SAVED.remove(pal); if (saved == null) return;
        for (Saved s : saved) {
            s.bone.setRotX(s.x); s.bone.setRotY(s.y); s.bone.setRotZ(s.z);
            s.bone.setPosX(s.px); s.bone.setPosY(s.py); s.bone.setPosZ(s.pz);
            s.bone.setScaleX(s.sx); s.bone.setScaleY(s.sy); s.bone.setScaleZ(s.sz);
        }
    }
}
