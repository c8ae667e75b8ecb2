// Stand-in for Minecraft's FlyingMoveControl (flies straight toward the wanted point at flying speed).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    public void tick() {
        if (operation != Operation.MOVE_TO) {
            if (!hoversInPlace) mob.m_20242_(false);
            return;
        }
        operation = Operation.WAIT;
        mob.m_20242_(true);
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - mob.m_20186_();
        double dz = wantedZ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < 5.0E-4D) return;
        double step = Math.min(stepLength(mob.m_20096_() ? Attributes.f_22279_ : Attributes.f_22280_), distance);
        if (step <= 0.0D) return;
        // Yaw turns by at most maxTurn here, while Minecraft turns yaw by up to 90 degrees and
        // uses maxTurn to limit pitch.
        if (dx * dx + dz * dz > 1.0E-6D) turnTowards(dx, dz, maxTurn);
        mob.m_6478_(MoverType.SELF, new Vec3(dx / distance * step, dy / distance * step, dz / distance * step));
    }
}
