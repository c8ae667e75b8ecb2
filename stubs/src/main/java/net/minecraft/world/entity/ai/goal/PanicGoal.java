// Stand-in for Minecraft's PanicGoal (a hurt or burning mob runs to a random nearby spot).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX;
    protected double posY;
    protected double posZ;
    protected boolean isRunning;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return shouldPanic() && findRandomPosition();
    }

    protected boolean shouldPanic() {
        // Panic comes from recent hurt time or fire here, while Minecraft uses the last attacker
        // and freezing too, and a burning mob first looks for water.
        return mob.f_20916_ > 0 || mob.m_6060_();
    }

    protected boolean findRandomPosition() {
        Vec3 position = DefaultRandomPos.getPos(mob, 5, 4);
        if (position == null) return false;
        posX = position.f_82479_;
        posY = position.f_82480_;
        posZ = position.f_82481_;
        return true;
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26519_(posX, posY, posZ, speedModifier);
        isRunning = true;
    }

    @Override
    public void m_8041_() {
        isRunning = false;
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_();
    }
}
