// Stand-in for Mojang's BufferBuilder (collects vertices of one batch; nothing is uploaded).
package com.mojang.blaze3d.vertex;

public class BufferBuilder extends VertexConsumer.Counting {
    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        final int vertices;

        RenderedBuffer(VertexFormat.Mode mode, int vertices) {
            this.mode = mode;
            this.vertices = vertices;
        }
    }

    private VertexFormat.Mode mode;
    private VertexFormat format;

    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    /**
     * No begin check or reset here, unlike Mojang's end(); the count stays until the next begin.
     */
    public RenderedBuffer m_231175_() {
        return new RenderedBuffer(this.mode, this.vertices);
    }
}
