/*
 * Builds model, texture and animation locations in the palforge namespace from the Pal's species
 * path. After GeckoLib's own custom animations, it applies the wing override and shows or hides
 * one bone for one species.
 */
package com.evbeza.common.client;

import com.evbeza.common.entity.PalEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** GeckoLib resource bridge for Pal entities. */
public final class PalGeoModel extends GeoModel<PalEntity> {
    @Override public ResourceLocation getModelResource(PalEntity pal) {
        return id("geo/geckolib/" + pal.getSpeciesId().m_135815_() + ".geo.json");
    }
    @Override public ResourceLocation getTextureResource(PalEntity pal) {
        return id("textures/entity/" + pal.getSpeciesId().m_135815_() + ".png");
    }
    @Override public ResourceLocation getAnimationResource(PalEntity pal) {
        return id("animations/geckolib/" + pal.getSpeciesId().m_135815_() + ".animation.json");
    }
    @Override public void setCustomAnimations(PalEntity pal, long id, AnimationState<PalEntity> state) {
        super.setCustomAnimations(pal, id, state);
        // Runs after super, so the wing override and its saved values start from this frame's
        // animated bones.
        PalElphidranWingPose.apply(pal, state.getPartialTick(), name -> this.getAnimationProcessor().getBone(name));
        // gun_visual is hidden unless the combat pose starts with lifmunk_recoil_.
        if ("lifmunk".equals(pal.getSpeciesId().m_135815_())) getAnimationProcessor().getBone("gun_visual")
                .setHidden(!pal.getCombatPose().startsWith("lifmunk_recoil_"));
    }
    private static ResourceLocation id(String path) { return new ResourceLocation("palforge", path); }
}
