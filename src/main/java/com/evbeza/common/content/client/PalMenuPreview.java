/*
 * Draws one Pal entity of a named species inside a menu box, sized so its visible model fits the
 * box. One entity is kept per species and level and rebuilt only when either changes. Its baked
 * GeckoLib model is measured whenever the model or capture scale changes, by passing every bone
 * and cube through the same camera the inventory render uses. draw returns false whenever a step
 * cannot go ahead, so callers can show something else instead.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.client.PalRenderer;
import com.evbeza.common.entity.PalEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** Client-only GeckoLib previews used as menu imagery. */
public final class PalMenuPreview {
    private static final float MOUSE_X = -12.0f; // gentle, non-identity gaze
    private static final float MOUSE_Y = -3.0f;
    /**
     * Shared by all instances; draw saves and restores it, so a nested draw leaves the outer value
     * in place.
     */
    private static boolean rendering;

    private String species;
    private Level level;
    private PalEntity actor;
    private BakedGeoModel measuredModel;
    private float measuredCaptureScale;
    private VisualBounds bounds;

    /** True while a menu preview is being rendered. */
    public static boolean rendering() {
        return rendering;
    }

    boolean draw(GuiGraphics graphics, String species, int x, int y, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only lowercase letters and underscores are accepted, so the name is a valid path for a
        // palforge resource.
        if (minecraft.f_91073_ == null || species == null || !species.matches("[a-z_]+")) return false;
        if (!species.equals(this.species) || level != minecraft.f_91073_) {
            this.species = species;
            level = minecraft.f_91073_;
            var entryType = BuiltInRegistries.f_256780_
                    .m_6612_(new ResourceLocation("palforge", species));
            var entity = entryType.isPresent() ? entryType.get().m_20615_(level) : null;
            actor = entity instanceof PalEntity pal ? pal : null;
            // Clearing these forces the new actor to be measured again.
            measuredModel = null;
            bounds = null;
            if (actor != null) {
                actor.m_20242_(true);
                actor.m_20225_(true);
            }
        }
        if (actor == null) return false;
        var vanillaRenderer = minecraft.m_91290_().m_114382_(actor);
        if (!(vanillaRenderer instanceof PalRenderer renderer)) return false;
        var model = GeckoLibCache.getBakedModels().get(renderer.getGeoModel().getModelResource(actor));
        if (model == null) return false;
        // Measures again when the baked model instance or the capture scale changes, since both
        // alter the bounds.
        if (measuredModel != model || measuredCaptureScale != actor.getCaptureScale()) {
            measuredModel = model;
            measuredCaptureScale = actor.getCaptureScale();
            bounds = measure(model, measuredCaptureScale);
        }
        // A box of 12 pixels or less leaves no room once the 12-pixel margin is taken off.
        if (bounds == null || width <= 12 || height <= 12) return false;

        // Pixels per model unit: the box minus the margin divided by the bounds grown 16%, using
        // the tighter axis and clamped to 1..34. A 100x80 box with bounds 1.0 by 2.0 gives
        // min(88/1.16, 68/2.32) = min(75.9, 29.3), cast to 29.
        int size = Math.max(1, Math.min(34, (int) Math.min(
                (width - 12) / (bounds.width() * 1.16f),
                (height - 12) / (bounds.height() * 1.16f))));
        // Moves the origin so that the centre of the bounds, not the model origin, falls at the
        // centre of the box.
        int originX = Math.round(x + width * 0.5f - bounds.centerX() * size);
        int originY = Math.round(y + height * 0.5f - bounds.centerY() * size);
        // The tick count follows world time, masked so the int never goes negative.
        actor.f_19797_ = (int) (minecraft.f_91073_.m_46467_() & 0x7fff_ffffL);
        boolean previous = rendering;
        rendering = true;
        try {
            InventoryScreen.m_274545_(graphics, originX, originY, size,
                    MOUSE_X, MOUSE_Y, actor);
        } finally {
            rendering = previous;
        }
        return true;
    }

