// Stand-in for Minecraft's LevelHeightAccessor (build height range).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int m_141937_();

    default int m_151558_() {
        return this.m_141937_() + this.getHeight();
    }

    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < this.m_141937_() || pos.m_123342_() >= this.m_151558_();
    }
}
