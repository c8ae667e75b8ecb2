// Stand-in for Minecraft's DefaultRandomPos (a random standable spot near a mob).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    /** A dry, free spot with ground under it, within horizontal blocks across and vertical blocks up or down. */
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.m_217043_();
        Level level = mob.m_9236_();
        BlockPos origin = mob.m_20183_();
        for (int i = 0; i < RandomPos.ATTEMPTS; i++) {
            BlockPos pos = origin.m_7918_(random.m_188503_(2 * horizontal + 1) - horizontal,
                    random.m_188503_(2 * vertical + 1) - vertical, random.m_188503_(2 * horizontal + 1) - horizontal);
            for (int up = 0; up < vertical && RandomPos.solid(level, pos); up++) pos = pos.m_7494_();
            pos = new BlockPos(pos.m_123341_(), RandomPos.groundBelow(level, pos, vertical * 2), pos.m_123343_());
            if (RandomPos.free(mob, pos) && RandomPos.solid(level, pos.m_7495_()) && !RandomPos.wet(level, pos)) {
                // This takes the first fitting spot; Minecraft tries all ten and keeps the best
                // walk-target value.
                return RandomPos.bottomCenter(pos);
            }
        }
        return null;
    }
}
