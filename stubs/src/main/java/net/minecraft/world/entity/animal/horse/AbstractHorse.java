// Stand-in for Minecraft's AbstractHorse (a rideable animal that can be tamed; stand-in: directly a PathfinderMob).
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends PathfinderMob implements PlayerRideableJumping {
    private boolean tamed;
    private UUID ownerUUID;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** isTamed */
    public boolean m_30614_() { return this.tamed; }

    @Override
    public void m_7888_(int power) { }

    /**
     * Being tamed is enough to jump here; Minecraft requires a saddle.
     */
    @Override
    public boolean m_7132_() { return this.tamed; }

    @Override
    public void m_7199_(int power) { }

    @Override
    public void m_8012_() { }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", this.tamed);
        if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.tamed = tag.m_128471_("Tame");
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
