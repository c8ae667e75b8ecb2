// Stand-in for Minecraft's EntityRenderer (culling, name tag decision and the render entry; nothing is drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    /** shouldRender: within 128 blocks of the camera and in the frustum */
    public boolean m_5523_(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // 64 * 64 * 4 is 128 squared; Minecraft scales the range by entity size and view distance.
        double range = 64.0D * 64.0D * 4.0D;
        if (entity.m_20275_(cameraX, cameraY, cameraZ) > range) return false;
        return frustum.m_113029_(entity.m_20191_().m_82400_(0.5D));
    }

    /** render: the name tag when it should show */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (this.m_6512_(entity)) this.m_7649_(entity, entity.m_5446_(), poseStack, buffers, packedLight);
    }

    /** shouldShowName: a named entity shows its name */
    protected boolean m_6512_(T entity) { return entity.m_8077_(); }

    /** renderNameTag: the tag text is recorded like other drawn text */
    protected void m_7649_(T entity, Component name, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        this.font.m_272077_(name, 0.0F, 0.0F, 0x20FFFFFF, false, poseStack.m_85850_().m_252922_(), buffers,
                net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
