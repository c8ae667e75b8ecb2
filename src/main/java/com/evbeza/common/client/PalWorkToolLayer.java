/*
 * Adds a held tool to base-working pals in two work poses: a pickaxe for cattiva in pose 3 and an
 * axe for lifmunk in pose 4. render picks the model and texture, copies the body's current
 * animation onto same-named tool bones, and re-renders the tool through the parent renderer with
 * the shared pose stack.
 */
package com.evbeza.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.entity.PalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class PalWorkToolLayer extends GeoRenderLayer<PalEntity>
{
    private static final ResourceLocation CATTIVA_MODEL =
        id("geo/work_tool_cattiva.geo.json");
    private static final ResourceLocation LIFMUNK_MODEL =
        id("geo/work_tool_lifmunk.geo.json");
    private static final ResourceLocation PICKAXE_TEXTURE =
        id("textures/entity/work_tools/iron_pickaxe.png");
    private static final ResourceLocation AXE_TEXTURE =
        id("textures/entity/work_tools/iron_axe.png");

    public PalWorkToolLayer(GeoRenderer<PalEntity> renderer)
    {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, PalEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource,
                       VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay)
    {
        // Nothing is drawn for non-workers, for any carry mode other than 0, or while capture
        // scale is not positive.
        if (!animatable.isBaseWorker() || animatable.getCarryMode() != 0
            || animatable.getCaptureScale() <= 0.0F) return;
        var species = animatable.getSpeciesId().m_135815_();
        ResourceLocation modelId;
        ResourceLocation textureId;
        // Only these two species and pose pairs get a tool; every other combination returns.
        if (species.equals("cattiva") && animatable.getBaseWorkPose() == 3)
        {
            modelId = CATTIVA_MODEL;
            textureId = PICKAXE_TEXTURE;
        }
        else if (species.equals("lifmunk") && animatable.getBaseWorkPose() == 4)
        {
            modelId = LIFMUNK_MODEL;
            textureId = AXE_TEXTURE;
        }
        else return;
        var workToolModel = GeckoLibCache.getBakedModels().get(modelId);
        // A tool model missing from the GeckoLib cache draws nothing.
        if (workToolModel == null) return;
        for (var toolBone : workToolModel.topLevelBones()) copyAnimatedRig(toolBone, bakedModel);
        var toolRenderType = RenderType.m_110458_(textureId);
        renderer.reRender(workToolModel, poseStack, bufferSource, animatable, toolRenderType,
            bufferSource.m_6299_(toolRenderType), partialTick, packedLight, packedOverlay,
            1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Unlike the weapon mount layer, tool bones with no same-named body bone are left as they are
     * rather than reset.
     */
    private static void copyAnimatedRig(GeoBone toolBone, BakedGeoModel bodyModel)
    {
        bodyModel.getBone(toolBone.getName()).ifPresent(bodyBone -> {
            toolBone.setRotX(bodyBone.getRotX());
            toolBone.setRotY(bodyBone.getRotY());
            toolBone.setRotZ(bodyBone.getRotZ());
            toolBone.setPosX(bodyBone.getPosX());
            toolBone.setPosY(bodyBone.getPosY());
            toolBone.setPosZ(bodyBone.getPosZ());
            toolBone.setScaleX(bodyBone.getScaleX());
            toolBone.setScaleY(bodyBone.getScaleY());
            toolBone.setScaleZ(bodyBone.getScaleZ());
            toolBone.setHidden(bodyBone.isHidden());
        });
        // Recursion continues into children even when this bone had no body match.
        for (var child : toolBone.getChildBones()) copyAnimatedRig(child, bodyModel);
    }

    private static ResourceLocation id(String path)
    {
        // Every id here is in the palforge namespace.
        return new ResourceLocation("palforge", path);
    }
}
