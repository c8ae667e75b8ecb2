// Stand-in for Minecraft's AirAndWaterRandomPos (a random free spot, air or water, toward a direction).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class AirAndWaterRandomPos {
    private AirAndWaterRandomPos() {}

    /** getPos: within maxDistance toward (x, z) +- amplifier radians, y offset by y plus up to yRange either way. */
    public static Vec3 m_148357_(PathfinderMob mob, int maxDistance, int yRange, int y, double x, double z,
                                 double amplifier) {
        RandomSource random = mob.m_217043_();
        for (int i = 0; i < RandomPos.ATTEMPTS; i++) {
            int dy = y + random.m_188503_(2 * yRange + 1) - yRange;
            BlockPos pos = RandomPos.offsetToward(random, mob.m_20183_(), maxDistance, dy, x, z, amplifier);
            // The first fit wins here; Minecraft keeps the best-valued of ten tries.
            if (RandomPos.free(mob, pos)) return RandomPos.bottomCenter(pos);
        }
        return null;
    }
}
