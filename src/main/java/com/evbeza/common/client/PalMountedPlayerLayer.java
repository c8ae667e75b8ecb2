/*
 * Draws the player riding a PalEntity through the ordinary entity render dispatcher, placed at a
 * seat point measured on the pal's animated GeckoLib bones. preRender resets per-frame state and
 * records the inverse of the pal's base pose. captureModelRoot and renderForBone then record the
 * model root and, for non-Elphidran mounts, the support point, which render uses or rebuilds from
 * bone chains. During the dispatcher call a thread-local NativeDraw lets nativePlayerScale and
 * nativePlayerReturned capture the rendered pelvis, while suppressOrdinaryWorldRender hides the
 * rider at all other times. Each completed draw leaves a diagnostics map for that pal.
 */
package com.evbeza.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.entity.PalGeoAnimations;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalElphidranSeatData;
import com.evbeza.common.player.PalElphidranSeatMath;
import com.evbeza.common.player.PalMountSeatCoordinates;
import com.evbeza.common.player.PalMountSeatSurface;
import com.evbeza.common.player.PalWeaponMountRules;
import com.evbeza.common.player.mixin.LevelRendererOutlineAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

public final class PalMountedPlayerLayer extends GeoRenderLayer<PalEntity> {
    private static final String SUPPORT_BONE = "spine_02";
    /**
     * Support points are in model pixels; transformPoint divides by 16 and negates x, so this
     * becomes (-0, about 2.023, 0.18) before the bone pose is applied.
     */
    private static final Vec3 DEER_SUPPORT = new Vec3(0.0, 32.37415415553916, 2.88);
    private static final Vec3 JET_SUPPORT = new Vec3(0.0, 37.92, -8.8);
    /**
     * Set only for the duration of render's dispatcher call, so the static hooks below can tell
     * the layer's own draw of a player from any other render of that player.
     */
    private static final ThreadLocal<NativeDraw> NATIVE_DRAW = new ThreadLocal<>();
    /**
     * Weak keys let a pal that is no longer referenced elsewhere drop out of this map along with
     * its last diagnostics.
     */
    private static final Map<PalEntity, Map<String, Object>> DRAWS = new WeakHashMap<>();
    /**
     * Incremented once per stored diagnostics entry, so consecutive entries can be told apart.
     */
    private static long drawSerial;
    /**
     * Per-frame state: written in preRender, filled by captureModelRoot, renderForBone or the
     * support fallbacks, and read in render. preparedPal keeps state measured for one pal from
     * being used for another.
     */
    private PalEntity preparedPal; private Matrix4f inverseBase, modelRoot; private Vec3 support, materialContact; private double elphidranLean;

    /**
     * scaledRoot and pelvis start null and are filled by the two native hooks; render treats a
     * null pelvis as a draw with no usable measurement.
     */
    private static final class NativeDraw { final UUID player; Matrix4f scaledRoot; Vector4f pelvis; NativeDraw(UUID player) { this.player = player; } }

    public PalMountedPlayerLayer(GeoRenderer<PalEntity> renderer) { super(renderer); }
    /**
     * True for any player riding a mounted pal, except while this thread's NativeDraw belongs to
     * that same player, which is exactly the draw issued from render.
     */
    public static boolean suppressOrdinaryWorldRender(Entity entity) { NativeDraw draw = NATIVE_DRAW.get(); return entity instanceof AbstractClientPlayer player && mountedPal(player) != null && (draw == null || !player.m_20148_().equals(draw.player)); }
    /**
     * Three conditions must all hold: the vehicle is a PalEntity, m_20363_ accepts the player, and
     * the pal is in one of the mounted states.
     */
    private static PalEntity mountedPal(AbstractClientPlayer player) { return player.m_20202_() instanceof PalEntity pal && pal.m_20363_(player) && mounted(pal) ? pal : null; }
    /**
     * Returns an empty immutable map when no completed draw has been recorded for the pal in the
     * current frame.
     */
    public static Map<String, Object> diagnostics(PalEntity pal) { return DRAWS.getOrDefault(pal, Map.of()); }
    /**
     * Ignored unless a NativeDraw for the same player is active; the current matrix is copied so
     * later pose changes do not alter it.
     */
    public static void nativePlayerScale(AbstractClientPlayer player, PoseStack poses) { NativeDraw draw = NATIVE_DRAW.get(); if (draw != null && draw.player.equals(player.m_20148_())) draw.scaledRoot = new Matrix4f(poses.m_85850_().m_252922_()); }
    /**
     * Rebuilds the body pose from the captured scaledRoot, shifts it by -1.501 on y, applies the
     * model's f_102810_ part transform and takes (0, 0.75, 0) as the pelvis. Without scaledRoot
     * nothing is recorded.
     */
    public static void nativePlayerReturned(AbstractClientPlayer player, PlayerModel<?> model) { NativeDraw draw = NATIVE_DRAW.get(); if (draw == null || !draw.player.equals(player.m_20148_()) || draw.scaledRoot == null) return; PoseStack actualBody = new PoseStack(); actualBody.m_85850_().m_252922_().set(draw.scaledRoot); actualBody.m_252880_(0, -1.501f, 0); model.f_102810_.m_104299_(actualBody); draw.pelvis = actualBody.m_85850_().m_252922_().transform(new Vector4f(0, .75f, 0, 1)); }

