// Stand-in for Mojang's BufferUploader (drawing a finished buffer does nothing but count it and its vertices).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static int draws;
    public static int vertices;

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        draws++;
        vertices += buffer.vertices;
    }
}
