// Stand-in for Minecraft's HoverRandomPos (a random air spot ahead of a flier, a few blocks above ground).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class HoverRandomPos {
    private HoverRandomPos() {}

    /** getPos: within radius blocks toward (x, z) +- amplifier radians, between minAbove and maxAbove over the ground. */
    public static Vec3 m_148465_(PathfinderMob mob, int radius, int yRange, double x, double z, float amplifier,
                                 int maxAbove, int minAbove) {
        RandomSource random = mob.m_217043_();
        Level level = mob.m_9236_();
        for (int i = 0; i < RandomPos.ATTEMPTS; i++) {
            int dy = random.m_188503_(2 * yRange + 1) - yRange;
            BlockPos pos = RandomPos.offsetToward(random, mob.m_20183_(), radius, dy, x, z, amplifier);
            if (RandomPos.solid(level, pos)) continue;
            int ground = RandomPos.groundBelow(level, pos, 64);
            int above = pos.m_123342_() - ground;
            if (above > maxAbove || above < minAbove) {
                int low = Math.min(minAbove, maxAbove), high = Math.max(minAbove, maxAbove);
                pos = new BlockPos(pos.m_123341_(), ground + low + random.m_188503_(high - low + 1), pos.m_123343_());
            }
            // The first fit wins here; Minecraft keeps the spot with the best walk-target value
            // out of ten tries.
            if (RandomPos.free(mob, pos) && !RandomPos.wet(level, pos)) return RandomPos.bottomCenter(pos);
        }
        return null;
    }
}
