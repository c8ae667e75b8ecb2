// Stand-in for Minecraft's ServerLevel (plain, no chunk generation: a flat ground, entities, saved data).
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.launch.ClientLink;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Unlike the game's ServerLevel, this one has flat ground and no chunk generation, and it keeps
 * its chunks in memory only.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private BlockPos sharedSpawn = new BlockPos(0, GROUND_TOP + 1, 0);
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        File root = server.m_129843_(LevelResource.f_78182_).toFile();
        File dimensionRoot = dimension.equals(Level.f_46428_) ? root
                : new File(root, "dimensions/" + dimension.m_135782_().m_135827_() + "/" + dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(new File(dimensionRoot, "data"));
        this.chunkSource = new ServerChunkCache(this);
        this.seed = server.getWorldSeed();
    }

    @Override
    public MinecraftServer m_7654_() {
        return this.server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public long m_7328_() {
        return this.seed;
    }

    public DimensionDataStorage m_8895_() {
        return this.dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return this.chunkSource;
    }

    public BlockPos m_220360_() {
        return this.sharedSpawn;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        // Builds a new filtered list on each call, where the game returns its live player list.
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : this.entitiesByUuid.values()) {
            if (entity instanceof ServerPlayer player && !player.m_213877_()) out.add(player);
        }
        return out;
    }

    /** The entity with this UUID in this level, or null. */
    public Entity m_8791_(UUID uuid) {
        Entity entity = this.entitiesByUuid.get(uuid);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public boolean m_143319_(long chunkPos) {
        return true;
    }

    public boolean m_143340_(BlockPos pos) {
        return true;
    }

    /** Adds a player entity to this level (login, respawn, teleport). */
    public void addNewPlayer(ServerPlayer player) {
        this.m_7967_(player);
    }

    /** sendParticles: to every player of this level within 32 blocks (the local client handles them); the number reached. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        this.particleCount += Math.max(count, 1);
        int sent = 0;
        for (ServerPlayer player : this.m_6907_()) {
            if (player.m_20275_(x, y, z) >= 32.0D * 32.0D) continue;
            sent++;
            // The game sends a particle packet to each player in range. Here nothing is added to
            // any player's connection; only the local client, when attached, gets the particles,
            // handed over directly.
            if (ClientLink.attached() && player == ClientLink.localPlayer())
                ClientLink.runOnClient(() -> Minecraft.m_91087_().m_91403_().handleParticleEvent(particle, x, y, z, count, dx, dy, dz, speed));
        }
        return sent;
    }

    /** One tick as Level's, then natural spawning around the players. */
    @Override
    public void tick() {
        super.tick();
        NaturalSpawner.tick(this);
    }

    /** Saves this level's saved data (the chunks live in memory only). */
    public void save(boolean flush) {
        // The flush argument is ignored and no chunks are written, unlike the game's save.
        this.dataStorage.m_78151_();
    }
}
