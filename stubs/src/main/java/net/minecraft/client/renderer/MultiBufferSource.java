// Stand-in for Minecraft's MultiBufferSource (hands out vertex sinks per render type; nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** A buffer source that keeps one counting sink per render type until the batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexConsumer.Counting> pending = new HashMap<>();
        public int batches;

        /** getBuffer: the render type's texture is bound (looked up) for the batch. */
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            if (type.texture != null) Minecraft.m_91087_().m_91097_().m_118506_(type.texture);
            return this.pending.computeIfAbsent(type, t -> new VertexConsumer.Counting());
        }

        /** The vertices written to the pending buffers (the launcher's render pass reports them). */
        public int pendingVertices() {
            return this.pending.values().stream().mapToInt(counting -> counting.vertices).sum();
        }

        /** endBatch: every pending buffer is "drawn". */
        public void m_109911_() {
            // Counts one batch per non-empty end and draws nothing; Minecraft uploads and draws
            // each buffer.
            if (!this.pending.isEmpty()) this.batches++;
            this.pending.clear();
        }
    }
}
