// Stand-in for Minecraft's FlyNodeEvaluator (air cells in every direction; blocks stop it).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class FlyNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public Node getStart() {
        BlockPos pos = mob.m_20183_();
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        for (int i = 0; i < 2 && !columnFree(x, y, z); i++) y++;
        return getNode(x, y, z);
    }

    @Override
    public List<Node> getNeighbors(Node node) {
        List<Node> out = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    int x = node.x + dx, y = node.y + dy, z = node.z + dz;
                    // Only one column as tall as the mob is tested, whatever its width, whereas
                    // Minecraft's evaluators test every cell under the mob's width and depth.
                    if (!columnFree(x, y, z)) continue;
                    // A diagonal move must not cut through a blocked corner.
                    if (dx != 0 && dz != 0 && (!columnFree(node.x + dx, node.y, node.z) || !columnFree(node.x, node.y, node.z + dz))) continue;
                    if (dy != 0 && (dx != 0 || dz != 0) && !columnFree(node.x, node.y + dy, node.z)) continue;
                    out.add(getNode(x, y, z));
                }
            }
        }
        return out;
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter world, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = world.m_8055_(pos);
        // Lava also yields WATER here, since only emptiness is checked, while Minecraft's
        // evaluators mark lava cells as LAVA.
        if (!state.m_60819_().m_76178_()) return BlockPathTypes.WATER;
        if (!state.m_60795_() && !state.m_60742_(world, pos, CollisionContext.m_82749_()).m_83281_()) {
            return BlockPathTypes.BLOCKED;
        }
        return BlockPathTypes.OPEN;
    }
}
