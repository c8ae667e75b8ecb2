// Stand-in for Minecraft's Frustum (sees everything: the stand-in never culls).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    /** isVisible */
    public boolean m_113029_(AABB box) { return true; }
}
