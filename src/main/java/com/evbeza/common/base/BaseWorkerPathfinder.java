/*
 * Builds one-off ground paths on which collidable registered structure blocks are blocked, except
 * those belonging to the destination structure. find creates a fresh navigation for each request.
 * The superclass constructor installs a WorkerEvaluator through the overridden m_5532_, and the
 * constructor body then stores the destination and copies the pal's own evaluator flags onto it.
 * surfaceAt resolves the owned structure at a target position into a Surface, and the evaluator
 * caches its per-position obstacle answers for the life of that single navigation.
 */
package com.evbeza.common.base;

import com.evbeza.common.entity.PalEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.shapes.CollisionContext;

final class BaseWorkerPathfinder extends GroundPathNavigation {
    /**
     * Identifies one placed structure by owner, id and origin; matches needs a non-null owner, so
     * a Surface without one matches nothing.
     */
    record Surface(UUID owner, String id, BlockPos origin) {
        static Surface of(BaseStructureBlockEntity part) {
            return new Surface(part.owner(), part.structureId(), part.origin());
        }

        boolean matches(BaseStructureBlockEntity part) {
            return owner != null && owner.equals(part.owner()) && id.equals(part.structureId())
                    && origin.equals(part.origin());
        }
    }

    private BaseWorkerPathfinder(PalEntity pal, Surface destination) {
        // The superclass constructor calls m_5532_, which puts a WorkerEvaluator in f_26508_, so
        // the cast below always holds.
        super(pal, pal.m_9236_());
        ((WorkerEvaluator) f_26508_).destination = destination;
        // Copy the entity's own navigation capabilities onto the worker evaluator.
        NodeEvaluator original = pal.m_21573_().m_26575_();
        f_26508_.m_77351_(original.m_77357_());
        f_26508_.m_77355_(original.m_77360_());
        f_26508_.m_77358_(original.m_77361_());
        f_26508_.m_254850_(original.m_255100_());
    }

    static Path find(PalEntity pal, BlockPos target, Surface destination) {
        // Navigators that are not ground-based keep their own pathing and ignore the destination.
        if (!(pal.m_21573_() instanceof GroundPathNavigation)) {
            return pal.m_21573_().m_7864_(target, 0);
        }
        return new BaseWorkerPathfinder(pal, destination).m_7864_(target, 0);
    }

    static Surface surfaceAt(PalEntity pal, BlockPos position) {
        // Checks the target block and the one below it, so a target standing on top of a structure
        // also resolves; only parts owned by the pal's owner count.
        for (BlockPos candidate : new BlockPos[]{position, position.m_7495_()}) {
            if (!pal.m_9236_().m_46805_(candidate)) continue;
            BaseStructureBlockEntity part = BaseStructureCells.validated(pal.m_9236_(), candidate);
            if (part != null && pal.getOwnerUUID() != null && pal.getOwnerUUID().equals(part.owner())) {
                return Surface.of(part);
            }
        }
        return null;
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        f_26508_ = new WorkerEvaluator();
        // The constructor later overwrites this flag with the pal's own setting.
        f_26508_.m_77351_(true);
        return new PathFinder(f_26508_, maxVisitedNodes);
    }

    private static final class WorkerEvaluator extends WalkNodeEvaluator {
        /**
         * Keyed by packed block position; since each navigation is built for a single find, the
         * cache never outlives one search.
         */
        private final Map<Long, Boolean> obstacles = new HashMap<>();
        private Surface destination;

        @Override
        public BlockPathTypes m_8086_(BlockGetter world, int x, int y, int z) {
            BlockPos position = new BlockPos(x, y, z);
            // A node is blocked when either its own block or the block below is a foreign
            // structure part with collision, so paths neither enter nor stand on one.
            if (foreignCollision(world, position) || foreignCollision(world, position.m_7495_())) {
                return BlockPathTypes.BLOCKED;
            }
            return super.m_8086_(world, x, y, z);
        }

        private boolean foreignCollision(BlockGetter world, BlockPos position) {
            return obstacles.computeIfAbsent(position.m_121878_(), ignored -> {
                BlockState state = world.m_8055_(position);
                if (!BaseStructureCells.registered(state)) return false;
                BaseStructureBlockEntity part = BaseStructureCells.validated(world, position);
                // Parts of the destination structure stay passable even with collision, which lets
                // the pal reach points inside it.
                if (part != null && destination != null && destination.matches(part)) return false;
                // Registered blocks with an empty collision shape stay walkable.
                return !state.m_60742_(world, position, CollisionContext.m_82749_()).m_83281_();
            });
        }
    }
}
