// Stand-in for Mojang's Tesselator (one shared BufferBuilder; end() draws nothing).
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(256);

    public static Tesselator m_85913_() { return INSTANCE; }

    public BufferBuilder m_85915_() { return this.builder; }

    public void m_85914_() { BufferUploader.m_231202_(this.builder.m_231175_()); }
}