    /**
     * Removing the old DRAWS entry first means diagnostics stay empty for this pal unless render
     * reaches its final step. Tracking matrices are enabled only on the bone returned by
     * supportBone.
     */
    @Override public void preRender(PoseStack poses, PalEntity pal, BakedGeoModel body, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int light, int overlay) { preparedPal = pal; inverseBase = new Matrix4f(poses.m_85850_().m_252922_()).invert(); modelRoot = null; support = materialContact = null; elphidranLean = 0; DRAWS.remove(pal); if (mounted(pal)) body.getBone(supportBone(pal)).ifPresent(bone -> bone.setTrackingMatrices(true)); }
    /**
     * Acts only for the pal prepared in preRender; the copy is raised by 0.01 on y before storing.
     */
    void captureModelRoot(PalEntity pal, PoseStack poses) { if (preparedPal == pal) modelRoot = new Matrix4f(poses.m_85850_().m_252922_()).translate(0, .01f, 0); }
    /**
     * Elphidran mounts are excluded here because their support comes from elphidranSupport, which
     * also sets the lean.
     */
    @Override public void renderForBone(PoseStack poses, PalEntity pal, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int light, int overlay) { if (preparedPal == pal && supportBone(pal).equals(bone.getName()) && mounted(pal) && !PalElphidranMountService.isMounted(pal)) support = relativeSupport(pal, poses.m_85850_().m_252922_(), partialTick); }

