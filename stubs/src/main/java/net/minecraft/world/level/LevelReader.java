// Stand-in for Minecraft's LevelReader (read access: blocks, chunks always loaded, biome, heightmaps, light).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter, CollisionGetter, EntityGetter {
    Holder<Biome> m_204166_(BlockPos pos);

    int m_6924_(Heightmap.Types type, int x, int z);

    ChunkAccess m_6325_(int chunkX, int chunkZ);

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), this.m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /**
     * Every chunk counts as loaded in this stub, unlike the game, which answers by whether it is
     * loaded.
     */
    default boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    default boolean m_46805_(BlockPos pos) {
        return true;
    }

    default boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= this.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    default int m_46803_(BlockPos pos) {
        return this.m_45527_(pos) ? 15 : 0;
    }

    default int m_45524_(BlockPos pos, int skyDarken) {
        return this.m_45527_(pos) ? Math.max(0, 15 - skyDarken) : 0;
    }
}
