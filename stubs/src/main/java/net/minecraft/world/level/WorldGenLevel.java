// Stand-in for Minecraft's WorldGenLevel (what a feature may touch while placing).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();
}
