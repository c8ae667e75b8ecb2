// Stand-in for Minecraft's GroundPathNavigation (walking paths; targets snap to the floor).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.shapes.CollisionContext;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        this.f_26508_ = new WalkNodeEvaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() {
        // Always true here; Minecraft allows it only on the ground, in liquid or as a passenger.
        return true;
    }

    /** A target in the air is moved down to the floor; one inside a block is moved up out of it. */
    @Override
    public Path m_7864_(BlockPos pos, int accuracy) {
        // Minecraft returns null for a target in a chunk that is not loaded; this stub makes no
        // such check.
        BlockPos target = pos;
        if (!solid(target)) {
            int floor = f_26495_.m_141937_();
            while (target.m_123342_() > floor && !solid(target.m_7495_())) target = target.m_7495_();
        } else {
            int top = f_26495_.m_141937_() + f_26495_.getHeight();
            while (target.m_123342_() < top && solid(target)) target = target.m_7494_();
        }
        return super.m_7864_(target, accuracy);
    }

    private boolean solid(BlockPos pos) {
        BlockState state = f_26495_.m_8055_(pos);
        return !state.m_60795_() && !state.m_60742_(f_26495_, pos, CollisionContext.m_82749_()).m_83281_();
    }

    /** setCanOpenDoors */
    public void m_26477_(boolean canOpenDoors) {
        this.f_26508_.m_77355_(canOpenDoors);
    }

    public boolean canOpenDoors() {
        return this.f_26508_.m_77360_();
    }
}
