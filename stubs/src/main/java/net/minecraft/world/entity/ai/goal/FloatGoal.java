// Stand-in for Minecraft's FloatGoal (a mob in water swims up).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.JUMP));
        mob.m_21573_().setCanFloat(true);
    }

    @Override
    public boolean m_8036_() {
        // Water only, while Minecraft also floats in lava and past a depth threshold.
        return mob.m_20069_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (mob.m_217043_().m_188501_() < 0.8F) {
            mob.getJumpControl().jump();
        }
    }
}
