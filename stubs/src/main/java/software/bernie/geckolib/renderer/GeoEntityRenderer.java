// Stand-in for GeckoLib's GeoEntityRenderer (runs GeckoLib's render steps and layers for an entity; nothing is drawn).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Unlike GeckoLib's renderer, this stub draws no bones and never calls a layer's renderForBone;
 * actuallyRender only turns to the entity's yaw and runs the model's custom animations with limb
 * swing and swing amount fixed at zero and moving set to false, and applyRotations ignores the
 * dying, sleeping and other poses GeckoLib handles.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return this.model; }

    @Override
    public long getInstanceId(T animatable) { return animatable.m_19879_(); }

    @Override
    public ResourceLocation getTextureLocation(T animatable) { return this.model.getTextureResource(animatable); }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    /** render: pre-render, the model's custom animations, rotations, layers, final step, then the name tag */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        BakedGeoModel baked = this.model.getBakedModel(this.model.getModelResource(entity));
        RenderType renderType = this.getRenderType(entity, this.getTextureLocation(entity), bufferSource, partialTick);
        VertexConsumer buffer = renderType == null ? null : bufferSource.m_6299_(renderType);
        int overlay = OverlayTexture.f_118083_;
        poseStack.m_85836_();
        this.preRender(poseStack, entity, baked, bufferSource, buffer, false, partialTick, packedLight, overlay, 1, 1, 1, 1);
        this.actuallyRender(poseStack, entity, baked, renderType, bufferSource, buffer, false, partialTick, packedLight, overlay, 1, 1, 1, 1);
        for (GeoRenderLayer<T> layer : this.renderLayers)
            layer.preRender(poseStack, entity, baked, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
        for (GeoRenderLayer<T> layer : this.renderLayers)
            layer.render(poseStack, entity, baked, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
        this.renderFinal(poseStack, entity, baked, bufferSource, buffer, partialTick, packedLight, overlay, 1, 1, 1, 1);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        if (!isReRender) {
            this.applyRotations(animatable, poseStack, animatable.f_19797_ + partialTick, animatable.m_146908_(), partialTick);
            this.model.setCustomAnimations(animatable, this.getInstanceId(animatable),
                    new AnimationState<>(animatable, 0.0F, 0.0F, partialTick, false));
        }
        poseStack.m_85849_();
    }

    /** applyRotations: turns the model to the entity's yaw */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - rotationYaw)));
    }
}
