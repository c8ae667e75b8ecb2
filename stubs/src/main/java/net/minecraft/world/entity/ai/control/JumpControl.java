// Stand-in for Minecraft's JumpControl (a requested jump gives the mob an upward push next tick).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        this.jump = true;
    }

    public void tick() {
        if (!jump) return;
        jump = false;
        // Sets velocity here, where Minecraft only sets the mob's jumping flag.
        Vec3 velocity = mob.m_20184_();
        if (mob.m_20069_()) {
            mob.m_20256_(velocity.m_82520_(0.0D, 0.04D, 0.0D));
        } else if (mob.m_20096_()) {
            mob.m_20256_(new Vec3(velocity.f_82479_, 0.42D, velocity.f_82481_));
        }
    }
}
