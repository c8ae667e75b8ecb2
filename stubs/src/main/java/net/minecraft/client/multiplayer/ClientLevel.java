// Stand-in for Minecraft's ClientLevel (the client's view of a level: in the one-process stand-in it reads the server level it mirrors).
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ClientLevel extends Level {
    private final Level source;

    public ClientLevel(Level source) {
        super(source.m_46472_(), true);
        this.source = source;
    }

    /** The level this client view mirrors. */
    public Level source() { return this.source; }

    @Override
    public BlockState m_8055_(BlockPos pos) { return this.source.m_8055_(pos); }

    @Override
    public FluidState m_6425_(BlockPos pos) { return this.source.m_6425_(pos); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return this.source.m_7702_(pos); }

    @Override
    public Entity m_6815_(int id) { return this.source.m_6815_(id); }

    @Override
    public Iterable<Entity> getAllEntities() { return this.source.getAllEntities(); }

    public Iterable<Entity> entitiesForRendering() { return this.source.getAllEntities(); }

    @Override
    public java.util.Collection<BlockEntity> blockEntities() { return this.source.blockEntities(); }

    @Override
    public List<? extends Player> m_6907_() { return this.source.m_6907_(); }

    @Override
    public long m_46467_() { return this.source.m_46467_(); }

    @Override
    public long m_46468_() { return this.source.m_46468_(); }

    /** addParticle: to the particle engine, which creates it through the registered provider. */
    public void m_7106_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        // Minecraft's goes through LevelRenderer, which drops distant or setting-limited
        // particles; here every one is created.
        Minecraft.m_91087_().particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }

    /** The server ticks the mirrored level; the view has nothing of its own to tick. */
    @Override
    public void tick() {
    }
}
