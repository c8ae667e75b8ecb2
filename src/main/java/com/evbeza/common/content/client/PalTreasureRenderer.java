/*
 * Renders the treasure entity with GeckoLib as a chest model and, when the entity's
 * treasureState() is 1, adds a coin model drawn by a nested renderer in the same pose. Both
 * renderers share one model class whose flag picks coin or chest assets, with the size tier taken
 * from rare(). The coin renderer uses its own animation instance id so its animation state stays
 * apart from the chest's.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.content.PalTreasureEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class PalTreasureRenderer extends GeoEntityRenderer<PalTreasureEntity> {
    private final CoinRenderer coinRenderer;
    public PalTreasureRenderer(EntityRendererProvider.Context context) {
        super(context, new TreasureModel(false));
        // Inherited field set to 0.36 here; the coin renderer sets the same field to 0.
        this.f_114477_ = 0.36f;
        coinRenderer = new CoinRenderer(context);
    }

    @Override
    public void m_7392_(PalTreasureEntity chest, float yaw, float delta, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Chest first, then coins with the same pose, buffer and light.
        super.m_7392_(chest, yaw, delta, poseStack, buffer, light);
        if (chest.treasureState() == 1) {
            coinRenderer.m_7392_(chest, yaw, delta, poseStack, buffer, light);
        }
    }

    @Override
    public boolean m_5523_(PalTreasureEntity chest, Frustum frustum, double x, double y, double z) {
        // The extra test applies only in state 1, when coins are drawn, and asks the frustum about
        // the m_6921_ box passed through m_82400_(2.0), so the coins can keep the entity rendering
        // when the inherited test alone rejects it.
        return super.m_5523_(chest, frustum, x, y, z) || chest.treasureState() == 1
                && chest.m_6000_(x, y, z)
                && frustum.m_113029_(chest.m_6921_().m_82400_(2.0));
    }

    private static final class CoinRenderer extends GeoEntityRenderer<PalTreasureEntity> {
        private CoinRenderer(EntityRendererProvider.Context context) {
            super(context, new TreasureModel(true));
            f_114477_ = 0.0f;
        }

        // separate animation instance from the chest itself
        @Override
        public long getInstanceId(PalTreasureEntity chest) {
            // Chest entity 42 becomes Long.MIN_VALUE + 42, a different key from the chest's own
            // instance.
            return Long.MIN_VALUE + chest.m_19879_();
        }

        /**
         * Left empty so the coin pass does nothing at this final stage.
         */
        @Override
        public void renderFinal(PoseStack ignored, PalTreasureEntity chest, BakedGeoModel model,
                                MultiBufferSource bufferSource, VertexConsumer buffer, float delta,
                                int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        }
    }

    private static final class TreasureModel extends GeoModel<PalTreasureEntity> {
        private final boolean coins;

        private TreasureModel(boolean coins) {
            this.coins = coins;
        }

        /**
         * rare() selects "large", otherwise "medium".
         */
        private static String tier(PalTreasureEntity chest) {
            return chest.rare() ? "large" : "medium";
        }

        @Override
        public ResourceLocation getModelResource(PalTreasureEntity chest) {
            // A rare chest gives treasure_chest_large.geo.json for the chest pass and
            // treasure_coins_large.geo.json for the coin pass.
            return new ResourceLocation("palforge", "geo/treasure/treasure_"
                    + (coins ? "coins_" : "chest_") + tier(chest) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(PalTreasureEntity chest) {
            // Coins use gold_coin.png for both tiers; only the chest texture depends on the tier.
            return new ResourceLocation("palforge", "textures/entity/treasure/"
                    + (coins ? "gold_coin" : "treasure_chest_" + tier(chest)) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(PalTreasureEntity chest) {
            // Both passes use the chest animation file of the tier, so the coin model animates
            // from the same file as the chest.
            return new ResourceLocation("palforge",
                    "animations/geckolib/treasure_chest_" + tier(chest) + ".animation.json");
        }
    }
}
