// Stand-in for Minecraft's ExperienceOrb (experience points lying in the world; they expire).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's orb, it only falls, slows and expires; it never merges, moves toward players
 * or gives experience.
 */
public class ExperienceOrb extends Entity {
    private int age;
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_20068_()) this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.03D, 0.0D));
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_ * 0.98D, motion.f_82480_ * 0.98D, motion.f_82481_ * 0.98D);
        if (++this.age >= 6000) this.m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", this.age);
        tag.m_128405_("Value", this.value);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128451_("Age");
        this.value = tag.m_128451_("Value");
    }
}
