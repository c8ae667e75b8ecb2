// Stand-in for Minecraft's Path (a list of nodes with a cursor; whether it reaches its target).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        // Kept but never handed out here, whereas Minecraft's Path exposes it through
        // getDistToTarget.
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).distanceManhattan(target);
        this.reached = reached;
    }

    /** advance */
    public void m_77374_() {
        // Advancing is the only way to move the cursor here, whereas Minecraft's Path can also set
        // it and can truncate or replace nodes.
        ++nextNodeIndex;
    }

    /** isDone */
    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    /** getNodeCount */
    public int m_77398_() {
        return nodes.size();
    }

    /** getNextNodeIndex */
    public int m_77399_() {
        return nextNodeIndex;
    }

    /** getEntityPosAtNode: the node's cell, centred for the entity's width. */
    public Vec3 m_77382_(Entity entity, int index) {
        Node node = nodes.get(index);
        double offset = (int) (entity.m_20205_() + 1.0F) * 0.5D;
        return new Vec3(node.x + offset, node.y, node.z + offset);
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index).asBlockPos();
    }

    /** getNextEntityPos */
    public Vec3 m_77380_(Entity entity) {
        return m_77382_(entity, nextNodeIndex);
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex).asBlockPos();
    }

    public boolean sameAs(Path other) {
        if (other == null || other.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) {
            if (!nodes.get(i).equals(other.nodes.get(i))) return false;
        }
        return true;
    }

    /** canReach */
    public boolean m_77403_() {
        return reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "Path(length=" + nodes.size() + ", next=" + nextNodeIndex + ", target=" + target + ", reached=" + reached + ")";
    }
}
