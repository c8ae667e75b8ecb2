// Stand-in for Minecraft's WalkNodeEvaluator (ground cells: stand on a solid floor, step up one
// block, drop up to three, swim when allowed to float).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    @Override
    public Node getStart() {
        // As the game does: a grounded mob starts at the block its feet are in (floor of y + 0.5),
        // whatever type the evaluator gives that cell; an airborne one at the first floor below.
        BlockPos pos = mob.m_20183_();
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (mob.m_20096_()) return getNode(x, (int) Math.floor(mob.m_20186_() + 0.5D), z);
        for (int i = 0; i < 3 && !standable(x, y, z) && cellFree(x, y - 1, z); i++) y--;
        return getNode(x, y, z);
    }

    @Override
    public List<Node> getNeighbors(Node node) {
        List<Node> out = new ArrayList<>();
        Node[] straight = new Node[4];
        for (int i = 0; i < DIRECTIONS.length; i++) {
            int dx = DIRECTIONS[i][0], dz = DIRECTIONS[i][1];
            if (i >= 4) {
                // A diagonal step needs both sides free at the same height.
                Node a = straight[dx > 0 ? 0 : 1], b = straight[dz > 0 ? 2 : 3];
                if (a == null || b == null || a.y != node.y || b.y != node.y) continue;
            }
            Node next = accepted(node, node.x + dx, node.y, node.z + dz);
            if (i < 4) straight[i] = next;
            if (next != null) out.add(next);
        }
        return out;
    }

    private Node accepted(Node from, int x, int y, int z) {
        if (standable(x, y, z)) return getNode(x, y, z);
        if (standable(x, y + 1, z) && cellFree(from.x, from.y + entityHeight, from.z)) return getNode(x, y + 1, z);
        if (!columnFree(x, y, z)) return null;
        // The fall is capped at three blocks for every mob. The game asks the mob for its own
        // maximum fall distance.
        for (int drop = 1; drop <= 3; drop++) {
            if (standable(x, y - drop, z)) return getNode(x, y - drop, z);
            if (!cellFree(x, y - drop, z)) break;
        }
        return null;
    }

    /** A mob can stand here: its whole height is free and the cell has a floor (or water it may float in). */
    protected boolean standable(int x, int y, int z) {
        if (!columnFree(x, y, z)) return false;
        BlockPathTypes type = getNode(x, y, z).type;
        return type == BlockPathTypes.WALKABLE || type == BlockPathTypes.WALKABLE_DOOR || type == BlockPathTypes.DOOR_OPEN
                || type == BlockPathTypes.WATER && canFloat;
    }

    protected boolean columnFree(int x, int y, int z) {
        for (int h = 0; h < entityHeight; h++) {
            if (!cellFree(x, y + h, z)) return false;
        }
        return true;
    }

    protected boolean cellFree(int x, int y, int z) {
        Node node = getNode(x, y, z);
        if (node.type == BlockPathTypes.DOOR_OPEN && !canPassDoors) return false;
        return node.type != BlockPathTypes.BLOCKED && node.costMalus >= 0.0F;
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter world, int x, int y, int z) {
        // Cells sort only into doors, water, blocked, walkable or open here. The game also reports
        // lava, fire, fences and other types.
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = world.m_8055_(pos);
        if (state.m_61138_(BlockStateProperties.OPEN)) {
            if (state.m_61143_(BlockStateProperties.OPEN)) return BlockPathTypes.DOOR_OPEN;
            return canOpenDoors ? BlockPathTypes.WALKABLE_DOOR : BlockPathTypes.DOOR_WOOD_CLOSED;
        }
        if (!state.m_60819_().m_76178_()) return BlockPathTypes.WATER;
        if (solid(world, pos, state)) return BlockPathTypes.BLOCKED;
        BlockPos below = pos.m_7495_();
        BlockState floor = world.m_8055_(below);
        return solid(world, below, floor) ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
    }

    protected static boolean solid(BlockGetter world, BlockPos pos, BlockState state) {
        return !state.m_60795_() && !state.m_60742_(world, pos, CollisionContext.m_82749_()).m_83281_();
    }
}
