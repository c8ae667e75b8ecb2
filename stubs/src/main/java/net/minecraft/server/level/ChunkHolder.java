// Stand-in for Minecraft's ChunkHolder (only the load-failure marker the code names).
package net.minecraft.server.level;

public class ChunkHolder {
    public interface ChunkLoadingFailure {
        ChunkLoadingFailure UNLOADED = new ChunkLoadingFailure() {
            @Override
            public String toString() {
                return "UNLOADED";
            }
        };
    }
}
