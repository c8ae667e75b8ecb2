/*
 * Turns a flee decision into movement. candidate picks an escape point and, for walkers, snaps it
 * to a nearby standable height. plan checks chunk loading and destination safety, runs a bounded
 * pathfinder in a local region, rechecks every path node with the same rules, then starts the
 * pal's navigation. Only the species with path "jetragon" counts as flying, which skips ground
 * support and uses flight nodes.
 */
package com.evbeza.common.combat.wild;

import com.evbeza.common.entity.PalEntity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/** Pathfinder and destination-safety adapter for wild fleeing. */
final class PalWildNavigation {
    enum Result { MOVING, ARRIVED, BLOCKED, UNLOADED }

    private PalWildNavigation() {}

    static boolean flying(PalEntity pal) {
        return "jetragon".equals(pal.getSpeciesId().m_135815_());
    }

    static Vec3 candidate(ServerLevel level, PalEntity pal, Vec3 threat, int sequence) {
        PalWildRules.Point point = PalWildRules.escapeGoal(
                point(pal.m_20182_()), point(threat), sequence);
        Vec3 candidate = new Vec3(point.x(), point.y(), point.z());
        if (flying(pal)) return candidate;
        // Tries the floor of the pal's current height, then one and two blocks above and below,
        // keeping the first loaded and supported spot; if none fits, the raw goal is returned for
        // plan to judge.
        for (int dy : new int[]{0, 1, -1, 2, -2}) {
            Vec3 at = new Vec3(candidate.f_82479_, Math.floor(pal.m_20186_()) + dy, candidate.f_82481_);
            if (loaded(level, body(pal, at)) && supported(level, pal, at)) return at;
        }
        return candidate;
    }

    static Result plan(ServerLevel level, PalEntity pal, Vec3 goal, Vec3 anchor) {
        // The box spans the pal and the goal plus 8 blocks sideways and 4 vertically; it serves
        // both as the chunk check and as the pathfinding region.
        AABB bounds = pal.m_20191_().m_82369_(goal.m_82546_(pal.m_20182_()))
                .m_82377_(8.0, 4.0, 8.0);
        if (!loaded(level, bounds)) return Result.UNLOADED;
        if (!clearDestination(level, pal, goal, anchor)) return Result.BLOCKED;

        NodeEvaluator evaluator = flying(pal)
                ? new FlyNodeEvaluator()
                : new WalkNodeEvaluator();
        evaluator.m_77358_(false);
        evaluator.m_77351_(false);
        // planNodes caps how many nodes the search may visit.
        PathFinder finder = new PathFinder(evaluator, PalWildData.limits().planNodes());
        PathNavigationRegion region = new PathNavigationRegion(
                level,
                BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_));
        Path path = finder.m_77427_(
                region,
                pal,
                Set.of(BlockPos.m_274446_(goal)),
                16.0F,
                0,
                1.0F);
        // Partial paths are rejected: the path must reach the goal and hold at least one node.
        if (path == null || !path.m_77403_() || path.m_77398_() == 0) {
            return Result.BLOCKED;
        }
        for (int index = 0; index < path.m_77398_(); index++) {
            Vec3 at = path.m_77382_(pal, index);
            // Every node, not just the endpoint, must stay within the leash and be clear, loaded
            // and, for walkers, supported.
            if (!clearDestination(level, pal, at, anchor)) return Result.BLOCKED;
        }
        double desired = flying(pal) ? 0.20D : 0.16D;
        double speed = pal.m_21133_(flying(pal)
                ? Attributes.f_22280_ : Attributes.f_22279_);
        // Dividing by the speed attribute keeps the actual speed near the desired value; a walker
        // with speed 0.25 gets 0.16 / 0.25 = 0.64. The 0.01 floor avoids dividing by zero.
        if (!pal.m_21573_().m_26536_(path, desired / Math.max(0.01D, speed))) {
            return Result.BLOCKED;
        }
        return Result.MOVING;
    }

    static boolean clearDestination(
            ServerLevel level, PalEntity pal, Vec3 at, Vec3 anchor) {
        AABB body = body(pal, at);
        // The box is shrunk by 1e-5 so resting flush against blocks does not count as a collision.
        return at.m_82554_(anchor) <= PalWildData.limits().leash()
                && loaded(level, body)
                && level.m_6857_().m_61935_(body)
                && level.m_45756_(pal, body.m_82406_(1.0E-5D))
                && (flying(pal) || supported(level, pal, at));
    }

    static boolean loaded(ServerLevel level, AABB box) {
        // Boxes below the minimum build height or reaching the top count as unloaded; otherwise
        // every chunk column overlapped must exist, e.g. x from -0.5 to 15.5 spans chunks -1 and
        // 0.
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()) return false;
        for (int x = (int) Math.floor(box.f_82288_) >> 4;
                x <= (int) Math.floor(box.f_82291_) >> 4; x++) {
            for (int z = (int) Math.floor(box.f_82290_) >> 4;
                    z <= (int) Math.floor(box.f_82293_) >> 4; z++) {
                if (!level.m_7232_(x, z)) return false;
            }
        }
        return true;
    }

    private static boolean supported(ServerLevel level, PalEntity pal, Vec3 at) {
        // Probes the centre and four corners, inset 0.02 from the half-width with a floor of 0.03;
        // a 0.6-wide pal gives 0.28. A probe that could drop more than 0.001 within 1/16 block
        // fails, so every probe needs ground.
        double half = Math.max(0.03D, pal.m_20205_() * 0.5D - 0.02D);
        for (double[] offset : new double[][]{
                {0.0D, 0.0D}, {-half, -half}, {-half, half},
                {half, -half}, {half, half}}) {
            AABB foot = new AABB(
                    at.f_82479_ + offset[0] - 0.01D,
                    at.f_82480_,
                    at.f_82481_ + offset[1] - 0.01D,
                    at.f_82479_ + offset[0] + 0.01D,
                    at.f_82480_ + 0.02D,
                    at.f_82481_ + offset[1] + 0.01D);
            double fall = Shapes.m_193135_(
                    Direction.Axis.Y,
                    foot,
                    level.m_186434_(pal, foot.m_82363_(0.0D, -0.0625D, 0.0D)),
                    -0.0625D);
            if (fall < -0.001D) return false;
        }
        return true;
    }

    private static AABB body(PalEntity pal, Vec3 at) {
        return pal.m_20191_().m_82383_(at.m_82546_(pal.m_20182_()));
    }

    private static PalWildRules.Point point(Vec3 value) {
        return new PalWildRules.Point(value.f_82479_, value.f_82480_, value.f_82481_);
    }
}
