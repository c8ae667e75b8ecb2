// Stand-in for Minecraft's PathFinder (A* over the evaluator's nodes, bounded by visited nodes and range).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** findPath: a path to the first target reached within accuracy, else the best partial path. */
    public Path m_77427_(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange,
                         int accuracy, float searchDepthMultiplier) {
        if (targets.isEmpty()) return null;
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            return start == null ? null : search(start, targets, maxRange, accuracy, searchDepthMultiplier);
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path search(Node start, Set<BlockPos> targets, float maxRange, int accuracy, float multiplier) {
        Map<Node, Float> cost = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(node -> node.f));
        start.g = 0.0F;
        start.h = estimate(start, targets);
        start.f = start.h;
        cost.put(start, 0.0F);
        open.add(start);
        Node best = start;
        int budget = Math.max(1, (int) (maxVisitedNodes * multiplier));
        int visited = 0;
        while (!open.isEmpty() && visited < budget) {
            Node current = open.poll();
            if (current.closed) continue;
            current.closed = true;
            visited++;
            for (BlockPos target : targets) {
                if (current.distanceManhattan(target) <= accuracy) return build(current, target, true);
            }
            // Unlike Minecraft, which keeps a nearest node per target (queued ones too) and
            // returns the path ending nearest by block distance, here one expanded node with the
            // lowest estimate is kept.
            if (current.h < best.h || current.h == best.h && current.g < best.g) best = current;
            if (current.distanceTo(start) >= maxRange) continue;
            // Only the current node's straight-line distance from the start limits expansion,
            // whereas Minecraft also drops any neighbour whose walked distance reaches maxRange.
            for (Node next : nodeEvaluator.getNeighbors(current)) {
                if (next.closed || next.costMalus < 0.0F) continue;
                float g = current.g + current.distanceTo(next) + next.costMalus;
                Float known = cost.get(next);
                if (known != null && known <= g) continue;
                cost.put(next, g);
                next.cameFrom = current;
                next.g = g;
                next.h = estimate(next, targets);
                next.f = g + next.h;
                open.add(next);
            }
        }
        return build(best, closest(best, targets), false);
    }

    private static float estimate(Node node, Set<BlockPos> targets) {
        float min = Float.MAX_VALUE;
        for (BlockPos target : targets) min = Math.min(min, node.distanceTo(target));
        return min * 1.5F;
    }

    private static BlockPos closest(Node node, Set<BlockPos> targets) {
        BlockPos best = null;
        float min = Float.MAX_VALUE;
        for (BlockPos target : targets) {
            float d = node.distanceTo(target);
            if (d < min) { min = d; best = target; }
        }
        return best;
    }

    private static Path build(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node node = end; node != null; node = node.cameFrom) nodes.add(node);
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
