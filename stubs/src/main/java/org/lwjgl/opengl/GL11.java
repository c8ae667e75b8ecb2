// Stand-in for LWJGL's GL11 (the constants and the capability query the mod uses).
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;

public class GL11 {
    public static final int GL_BLEND = 0x0BE2;
    public static final int GL_CULL_FACE = 0x0B44;

    /**
     * Reads GlStateManager, not OpenGL as LWJGL does.
     */
    public static boolean glIsEnabled(int capability) { return GlStateManager.isEnabled(capability); }
}
