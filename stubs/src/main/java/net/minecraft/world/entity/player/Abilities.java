// Stand-in for Minecraft's Abilities (a player's flying/building flags).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    /** flying */
    public boolean f_35935_;
    public boolean mayfly;
    /** instabuild: creative building, items are not used up. */
    public boolean f_35937_;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public void addSaveData(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.m_128379_("invulnerable", this.invulnerable);
        abilities.m_128379_("flying", this.f_35935_);
        abilities.m_128379_("mayfly", this.mayfly);
        abilities.m_128379_("instabuild", this.f_35937_);
        abilities.m_128379_("mayBuild", this.mayBuild);
        abilities.m_128350_("flySpeed", this.flyingSpeed);
        abilities.m_128350_("walkSpeed", this.walkingSpeed);
        tag.m_128365_("abilities", abilities);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.m_128425_("abilities", 10)) return;
        CompoundTag abilities = tag.m_128469_("abilities");
        this.invulnerable = abilities.m_128471_("invulnerable");
        this.f_35935_ = abilities.m_128471_("flying");
        this.mayfly = abilities.m_128471_("mayfly");
        this.f_35937_ = abilities.m_128471_("instabuild");
        if (abilities.m_128425_("flySpeed", 99)) this.flyingSpeed = abilities.m_128457_("flySpeed");
        if (abilities.m_128425_("walkSpeed", 99)) this.walkingSpeed = abilities.m_128457_("walkSpeed");
        if (abilities.m_128425_("mayBuild", 1)) this.mayBuild = abilities.m_128471_("mayBuild");
    }
}
