/*
 * Draws PartnerWeaponProjectile entities as GeckoLib models, choosing model, texture and animation
 * files from the entity's kind() and orienting the model from its interpolated yaw and pitch.
 */
package com.evbeza.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evbeza.common.combat.PartnerWeaponProjectile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class PartnerWeaponRenderer extends GeoEntityRenderer<PartnerWeaponProjectile> {
    public PartnerWeaponRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        f_114477_ = 0.0F;
    }

    /**
     * Yaw is interpolated between f_19859_ and m_146908_() and applied as 180 minus that value.
     * Pitch is then interpolated and applied with its sign negated, so yaw is turned first.
     */
    @Override
    protected void applyRotations(PartnerWeaponProjectile entity, PoseStack poses, float age, float yaw,
            float partialTick) {
        poses.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F
                - Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()))));
        poses.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(
                -Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()))));
    }

    private static final class Model extends GeoModel<PartnerWeaponProjectile> {
        /**
         * All three resources share one pattern in the palforge namespace: a kind of spear gives
         * palforge:geo/weapon_mounts/partner_spear.geo.json for the model, with matching .png and
         * .animation.json paths.
         */
        private ResourceLocation location(PartnerWeaponProjectile entity, String root, String suffix) {
            return new ResourceLocation("palforge", root + "/partner_" + entity.kind() + suffix);
        }

        @Override
        public ResourceLocation getModelResource(PartnerWeaponProjectile entity) {
            return location(entity, "geo/weapon_mounts", ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(PartnerWeaponProjectile entity) {
            return location(entity, "textures/entity/weapon_mounts", ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(PartnerWeaponProjectile entity) {
            return location(entity, "animations/weapon_mounts", ".animation.json");
        }
    }
}
