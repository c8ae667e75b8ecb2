// Stand-in for Minecraft's OutlineBufferSource (outline buffers with a team colour; nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource bufferSource;
    private int r = 255;
    private int g = 255;
    private int b = 255;
    private int a = 255;

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    /**
     * This stub returns the underlying buffer unchanged, so the colour set below is never applied,
     * while the game tints outline vertices with it.
     */
    @Override
    public VertexConsumer m_6299_(RenderType type) { return this.bufferSource.m_6299_(type); }

    public void m_109929_(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
