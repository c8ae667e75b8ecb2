/*
 * Renders the capture sphere projectile with GeckoLib. The nested SphereModel supplies fixed
 * geometry and animation paths, and it picks a texture from the item the sphere carries. While a
 * sphere is anchored, preRender draws it four times larger. m_5523_ then keeps anchored spheres
 * visible when only their widened box is in view.
 */
package com.evbeza.common.collection.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.entity.PalSphereProjectile;
import com.evbeza.common.item.PalSphereItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class PalSphereRenderer extends GeoEntityRenderer<PalSphereProjectile> {
    private static final ResourceLocation GEO = new ResourceLocation("palforge", "geo/capture/capture_sphere.geo.json");
    private static final ResourceLocation ANIMATION = new ResourceLocation("palforge", "animations/geckolib/capture_sphere.animation.json");
    public PalSphereRenderer(EntityRendererProvider.Context context) { super(context, new SphereModel()); this.f_114477_ = 0.1F; }
    @Override public void preRender(PoseStack poses, PalSphereProjectile sphere, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer vertices, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poses, sphere, model, buffers, vertices, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        // Scaling comes after the base preRender, on all three axes, and only for anchored
        // spheres. Non-anchored spheres keep the base pose.
        if (sphere.isAnchored()) poses.m_85841_(4.0F, 4.0F, 4.0F);
    }
    /**
     * && binds tighter than ||, so this is true when the base check passes. It is also true when
     * the sphere is anchored, passes m_6000_ for the camera position, and its m_6921_ box grown by
     * 1.5 meets the frustum.
     */
    @Override public boolean m_5523_(PalSphereProjectile sphere, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Anchored spheres are drawn enlarged, so cull them against a widened box.
        return super.m_5523_(sphere, frustum, cameraX, cameraY, cameraZ)
                || sphere.isAnchored() && sphere.m_6000_(cameraX, cameraY, cameraZ)
                && frustum.m_113029_(sphere.m_6921_().m_82400_(1.5));
    }

    private static final class SphereModel extends GeoModel<PalSphereProjectile> {
        @Override public ResourceLocation getModelResource(PalSphereProjectile sphere) { return GEO; }
        @Override public ResourceLocation getAnimationResource(PalSphereProjectile sphere) { return ANIMATION; }
        @Override public ResourceLocation getTextureResource(PalSphereProjectile sphere) {
            // Uses the sphereId of the item only when m_41720_ yields a PalSphereItem. Otherwise
            // it falls back to "palforge:pal_sphere".
            String tier = sphere.m_7846_().m_41720_() instanceof PalSphereItem item ? item.sphereId() : "palforge:pal_sphere";
            // The choice goes by how the id ends. For example, "palforge:giga_sphere" gives "giga"
            // and the path textures/entity/capture/capture_giga_sphere.png. Any id not ending in
            // giga_sphere or mega_sphere, including the fallback, gives "pal".
            String suffix = tier.endsWith("giga_sphere") ? "giga" : tier.endsWith("mega_sphere") ? "mega" : "pal";
            return new ResourceLocation("palforge", "textures/entity/capture/capture_" + suffix + "_sphere.png");
        }
    }
}
