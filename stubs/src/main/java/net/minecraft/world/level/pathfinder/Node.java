// Stand-in for Minecraft's path Node (a block cell of a path, with its search costs).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int x;
    public final int y;
    public final int z;
    public BlockPathTypes type = BlockPathTypes.BLOCKED;
    public float costMalus;
    public float g;
    public float h;
    public float f;
    public Node cameFrom;
    public boolean closed;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float distanceTo(Node other) {
        float dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float distanceTo(BlockPos pos) {
        float dx = pos.m_123341_() - x, dy = pos.m_123342_() - y, dz = pos.m_123343_() - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public int distanceManhattan(BlockPos pos) {
        return Math.abs(pos.m_123341_() - x) + Math.abs(pos.m_123342_() - y) + Math.abs(pos.m_123343_() - z);
    }

    public BlockPos asBlockPos() {
        return new BlockPos(x, y, z);
    }

    public static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node node && node.x == x && node.y == y && node.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(key(x, y, z));
    }

    @Override
    public String toString() {
        return "Node{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
