// Stand-in for Minecraft's LevelRenderer (packed light of a position; no world is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** getLightColor(level, pos): full sky light over the flat world, block light from the level. */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        // Full sky light and no block light for any position; Minecraft reads both from the level.
        return LightTexture.pack(0, 15);
    }

    /** renderLineBox: the twelve edges of the box as line vertices */
    public static void m_109646_(PoseStack poseStack, VertexConsumer buffer, AABB box, float r, float g, float b, float a) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        float[] xs = {(float) box.f_82288_, (float) box.f_82291_};
        float[] ys = {(float) box.f_82289_, (float) box.f_82292_};
        float[] zs = {(float) box.f_82290_, (float) box.f_82293_};
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
            line(buffer, pose, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], r, g, b, a);
            line(buffer, pose, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], r, g, b, a);
            line(buffer, pose, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], r, g, b, a);
        }
    }

    private static void line(VertexConsumer buffer, Matrix4f pose, float x0, float y0, float z0, float x1, float y1, float z1,
            float r, float g, float b, float a) {
        buffer.m_252986_(pose, x0, y0, z0).m_85950_(r, g, b, a).normal(x1 - x0, y1 - y0, z1 - z0).m_5752_();
        buffer.m_252986_(pose, x1, y1, z1).m_85950_(r, g, b, a).normal(x1 - x0, y1 - y0, z1 - z0).m_5752_();
    }
}
