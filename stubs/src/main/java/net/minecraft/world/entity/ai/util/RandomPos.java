// Stand-in for Minecraft's RandomPos (shared helpers for picking random nearby positions).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class RandomPos {
    static final int ATTEMPTS = 10;

    private RandomPos() {}

    public static boolean solid(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && !state.m_60742_(level, pos, CollisionContext.m_82749_()).m_83281_();
    }

    public static boolean wet(Level level, BlockPos pos) {
        return !level.m_8055_(pos).m_60819_().m_76178_();
    }

    /** The cells of the mob's height from pos up hold no block. */
    public static boolean free(PathfinderMob mob, BlockPos pos) {
        Level level = mob.m_9236_();
        int height = (int) Math.ceil(mob.m_20206_());
        for (int h = 0; h < Math.max(1, height); h++) {
            if (solid(level, pos.m_6630_(h))) return false;
        }
        return pos.m_123342_() >= level.m_141937_() && pos.m_123342_() < level.m_141937_() + level.getHeight();
    }

    /** The y of the first cell above a solid block at or below pos (scanning at most range cells down). */
    public static int groundBelow(Level level, BlockPos pos, int range) {
        BlockPos at = pos;
        for (int i = 0; i < range && at.m_123342_() > level.m_141937_() && !solid(level, at.m_7495_()); i++) at = at.m_7495_();
        return at.m_123342_();
    }

    /** An offset of up to horizontal blocks in a direction within +-spread radians of (dirX, dirZ). */
    public static BlockPos offsetToward(RandomSource random, BlockPos from, int horizontal, int dy, double dirX, double dirZ, double spread) {
        double angle = Math.atan2(dirZ, dirX) + (random.m_188500_() * 2.0D - 1.0D) * spread;
        double distance = Math.sqrt(random.m_188500_()) * horizontal;
        return from.m_7918_((int) Math.round(Math.cos(angle) * distance), dy, (int) Math.round(Math.sin(angle) * distance));
    }

    public static Vec3 bottomCenter(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }
}
