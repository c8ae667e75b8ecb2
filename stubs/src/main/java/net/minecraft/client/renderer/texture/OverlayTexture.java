// Stand-in for Minecraft's OverlayTexture (the hurt/white overlay; packed coordinates only).
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
    /** NO_OVERLAY */
    public static final int f_118083_ = 10 << 16;
    /**
     * A flag only; the game sets up the overlay texture.
     */
    public boolean active;

    /** setupOverlayColor */
    public void m_118087_() { this.active = true; }

    /** teardownOverlayColor */
    public void m_118098_() { this.active = false; }

    @Override
    public void close() {
    }
}