    private static VisualBounds measure(BakedGeoModel model, float captureScale) {
        float pi = (float) Math.PI;
        // Matches the orientation used at render time so measured bounds agree with what is drawn:
        // flip z, turn upside down, then tilt by the fixed gaze offsets around captureScale.
        Matrix4f transform = new Matrix4f()
                .scaling(1.0f, 1.0f, -1.0f)
                .rotateZ(pi)
                // Mirror vanilla InventoryScreen's camera.
                .rotateX((float) Math.atan(MOUSE_Y / 40.0f) * 20.0f * (pi / 180.0f))
                .scale(captureScale)
                .rotateY(-(float) Math.atan(MOUSE_X / 40.0f) * 20.0f * (pi / 180.0f))
                .translate(0.0f, 0.01f, 0.0f);
        VisualBounds bounds = new VisualBounds();
        for (GeoBone bone : model.topLevelBones()) measureBone(bone, transform, bounds);
        // Null when no vertex was seen or the extent is zero or not finite; draw then gives up.
        return bounds.valid() ? bounds : null;
    }

    private static void measureBone(GeoBone bone, Matrix4f parent, VisualBounds bounds) {
        // The initial snapshot is used when present so the current pose does not shift the bounds;
        // live bone values are used otherwise.
        var initial = bone.getInitialSnapshot();
        // Model units are divided by 16, and the X offset is negated; the rotation and scale are
        // applied around the pivot.
        Matrix4f transform = new Matrix4f(parent)
                .translate(
                        -(initial == null ? bone.getPosX() : initial.getOffsetX()) / 16.0f,
                        (initial == null ? bone.getPosY() : initial.getOffsetY()) / 16.0f,
                        (initial == null ? bone.getPosZ() : initial.getOffsetZ()) / 16.0f)
                .translate(bone.getPivotX() / 16.0f, bone.getPivotY() / 16.0f, bone.getPivotZ() / 16.0f)
                .rotateZ(initial == null ? bone.getRotZ() : initial.getRotZ())
                .rotateY(initial == null ? bone.getRotY() : initial.getRotY())
                .rotateX(initial == null ? bone.getRotX() : initial.getRotX())
                .scale(initial == null ? bone.getScaleX() : initial.getScaleX(),
                        initial == null ? bone.getScaleY() : initial.getScaleY(),
                        initial == null ? bone.getScaleZ() : initial.getScaleZ())
                .translate(-bone.getPivotX() / 16.0f, -bone.getPivotY() / 16.0f, -bone.getPivotZ() / 16.0f);
        // Cubes of a never-render bone are skipped, but its child bones are still walked; a null
        // flag counts as false.
        if (!Boolean.TRUE.equals(bone.shouldNeverRender())) for (var cube : bone.getCubes()) {
            var pivot = cube.pivot();
            var rotation = cube.rotation();
            Matrix4f cubeTransform = new Matrix4f(transform)
                    .translate((float) pivot.f_82479_ / 16.0f, (float) pivot.f_82480_ / 16.0f, (float) pivot.f_82481_ / 16.0f)
                    .rotateZ((float) rotation.f_82481_)
                    .rotateY((float) rotation.f_82480_)
                    .rotateX((float) rotation.f_82479_)
                    .translate(-(float) pivot.f_82479_ / 16.0f, -(float) pivot.f_82480_ / 16.0f, -(float) pivot.f_82481_ / 16.0f);
            for (var quad : cube.quads()) {
                if (quad == null) continue;
                for (var vertex : quad.vertices()) bounds.include(cubeTransform.transformPosition(new Vector3f(vertex.position())));
            }
        }
        // Children inherit this bone's transform, so nested offsets compose down the tree.
        for (GeoBone child : bone.getChildBones()) measureBone(child, transform, bounds);
    }

    /**
     * Keeps the 2D extent of the transformed vertices and ignores z. With no points, width is
     * negative infinity, which valid() rejects.
     */
    private static final class VisualBounds {
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;

        void include(Vector3f point) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }

        boolean valid() {
            return Float.isFinite(width()) && Float.isFinite(height()) && width() > 0f && height() > 0f;
        }

        float width() { return maxX - minX; }
        float height() { return maxY - minY; }
        float centerX() { return (minX + maxX) * 0.5f; }
        float centerY() { return (minY + maxY) * 0.5f; }
    }
}
