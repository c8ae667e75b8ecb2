// Stand-in for Mojang's RenderSystem (keeps the render state the mod reads back; draws nothing).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static final PoseStack MODEL_VIEW = new PoseStack();
    private static ShaderInstance shader;

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    /** setShaderTexture: the texture is looked up (loaded) through the client's texture manager, as the game binds it. */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
        Minecraft.m_91087_().m_91097_().m_118506_(texture);
        // Stores the location itself, where Mojang's RenderSystem stores the loaded texture's GL
        // id.
        SHADER_TEXTURES[unit] = texture;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static void enableBlend() { GlStateManager.enable(GlStateManager.BLEND); }

    public static void disableBlend() { GlStateManager.disable(GlStateManager.BLEND); }

    public static void enableCull() { GlStateManager.enable(GlStateManager.CULL_FACE); }

    public static void disableCull() { GlStateManager.disable(GlStateManager.CULL_FACE); }

    public static void enableDepthTest() { GlStateManager.enable(GlStateManager.DEPTH_TEST); }

    public static void defaultBlendFunc() {
        blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        GlStateManager.blendSource = source;
        GlStateManager.blendDest = dest;
    }

    public static void depthMask(boolean write) { GlStateManager.depthMask = write; }

    public static PoseStack getModelViewStack() { return MODEL_VIEW; }

    /**
     * Empty here; Mojang's version copies the model-view stack's top pose into the matrix the
     * shaders use.
     */
    public static void applyModelViewMatrix() {
    }
}
