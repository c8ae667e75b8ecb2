// Stand-in for Minecraft's LookControl (turns the mob's head toward a point for a couple of ticks).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(double x, double y, double z) {
        // Speeds are fixed at 10 and 40 here, while Minecraft asks the mob for its head rotation
        // speed and maximum head pitch, which subclasses may override.
        setLookAt(x, y, z, 10.0F, 40.0F);
    }

    /** setLookAt an entity's eyes */
    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.m_20185_();
            double dy = wantedY - mob.m_20188_();
            double dz = wantedZ - mob.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5D || Math.abs(dz) > 1.0E-5D) {
                float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
                mob.f_20885_ = MoveControl.rotlerp(mob.f_20885_, yaw, yMaxRotSpeed);
            }
            float pitch = (float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI));
            mob.m_146926_(MoveControl.rotlerp(mob.m_146909_(), pitch, xMaxRotAngle));
        } else {
            mob.f_20885_ = MoveControl.rotlerp(mob.f_20885_, mob.f_20883_, 10.0F);
        }
    }
}
