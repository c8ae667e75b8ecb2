/*
 * Draws a species-specific weapon model on a weapon-mounted pal, posed from the body model each
 * frame. render looks up the baked mount geometry and texture by species name and copies each
 * mount bone's pose from the body bone of the same name. While recoil is active it adds configured
 * recoil rotations, then re-renders the mount through the parent renderer. REST keeps each mount
 * bone's first-seen rotation so bones without a body counterpart can be reset.
 */
package com.evbeza.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalWeaponMountRules;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class PalWeaponMountLayer extends GeoRenderLayer<PalEntity>
{
    /**
     * Weak keys drop a bone's rest rotation once the baked bone object itself is no longer
     * referenced.
     */
    private static final Map<GeoBone, float[]> REST = new WeakHashMap<>();

    public PalWeaponMountLayer(GeoRenderer<PalEntity> renderer)
    {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, PalEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource,
                       VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay)
    {
        if (!animatable.isWeaponMounted()
            || animatable.getCaptureScale() <= 0.0F) return;
        var species = animatable.getSpeciesId().m_135815_();
        // Model path is built from the species name; species without a baked mount model draw
        // nothing.
        var weaponMount = GeckoLibCache.getBakedModels().get(
            new ResourceLocation("palforge",
            "geo/weapon_mounts/" + species + ".geo.json"));
        if (weaponMount == null) return;
        for (var bone : weaponMount.topLevelBones())
            copyPose(bone, bakedModel, species, animatable.getWeaponRecoil() > 0);
        var weaponRenderType = RenderType.m_110458_(new ResourceLocation("palforge",
            "textures/entity/weapon_mounts/" + species + ".png"));
        // Drawn with white tint and full alpha, so the mount texture is shown uncoloured.
        renderer.reRender(weaponMount, poseStack, bufferSource, animatable, weaponRenderType,
            bufferSource.m_6299_(weaponRenderType), partialTick, packedLight, packedOverlay,
            1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void copyPose(GeoBone mountBone, BakedGeoModel bodyModel, String species,
                                 boolean recoilActive)
    {
        // Captured before any setter below runs, so it records the bone's rotation from before
        // this layer first posed it.
        var rest = REST.computeIfAbsent(mountBone, ignored -> new float[]{
            mountBone.getRotX(), mountBone.getRotY(), mountBone.getRotZ()});
        var bodyBone = bodyModel.getBone(mountBone.getName()).orElse(null);
        if (bodyBone != null)
        {
            mountBone.setRotX(bodyBone.getRotX());
            mountBone.setRotY(bodyBone.getRotY());
            mountBone.setRotZ(bodyBone.getRotZ());
            mountBone.setPosX(bodyBone.getPosX());
            mountBone.setPosY(bodyBone.getPosY());
            mountBone.setPosZ(bodyBone.getPosZ());
            mountBone.setScaleX(bodyBone.getScaleX());
            mountBone.setScaleY(bodyBone.getScaleY());
            mountBone.setScaleZ(bodyBone.getScaleZ());
            mountBone.setHidden(bodyBone.isHidden());
        }
        else
        {
            // Bones with no body counterpart are reset every frame, so they never keep a pose
            // copied or recoiled on an earlier frame.
            mountBone.setRotX(rest[0]);
            mountBone.setRotY(rest[1]);
            mountBone.setRotZ(rest[2]);
            mountBone.setPosX(0.0F);
            mountBone.setPosY(0.0F);
            mountBone.setPosZ(0.0F);
            mountBone.setScaleX(1.0F);
            mountBone.setScaleY(1.0F);
            mountBone.setScaleZ(1.0F);
            mountBone.setHidden(false);
        }
        // Recoil is added after the copy or reset, so it offsets that frame's pose instead of
        // building up; degrees are subtracted on X and Y and added on Z, e.g. [10, 0, 0] lowers
        // rotX by about 0.1745 radians.
        var recoil = PalWeaponMountRules.recoil(species);
        if (recoilActive && recoil.has(mountBone.getName()))
        {
            var rotation = recoil.getAsJsonObject(mountBone.getName())
                .getAsJsonArray("rotation");
            mountBone.setRotX(mountBone.getRotX()
                - (float) Math.toRadians(rotation.get(0).getAsDouble()));
            mountBone.setRotY(mountBone.getRotY()
                - (float) Math.toRadians(rotation.get(1).getAsDouble()));
            mountBone.setRotZ(mountBone.getRotZ()
                + (float) Math.toRadians(rotation.get(2).getAsDouble()));
        }
        // Children are visited even when their parent had no body match.
        for (var child : mountBone.getChildBones())
            copyPose(child, bodyModel, species, recoilActive);
    }
}
