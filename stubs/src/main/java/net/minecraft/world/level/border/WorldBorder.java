// Stand-in for Minecraft's WorldBorder (a square centred on 0,0; vanilla default size).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    /**
     * Centre and size never change here, since nothing sets them, while Minecraft's WorldBorder
     * can be moved, resized and made to shrink over time.
     */
    private double size = 5.9999968E7;

    public double getMinX() {
        return this.centerX - this.size / 2.0;
    }

    public double getMaxX() {
        return this.centerX + this.size / 2.0;
    }

    public double getMinZ() {
        return this.centerZ - this.size / 2.0;
    }

    public double getMaxZ() {
        return this.centerZ + this.size / 2.0;
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > this.getMinX() && pos.m_123341_() < this.getMaxX()
                && pos.m_123343_() + 1 > this.getMinZ() && pos.m_123343_() < this.getMaxZ();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > this.getMinX() && box.f_82288_ < this.getMaxX()
                && box.f_82293_ > this.getMinZ() && box.f_82290_ < this.getMaxZ();
    }
}
