// Stand-in for Minecraft's RandomStrollGoal (now and then walks to a random nearby spot).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    public static final int DEFAULT_INTERVAL = 120;
    protected final PathfinderMob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected final double speedModifier;
    protected int interval;
    protected boolean forceTrigger;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, DEFAULT_INTERVAL);
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_20160_()) return false;
        // Minecraft also refuses once the mob has been idle for 100 ticks and rolls against half
        // the interval; this stub rolls one in interval, so 120 gives a 1 in 120 chance.
        if (!forceTrigger && mob.m_217043_().m_188503_(Math.max(1, interval)) != 0) return false;
        Vec3 position = m_7037_();
        if (position == null) return false;
        wantedX = position.f_82479_;
        wantedY = position.f_82480_;
        wantedZ = position.f_82481_;
        forceTrigger = false;
        return true;
    }

    /** getPosition: where to stroll to, or null for nowhere. */
    protected Vec3 m_7037_() {
        return DefaultRandomPos.getPos(mob, 10, 7);
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_() && !mob.m_20160_();
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26519_(wantedX, wantedY, wantedZ, speedModifier);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        super.m_8041_();
    }
}