    @Override public void render(PoseStack poses, PalEntity pal, BakedGeoModel body, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int light, int overlay) {
        // Stops unless this is the prepared pal, its m_6688_ is a client player, and that player
        // is riding this very pal.
        if (preparedPal != pal || !(pal.m_6688_() instanceof AbstractClientPlayer player) || mountedPal(player) != pal) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.m_91288_() == player && client.f_91066_.m_92176_().m_90612_() && !client.f_91063_.m_109153_().m_90594_()) return;
        // Used when no bone callback supplied a support, such as for every Elphidran mount.
        if (support == null) support = currentSupport(pal, body, partialTick);
        if (support == null) return;
        // Keeps the support's x and z but converts its y through
        // PalMountSeatCoordinates.playerOriginY.
        Vec3 origin = new Vec3(support.f_82479_, PalMountSeatCoordinates.playerOriginY(support.f_82480_), support.f_82481_);
        MultiBufferSource nativeBuffers = buffers; OutlineBufferSource outlines = null;
        boolean showOutlines = ((LevelRendererOutlineAccess) client.f_91060_).palforge$shouldShowEntityOutlines();
        // With outlines enabled and client.m_91314_(player) true, the rider goes into the outline
        // buffer tinted with its m_19876_ colour. An incoming OutlineBufferSource is otherwise
        // replaced by m_110104_.
        if (showOutlines && client.m_91314_(player)) { outlines = client.m_91269_().m_110109_(); setOutlineColor(outlines, player.m_19876_()); nativeBuffers = outlines; }
        else if (buffers instanceof OutlineBufferSource) nativeBuffers = client.m_91269_().m_110104_();
        // The previous NativeDraw is kept so the finally block can restore it rather than clear it
        // if draws nest on one thread.
        NativeDraw previous = NATIVE_DRAW.get(); NativeDraw draw = new NativeDraw(player.m_20148_()); PalElphidranRiderPose.Frame previousRider = null; boolean elphidran = PalElphidranMountService.isMounted(pal); poses.m_85836_();
        // The finally block ends the rider pose, restores the thread-local, balances the pose call
        // made just before the try, and retints outlines to the pal's own colour when the pal is
        // outlined too.
        try {
            NATIVE_DRAW.set(draw);
            if (elphidran) {
                double vehicleYaw = Mth.m_14189_(partialTick, pal.f_20884_, pal.f_20883_);
                double bodyYaw = PalMountSeatSurface.bodyYaw(vehicleYaw, Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_));
                previousRider = PalElphidranRiderPose.begin(new PalElphidranRiderPose.Frame(player.m_20148_(), elphidranLean, vehicleYaw, bodyYaw));
                // Tilt the rider by the lean angle around the support point, in the vehicle's heading frame
                poses.m_85837_(support.f_82479_, support.f_82480_, support.f_82481_);
                poses.m_252781_(Axis.f_252436_.m_252977_((float) (180 - vehicleYaw)));
                // With elphidranLean at 0 this is the identity, so the two yaw rotations cancel
                // and the pose is unchanged.
                poses.m_252781_(Axis.f_252529_.m_252977_((float) elphidranLean));
                poses.m_252781_(Axis.f_252436_.m_252977_((float) (vehicleYaw - 180)));
                poses.m_85837_(-support.f_82479_, -support.f_82480_, -support.f_82481_);
            }
            // This call triggers nativePlayerScale and nativePlayerReturned, which fill
            // draw.pelvis.
            client.m_91290_().m_114384_(player, origin.f_82479_, origin.f_82480_, origin.f_82481_, Mth.m_14179_(partialTick, player.f_19859_, player.m_146908_()), partialTick, poses, nativeBuffers, client.m_91290_().m_114394_(player, partialTick));
            Vec3 palPosition = new Vec3(Mth.m_14139_(partialTick, pal.f_19790_, pal.m_20185_()), Mth.m_14139_(partialTick, pal.f_19791_, pal.m_20186_()), Mth.m_14139_(partialTick, pal.f_19792_, pal.m_20189_()));
            Vec3 anchorWorld = palPosition.m_82549_(support);
            // Without a captured pelvis no diagnostics are stored, leaving the map emptied in
            // preRender.
            if (draw.pelvis == null) return;
            // The pelvis is in the frame's absolute pose space, and inverseBase makes it relative
            // to the pal before the interpolated pal position is added.
            Vector4f relativePelvis = inverseBase.transform(new Vector4f(draw.pelvis));
            Vec3 pelvisWorld = palPosition.m_82520_(relativePelvis.x(), relativePelvis.y(), relativePelvis.z());
            // pelvis_error is the rendered pelvis minus the anchor, so for example (0, 0.02, 0)
            // means the pelvis sits 0.02 above the seat point. material_contact_world falls back
            // to the support when no contact was computed.
            DRAWS.put(pal, Map.ofEntries(Map.entry("render_serial", ++drawSerial), Map.entry("pal_uuid", pal.m_20148_().toString()), Map.entry("player_uuid", player.m_20148_().toString()), Map.entry("pal_tick", pal.f_19797_), Map.entry("partial_tick", partialTick), Map.entry("anchor_world", coordinates(anchorWorld)), Map.entry("material_contact_world", coordinates(palPosition.m_82549_(materialContact == null ? support : materialContact))), Map.entry("pelvis_surface_footprint", PalElphidranMountService.isMounted(pal) || pal.isWeaponMounted() && PalWeaponMountRules.hasSeatSurface(pal.getSpeciesId().m_135815_())), Map.entry("rendered_player_pelvis_world", coordinates(pelvisWorld)), Map.entry("pelvis_error", coordinates(pelvisWorld.m_82546_(anchorWorld))), Map.entry("rider_lean_degrees", elphidranLean), Map.entry("elphidran_wings", PalElphidranWingPose.diagnostics(pal)), Map.entry("physical_player_origin", coordinates(player.m_20182_())), Map.entry("native_player_draw", true)));
        } finally { if (elphidran) PalElphidranRiderPose.end(previousRider); if (previous == null) NATIVE_DRAW.remove(); else NATIVE_DRAW.set(previous); poses.m_85849_(); if (outlines != null && showOutlines && client.m_91314_(pal)) setOutlineColor(outlines, pal.m_19876_()); }
    }

    private Vec3 relativeSupport(PalEntity pal, Matrix4f bonePose, float partialTick) {
        // A weapon-mounted species supplies its own point, jetragon uses JET_SUPPORT, and every
        // other mount uses DEER_SUPPORT.
        Vec3 point = pal.isWeaponMounted() ? PalWeaponMountRules.supportPoint(pal.getSpeciesId().m_135815_()) : pal.isJetragonMounted() ? JET_SUPPORT : DEER_SUPPORT;
        Vec3 center = transformPoint(point, bonePose); String name = pal.getSpeciesId().m_135815_();
        // Seat-surface species push the centre onto the authored cubes, transformed into the same
        // pal-relative space, using heading 180 - bodyYaw. The material contact is stored for
        // diagnostics and the pelvis point is returned.
        if (pal.isWeaponMounted() && PalWeaponMountRules.hasSeatSurface(name)) {
            List<List<PalMountSeatSurface.Point>> authoredCubes = PalWeaponMountRules.supportCubes(name); List<List<PalMountSeatSurface.Point>> cubes = authoredCubes.stream().map(cube -> cube.stream().map(p -> { Vec3 v = transformPoint(new Vec3(p.x(), p.y(), p.z()), bonePose); return new PalMountSeatSurface.Point(v.f_82479_, v.f_82480_, v.f_82481_); }).toList()).toList();
            double vehicleYaw = Mth.m_14189_(partialTick, pal.f_20884_, pal.f_20883_); double bodyYaw = pal.m_6688_() instanceof AbstractClientPlayer rider ? PalMountSeatSurface.bodyYaw(vehicleYaw, Mth.m_14189_(partialTick, rider.f_20886_, rider.f_20885_)) : vehicleYaw;
            PalMountSeatSurface.Contact contact = PalMountSeatSurface.contact(new PalMountSeatSurface.Point(center.f_82479_, center.f_82480_, center.f_82481_), cubes, 180 - bodyYaw);
            materialContact = new Vec3(contact.material().x(), contact.material().y(), contact.material().z());
            return new Vec3(contact.pelvis().x(), contact.pelvis().y(), contact.pelvis().z());
        }
        return center;
    }
    /**
     * Applies the bone pose and then inverseBase, giving a point relative to the pal's base pose
     * rather than to the camera.
     */
    private Vec3 transformPoint(Vec3 point, Matrix4f bonePose) { Vector4f transformed = new Vector4f((float) -point.f_82479_ / 16f, (float) point.f_82480_ / 16f, (float) point.f_82481_ / 16f, 1); bonePose.transform(transformed); inverseBase.transform(transformed); return new Vec3(transformed.x(), transformed.y(), transformed.z()); }

    private Vec3 currentSupport(PalEntity pal, BakedGeoModel body, float partialTick) {
        if (PalElphidranMountService.isMounted(pal)) return elphidranSupport(pal, body, partialTick);
        GeoBone bone = body.getBone(supportBone(pal)).orElse(null);
        // Returns null when the bone is missing or captureModelRoot did not run for this pal, and
        // render then skips the rider.
        if (bone == null || modelRoot == null) return null;
        List<GeoBone> chain = new ArrayList<>();
        for (GeoBone parent = bone; parent != null; parent = parent.getParent()) chain.add(parent);
        PoseStack current = new PoseStack(); current.m_85850_().m_252922_().set(modelRoot);
        // The chain runs from the bone up to the root, so iterating it backwards applies the root
        // first, reproducing the bone's pose from modelRoot.
        for (int index = chain.size() - 1; index >= 0; index--) RenderUtils.prepMatrixForBone(current, chain.get(index));
        return relativeSupport(pal, current.m_85850_().m_252922_(), partialTick);
    }

    private Vec3 elphidranSupport(PalEntity pal, BakedGeoModel body, float partialTick) {
        if (modelRoot == null) return null;
        PalElphidranSeatData.Pose measured = PalElphidranMountService.seatPose(pal, partialTick);
        Map<String, Object> diagnostics = PalGeoAnimations.locomotionDiagnostics(pal);
        // A seat-data clip found in the locomotion diagnostics overrides the service pose and is
        // sampled at phase_tick / 20, so phase_tick 30 samples at 1.5.
        if (diagnostics.get("clip") instanceof String clip && PalElphidranSeatData.has(clip) && diagnostics.get("phase_tick") instanceof Number time) measured = PalElphidranSeatData.sample(clip, time.doubleValue() / 20);
        elphidranLean = measured.lean(); Map<String, Matrix4f> matrices = new HashMap<>();
        for (PalElphidranSeatData.Cube cube : PalElphidranSeatData.supportCubes()) {
            // Each bone's matrix is built once, even when several cubes share it, starting from
            // identity, so matrices stay in model space. A single missing bone makes the whole
            // support null.
            if (matrices.containsKey(cube.bone())) continue; GeoBone bone = body.getBone(cube.bone()).orElse(null); if (bone == null) return null; PoseStack local = new PoseStack(); List<GeoBone> chain = new ArrayList<>();
            for (GeoBone parent = bone; parent != null; parent = parent.getParent()) chain.add(parent);
            for (int i = chain.size() - 1; i >= 0; i--) RenderUtils.prepMatrixForBone(local, chain.get(i));
            matrices.put(cube.bone(), new Matrix4f(local.m_85850_().m_252922_()));
        }
        PalElphidranSeatMath.Point center = modelPixels(matrices.get(PalElphidranSeatData.supportBone()), PalElphidranSeatData.supportPoint());
        List<List<PalElphidranSeatMath.Point>> cubes = new ArrayList<>();
        for (PalElphidranSeatData.Cube cube : PalElphidranSeatData.supportCubes()) cubes.add(cube.vertices().stream().map(p -> modelPixels(matrices.get(cube.bone()), p)).toList());
        double vehicleYaw = Mth.m_14189_(partialTick, pal.f_20884_, pal.f_20883_); double bodyYaw = pal.m_6688_() instanceof AbstractClientPlayer rider ? PalMountSeatSurface.bodyYaw(vehicleYaw, Mth.m_14189_(partialTick, rider.f_20886_, rider.f_20885_)) : vehicleYaw;
        // The yaw offset passed is vehicleYaw - bodyYaw, so a rider facing along the vehicle gives
        // 0.
        PalElphidranSeatMath.Contact contact = PalElphidranSeatMath.contact(center, cubes, elphidranLean, vehicleYaw - bodyYaw); materialContact = relativeModelPoint(contact.material()); return relativeModelPoint(contact.pelvis());
    }

    /**
     * Converts pixels to blocks for the matrix and back to pixels; for example (16, 32, 0) goes in
     * as (1, 2, 0).
     */
    private static PalElphidranSeatMath.Point modelPixels(Matrix4f matrix, PalElphidranSeatMath.Point p) { Vector4f v = matrix.transform(new Vector4f((float) p.x() / 16, (float) p.y() / 16, (float) p.z() / 16, 1)); return new PalElphidranSeatMath.Point(v.x() * 16, v.y() * 16, v.z() * 16); }
    /**
     * Adds modelRoot, which the bone matrices from elphidranSupport leave out, and then
     * inverseBase, yielding the same pal-relative space transformPoint produces.
     */
    private Vec3 relativeModelPoint(PalElphidranSeatMath.Point p) { Vector4f v = modelRoot.transform(new Vector4f((float) p.x() / 16, (float) p.y() / 16, (float) p.z() / 16, 1)); inverseBase.transform(v); return new Vec3(v.x(), v.y(), v.z()); }

    private static List<Double> coordinates(Vec3 vector) { return List.of(vector.f_82479_, vector.f_82480_, vector.f_82481_); }
    /**
     * Elphidran is checked first, then weapon mounts by species, and spine_02 covers the rest.
     */
    private static String supportBone(PalEntity pal) { return PalElphidranMountService.isMounted(pal) ? PalElphidranSeatData.supportBone() : pal.isWeaponMounted() ? PalWeaponMountRules.supportBone(pal.getSpeciesId().m_135815_()) : SUPPORT_BONE; }
    private static boolean mounted(PalEntity pal) { return pal.isDeerMounted() || pal.isJetragonMounted() || pal.isWeaponMounted() || PalElphidranMountService.isMounted(pal); }
    /**
     * Unpacks 0xRRGGBB, so 0xFF8000 becomes 255, 128, 0 at full alpha.
     */
    private static void setOutlineColor(OutlineBufferSource outlines, int color) { outlines.m_109929_(color >> 16 & 255, color >> 8 & 255, color & 255, 255); }
}
