/*
 * Renders a pal through GeckoLib with a per-entity size, extra render layers and an overhead HUD
 * in place of the inherited name label. The constructor registers four layers. applyRotations
 * passes the rotated pose to the mounted-player layer, and preRender applies capture and growth
 * scale once per frame. m_7392_ draws the model, restores the wing pose, then draws the HUD.
 */
package com.evbeza.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.breeding.BreedingRules;
import com.evbeza.common.entity.PalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class PalRenderer extends GeoEntityRenderer<PalEntity>
{
    /**
     * Holds per-entity trail state, so it lives as long as this renderer.
     */
    private final PalOverheadRenderer overhead = new PalOverheadRenderer();
    /**
     * Kept as a field as well as a layer so applyRotations can call captureModelRoot on it.
     */
    private final PalMountedPlayerLayer mountedPlayer = new PalMountedPlayerLayer(this);

    public PalRenderer(EntityRendererProvider.Context context)
    {
        super(context, new PalGeoModel());
        this.f_114477_ = 0.45F;
        addRenderLayer(new PalWorkToolLayer(this));
        addRenderLayer(new PalJetragonMountLayer(this));
        addRenderLayer(new PalWeaponMountLayer(this));
        addRenderLayer(mountedPlayer);
    }

    @Override
    public boolean m_5523_(PalEntity entity, Frustum frustum,
                           double camX, double camY, double camZ)
    {
        if (super.m_5523_(entity, frustum, camX, camY, camZ)) return true;
        // When the entity's own check fails, the widened frustum test below is never reached.
        if (!entity.m_6000_(camX, camY, camZ)) return false;
        // Widens the culling box so large or weapon-mounted models stay drawn near the screen
        // edge: 4 for jetragon, 3 when weapon-mounted, otherwise 1.5.
        var margin = entity.getSpeciesId().m_135815_().equals("jetragon") ? 4.0D
            : entity.isWeaponMounted() ? 3.0D : 1.5D;
        return frustum.m_113029_(entity.m_6921_().m_82400_(margin));
    }

    @Override
    public RenderType getRenderType(PalEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick)
    {
        // jetragon gets a different RenderType factory than every other species.
        return animatable.getSpeciesId().m_135815_().equals("jetragon")
            ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
    }

    @Override
    public void preRender(PoseStack poseStack, PalEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha)
    {
        // Re-render passes from layers run inside this already-scaled pose, so scaling again would
        // multiply it; e.g. capture 1.0 times growth scale 0.5 gives 0.5.
        if (!isReRender)
        {
            var scale = animatable.getCaptureScale()
                * BreedingRules.scale(animatable.getGrowth());
            poseStack.m_85841_(scale, scale, scale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
            partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected void applyRotations(PalEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick)
    {
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);
        // Runs after the base rotations so the mounted-player layer records the rotated model
        // root.
        mountedPlayer.captureModelRoot(animatable, poseStack);
    }

    @Override
    public void m_7392_(PalEntity animatable, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight)
    {
        try
        {
            super.m_7392_(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
        finally
        {
            // In finally so the wing pose is restored even when model rendering throws.
            PalElphidranWingPose.restore(animatable);
        }
        // Drawn after the model pass, with the pose stack back at the entity's origin.
        overhead.render(animatable, poseStack, bufferSource, f_114476_.m_253208_(),
            partialTick, m_6512_(animatable) ? animatable.m_5446_() : null);
    }

    /**
     * Empty body means the inherited name label is never drawn for pals.
     */
    @Override
    protected void m_7649_(PalEntity entity, Component name, PoseStack poseStack,
                           MultiBufferSource buffer, int packedLight)
    {
    }
}
