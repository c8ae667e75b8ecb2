// Stand-in for Mojang's GlStateManager (remembers enabled capabilities and blend factors; no OpenGL).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class GlStateManager {
    public static final int BLEND = 0x0BE2;
    public static final int CULL_FACE = 0x0B44;
    public static final int DEPTH_TEST = 0x0B71;

    public enum SourceFactor { ONE, SRC_ALPHA }

    public enum DestFactor { ZERO, ONE, ONE_MINUS_SRC_ALPHA }

    private static final Set<Integer> ENABLED = new HashSet<>(Set.of(CULL_FACE, DEPTH_TEST));
    public static SourceFactor blendSource = SourceFactor.ONE;
    public static DestFactor blendDest = DestFactor.ZERO;
    public static boolean depthMask = true;

    public static void enable(int capability) { ENABLED.add(capability); }

    public static void disable(int capability) { ENABLED.remove(capability); }

    public static boolean isEnabled(int capability) { return ENABLED.contains(capability); }
}
