// Stand-in for Minecraft's FlyingPathNavigation (paths through the air in every direction).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        this.f_26508_ = new FlyNodeEvaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() {
        // Always true here; Minecraft gives false for a riding mob unless it can float and is in
        // liquid.
        return true;
    }

    @Override
    public Path createPath(Entity entity, int accuracy) {
        return m_7864_(entity.m_20183_(), accuracy);
    }

    /** setCanOpenDoors */
    public void m_26440_(boolean canOpenDoors) {
        this.f_26508_.m_77355_(canOpenDoors);
    }

    /** setCanPassDoors */
    public void m_26443_(boolean canPassDoors) {
        this.f_26508_.m_77351_(canPassDoors);
    }
}
