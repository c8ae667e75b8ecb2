// Stand-in for Minecraft's ServerChunkCache (every chunk is present at once; tickets are only counted).
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    public final List<Object> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public boolean m_5563_(int chunkX, int chunkZ) {
        return true;
    }

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return this.level.m_6325_(chunkX, chunkZ);
    }

    /**
     * Completes at once with the chunk itself. It ignores the status and load arguments and never
     * yields a loading failure, unlike the game, where the future may be pending or fail.
     */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(Either.left(this.level.m_6325_(chunkX, chunkZ)));
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        this.tickets.add(List.of(type, pos, distance, value));
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        this.tickets.remove(List.of(type, pos, distance, value));
    }

    public void m_8419_(boolean flush) {
        this.level.save(flush);
    }
}
