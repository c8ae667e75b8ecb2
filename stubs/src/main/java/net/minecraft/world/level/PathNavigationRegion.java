// Stand-in for Minecraft's PathNavigationRegion (a block view of a level between two corners, for path finding).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;

public class PathNavigationRegion implements CollisionGetter {
    protected final Level level;
    private final BlockPos from;
    private final BlockPos to;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Ignores from and to; Minecraft reads air outside its copied chunks.
        return this.level.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.level.m_7702_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.level.m_6425_(pos);
    }

    @Override
    public WorldBorder m_6857_() {
        return this.level.m_6857_();
    }

    @Override
    public int getHeight() {
        return this.level.getHeight();
    }

    @Override
    public int m_141937_() {
        return this.level.m_141937_();
    }
}
