// Stand-in for Fabric's WorldRenderContext (what a world render event sees).
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public interface WorldRenderContext {
    LevelRenderer worldRenderer();

    PoseStack matrixStack();

    float tickDelta();

    Camera camera();

    GameRenderer gameRenderer();

    ClientLevel world();

    MultiBufferSource consumers();

    /** A plain context over given values. */
    record Simple(LevelRenderer worldRenderer, PoseStack matrixStack, float tickDelta, Camera camera, GameRenderer gameRenderer,
            ClientLevel world, MultiBufferSource consumers) implements WorldRenderContext {
    }
}
