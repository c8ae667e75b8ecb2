// Stand-in for Minecraft's PathfinderMob (a Mob that walks to targets along paths).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public float getWalkTargetValue(BlockPos pos) { return this.getWalkTargetValue(pos, this.m_9236_()); }

    public float getWalkTargetValue(BlockPos pos, LevelReader level) { return 0.0F; }

    public boolean isPathFinding() { return !this.m_21573_().m_26571_(); }
}
