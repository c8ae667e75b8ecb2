// Stand-in for Minecraft's WaterAvoidingRandomFlyingGoal (flies to a random spot ahead, hovering over ground).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.AirAndWaterRandomPos;
import net.minecraft.world.entity.ai.util.HoverRandomPos;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
    public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    @Override
    protected Vec3 m_7037_() {
        Vec3 view = mob.m_20252_(0.0F);
        Vec3 hover = HoverRandomPos.m_148465_(mob, 8, 7, view.f_82479_, view.f_82481_, (float) (Math.PI / 2), 3, 1);
        return hover != null ? hover : AirAndWaterRandomPos.m_148357_(mob, 8, 4, -2, view.f_82479_, view.f_82481_, Math.PI / 2);
    }
}
