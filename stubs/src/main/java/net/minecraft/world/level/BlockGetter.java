// Stand-in for Minecraft's BlockGetter (block states, block entities, fluids, and a simple block raycast).
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    /** Walks the blocks the segment crosses (3D DDA) and returns the first hit on a block's shape. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_), endY = (int) Math.floor(to.f_82480_), endZ = (int) Math.floor(to.f_82481_);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.f_82479_) : (from.f_82479_ - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.f_82480_) : (from.f_82480_ - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.f_82481_) : (from.f_82481_ - z));
        int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 3;
        for (int i = 0; i < guard; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(this, context, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { x += stepX; tMaxX += tDeltaX; }
            else if (tMaxY <= tMaxZ) { y += stepY; tMaxY += tDeltaY; }
            else { z += stepZ; tMaxZ += tDeltaZ; }
        }
        Vec3 back = from.m_82546_(to);
        Direction facing = nearest(back.f_82479_, back.f_82480_, back.f_82481_);
        return BlockHitResult.miss(to, facing, BlockPos.m_274446_(to));
    }

    private static BlockHitResult clipBlock(BlockGetter getter, ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getter.m_8055_(pos);
        VoxelShape shape = context.getBlockShape(state, getter, pos);
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        if (shape != null && !shape.m_83281_()) {
            for (AABB box : shape.m_83299_()) {
                AABB moved = box.m_82338_(pos);
                if (moved.m_82390_(from)) return new BlockHitResult(from, nearest(from.f_82479_ - to.f_82479_, from.f_82480_ - to.f_82480_, from.f_82481_ - to.f_82481_), pos, true);
                Optional<Vec3> at = moved.m_82371_(from, to);
                if (at.isPresent() && at.get().m_82557_(from) < bestDistance) {
                    bestDistance = at.get().m_82557_(from);
                    best = new BlockHitResult(at.get(), face(moved, at.get()), pos, false);
                }
            }
        }
        // A fluid is tested only when no block shape in this cell was hit, and it is tested as a
        // full cube. The game instead keeps whichever is nearer: the block hit or the hit on the
        // fluid's own shape.
        if (best == null && context.isFluidHit(getter.m_6425_(pos))) {
            AABB full = new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
            Optional<Vec3> at = full.m_82371_(from, to);
            if (at.isPresent()) best = new BlockHitResult(at.get(), face(full, at.get()), pos, false);
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 at) {
        double eps = 1.0E-6;
        if (Math.abs(at.f_82480_ - box.f_82292_) < eps) return Direction.UP;
        if (Math.abs(at.f_82480_ - box.f_82289_) < eps) return Direction.DOWN;
        if (Math.abs(at.f_82479_ - box.f_82288_) < eps) return Direction.WEST;
        if (Math.abs(at.f_82479_ - box.f_82291_) < eps) return Direction.EAST;
        if (Math.abs(at.f_82481_ - box.f_82290_) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay >= ax && ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
