// Stand-in for Minecraft's CollisionGetter (block shapes and entities against a box).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder m_6857_();

    /** The block collision shapes (moved to their positions) that touch the box. */
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int minX = Mth.m_14107_(box.f_82288_ - 1.0E-7), maxX = Mth.m_14107_(box.f_82291_ + 1.0E-7);
        int minY = Mth.m_14107_(box.f_82289_ - 1.0E-7), maxY = Mth.m_14107_(box.f_82292_ + 1.0E-7);
        int minZ = Mth.m_14107_(box.f_82290_ - 1.0E-7), maxZ = Mth.m_14107_(box.f_82293_ + 1.0E-7);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = this.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    VoxelShape shape = state.m_60812_(this, pos);
                    if (shape == null || shape.m_83281_()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.m_83299_()) {
                        if (part.m_82381_(box)) {
                            out.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }

    default boolean m_45756_(Entity entity, AABB box) {
        // Only block shapes count, whereas the game's check also counts entity collisions and, for
        // an entity, the world border.
        if (this.m_186434_(entity, box).iterator().hasNext()) return false;
        return true;
    }
}
