// Stand-in for Minecraft's MoveControl (moves the mob straight toward a wanted point at its speed;
// one step per tick, no physics).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** setWantedPosition */
    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.operation = Operation.MOVE_TO;
    }

    /** Blocks per tick for this move: the speed modifier times the mob's speed attribute. */
    protected double stepLength(Attribute attribute) {
        AttributeInstance instance = mob.m_21051_(attribute);
        // With no speed attribute this falls back to 0.1, while Minecraft's attribute lookup
        // throws.
        double base = instance == null ? 0.1D : instance.getValue();
        return speedModifier * base;
    }

    public void tick() {
        // STRAFE and JUMPING do nothing here, while Minecraft strafes and jumps in those modes and
        // sets the mob's forward speed for travel rather than moving it directly.
        if (operation != Operation.MOVE_TO) return;
        operation = Operation.WAIT;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - mob.m_20186_();
        double dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 5.0E-4D) return;
        double step = Math.min(stepLength(Attributes.f_22279_), horizontal);
        if (step <= 0.0D) return;
        turnTowards(dx, dz, 90.0F);
        Vec3 move = new Vec3(dx / horizontal * step, 0.0D, dz / horizontal * step);
        mob.m_6478_(MoverType.SELF, move);
        // A blocked step toward a higher point climbs one block, like a jump onto it.
        if (mob.f_19862_ && dy > 0.5D) {
            mob.m_6034_(mob.m_20185_(), mob.m_20186_() + Math.min(1.0D, dy), mob.m_20189_());
            mob.m_6478_(MoverType.SELF, move);
        }
    }

    protected void turnTowards(double dx, double dz, float maxTurn) {
        float wanted = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float yaw = rotlerp(mob.m_146908_(), wanted, maxTurn);
        mob.m_146922_(yaw);
        mob.f_20883_ = yaw;
    }

    protected static float rotlerp(float from, float to, float max) {
        float delta = wrapDegrees(to - from);
        if (delta > max) delta = max;
        if (delta < -max) delta = -max;
        return from + delta;
    }

    protected static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}
