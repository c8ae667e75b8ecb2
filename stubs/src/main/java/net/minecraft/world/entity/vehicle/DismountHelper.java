// Stand-in for Minecraft's DismountHelper (where a rider may step off a vehicle).
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {}

    /** offsetsForDirection: the 8 neighbouring columns, the sides of the facing first, then behind, then ahead. */
    public static int[][] m_38467_(Direction facing) {
        Direction right = facing.getClockWise();
        Direction left = right.m_122424_();
        Direction back = facing.m_122424_();
        return new int[][] {
                {right.m_122429_(), right.m_122431_()},
                {left.m_122429_(), left.m_122431_()},
                {back.m_122429_() + right.m_122429_(), back.m_122431_() + right.m_122431_()},
                {back.m_122429_() + left.m_122429_(), back.m_122431_() + left.m_122431_()},
                {facing.m_122429_() + right.m_122429_(), facing.m_122431_() + right.m_122431_()},
                {facing.m_122429_() + left.m_122429_(), facing.m_122431_() + left.m_122431_()},
                {back.m_122429_(), back.m_122431_()},
                {facing.m_122429_(), facing.m_122431_()}
        };
    }

    /** findSafeDismountLocation: the block centre at pos when the type fits there on solid ground, else null. */
    public static Vec3 m_38441_(EntityType<?> type, CollisionGetter level, BlockPos pos, boolean checkGround) {
        // Unlike Minecraft, the flag only rejects air below; Minecraft uses it to skip dangerous
        // blocks, and raises the position to the floor's height.
        if (checkGround && level.m_8055_(pos.m_7495_()).m_60795_()) return null;
        Vec3 at = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        EntityDimensions size = type.m_20680_();
        AABB box = size.m_20393_(at.f_82479_, at.f_82480_, at.f_82481_);
        return level.m_45756_(null, box) ? at : null;
    }
}
