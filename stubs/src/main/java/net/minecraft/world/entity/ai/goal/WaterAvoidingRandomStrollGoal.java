// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal (strolls to dry ground; out of water first).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public static final float PROBABILITY = 0.001F;
    protected final float probability;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, PROBABILITY);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        super(mob, speedModifier);
        this.probability = probability;
    }

    /** Picks only dry spots; a mob in water looks further afield for land. */
    @Override
    protected Vec3 m_7037_() {
        // The probability field is ignored here; Minecraft uses it to make this choice.
        return mob.m_20069_() ? DefaultRandomPos.getPos(mob, 15, 7) : super.m_7037_();
    }
}
