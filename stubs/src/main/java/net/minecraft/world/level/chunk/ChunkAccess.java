// Stand-in for Minecraft's ChunkAccess (a view of one 16x16 column of a level).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final Level level;
    protected final ChunkPos chunkPos;

    protected ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public BlockState m_8055_(BlockPos pos) {
        return this.level.m_8055_(pos);
    }

    /** Y of the highest block of a column given in chunk-local coordinates (0..15). */
    public int m_5885_(Heightmap.Types type, int localX, int localZ) {
        return this.level.m_6924_(type, this.chunkPos.getMinBlockX() + (localX & 15), this.chunkPos.getMinBlockZ() + (localZ & 15)) - 1;
    }
}
