// Stand-in for Minecraft's LightTexture (the light map switch and packed light values).
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    /**
     * Only a flag; Minecraft binds or unbinds the light map texture.
     */
    public boolean on;

    /** turnOnLightLayer */
    public void m_109896_() { this.on = true; }

    /** turnOffLightLayer */
    public void m_109891_() { this.on = false; }

    /** Packs block and sky light. */
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    @Override
    public void close() {
    }
}
