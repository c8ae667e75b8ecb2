// Stand-in for Minecraft's AbstractTexture (filter flags; binding does nothing).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        // Only stored here; the game also applies GL filtering.
        this.blur = blur;
        this.mipmap = mipmap;
    }

    /** bind */
    public void m_117966_() {
    }

    @Override
    public void close() {
    }
}
