// Stand-in for Minecraft's TamableAnimal (an animal a player can tame; stand-in: directly a PathfinderMob).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Save writes only the owner here, while Minecraft also saves a Sitting flag.
 */
public abstract class TamableAnimal extends PathfinderMob {
    private boolean tame;
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** isTame */
    public boolean m_21824_() { return this.tame; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.tame = this.ownerUUID != null;
    }
}
