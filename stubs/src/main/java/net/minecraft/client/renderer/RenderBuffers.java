// Stand-in for Minecraft's RenderBuffers (the shared buffer sources).
package net.minecraft.client.renderer;

/**
 * This stub holds only two buffer sources, fewer than the game.
 */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource(this.bufferSource);

    public MultiBufferSource.BufferSource m_110104_() { return this.bufferSource; }

    public OutlineBufferSource m_110109_() { return this.outlineBufferSource; }
}
