// Stand-in for Minecraft's DynamicTexture (a texture over an in-memory NativeImage).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        // This stub only keeps the image; the game also allocates and uploads the GPU texture
        // here.
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    /** getPixels */
    public NativeImage m_117991_() { return this.pixels; }

    /** upload */
    public void m_117985_() {
        if (this.pixels != null) this.pixels.m_85003_(0, 0, 0, 0, 0, this.pixels.m_84982_(), this.pixels.m_85084_(), false, false);
    }

    @Override
    public void close() {
        if (this.pixels != null) this.pixels.close();
        this.pixels = null;
    }
}
