/*
 * Draws the merchant entity with a GeckoLib renderer whose geometry, texture and animation all
 * come from fixed asset paths under the "palforge" namespace, whichever merchant is being drawn.
 * The constructor gives GeckoLib a private model that returns those three constants and sets an
 * inherited field to 0.45. The visibility override keeps the entity drawn when an inflated copy of
 * its culling box is still in view.
 */
package com.evbeza.common.merchant.client;

import com.evbeza.common.merchant.MerchantEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class MerchantRenderer extends GeoEntityRenderer<MerchantEntity> {
    private static final ResourceLocation GEO = new ResourceLocation("palforge", "geo/merchant/wandering_merchant.geo.json");
    private static final ResourceLocation ANIMATION = new ResourceLocation("palforge", "animations/geckolib/wandering_merchant.animation.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("palforge", "textures/entity/merchant/wandering_merchant.png");

    public MerchantRenderer(EntityRendererProvider.Context context) {
        super(context, new MerchantModel());
        f_114477_ = 0.45F;
    }

    @Override
    public RenderType getRenderType(MerchantEntity animatable, ResourceLocation texture,
                                    MultiBufferSource buffers, float partialTick) {
        // The texture argument is the one GeckoLib passes in, and the buffers and partial tick are
        // not used.
        return RenderType.m_110473_(texture);
    }

    // Also render when the inflated culling box is visible, so large models don't pop out at screen edges.
    @Override
    public boolean m_5523_(MerchantEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Because && binds tighter than ||, the inflated test runs only when the base test returns
        // false; it needs the entity's own camera check to pass and the frustum to contain the box
        // grown by 0.9.
        return super.m_5523_(entity, frustum, cameraX, cameraY, cameraZ)
                || entity.m_6000_(cameraX, cameraY, cameraZ)
                && frustum.m_113029_(entity.m_6921_().m_82400_(0.9D));
    }

    /**
     * Every getter ignores its entity argument, so all merchants share one geometry, one texture
     * and one animation set.
     */
    private static final class MerchantModel extends GeoModel<MerchantEntity> {
        @Override
        public ResourceLocation getModelResource(MerchantEntity entity) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(MerchantEntity entity) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(MerchantEntity entity) {
            return ANIMATION;
        }
    }
}
