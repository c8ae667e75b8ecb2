/*
 * Chooses which map chunks to work on next around a moving focus. update snaps the focus to a
 * 4-block grid and estimates a lead vector from recent motion. When anything relevant changed, it
 * rebuilds a ranked, deduplicated list of up to 256 chunk candidates covering the area around the
 * focus and the path along the lead. select walks those candidates phase by phase and returns the
 * first one below that phase's count target that the caller reports available. The turn counter
 * advanced by nextTurn decides phase order and when a refresh candidate takes precedence.
 */
package com.evbeza.common.content.mapraster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class PalMapExplorationQueue {
    public enum Phase {
        /**
         * Each target is the count below which a candidate still qualifies for that phase, where
         * the count comes from the caller's function.
         */
        OVERVIEW(4),
        FINE(256),
        DISTANT(4),
        COARSE(16),
        RESERVE(256),
        REFRESH(256);

        public final int target;

        Phase(int target) {
            this.target = target;
        }
    }

    /**
     * Rank 0 is most urgent. visible means the chunk overlaps the view square around the focus,
     * and reveal also covers chunks near or ahead of the focus along the lead.
     */
    public record Candidate(int cx, int cz, int rank, int distanceSquared, boolean visible,
        boolean reveal) {
    }

    public record Selection(Candidate candidate, Phase phase) {
    }

    public record Snapshot(String dimension, int layer, int x, int z, int leadX,
        int leadZ, int candidates, long revision, long turn) {
    }

    public static final int MAX_CANDIDATES = 256;

    /**
     * The focus snaps to multiples of this step, so small movements do not trigger a rebuild.
     */
    private static final int POSITION_STEP = 4;
    /**
     * Half width in blocks of the square treated as in view.
     */
    private static final int VIEW_HALF = 32;

    /**
     * Chunks within this many of the focus chunk on both axes are always queued, forming a 9 by 9
     * block.
     */
    private static final int RADIUS = 4;
    private static final Phase[] NEAR_PHASES = {
        Phase.OVERVIEW,
        Phase.FINE,
        Phase.DISTANT,
        Phase.COARSE,
        Phase.RESERVE
    };
    /**
     * Used on every eighth turn, so distant work still advances while the near phases keep finding
     * work.
     */
    private static final Phase[] DISTANT_PHASES = {
        Phase.DISTANT,
        Phase.OVERVIEW,
        Phase.FINE,
        Phase.COARSE,
        Phase.RESERVE
    };

    private String dimension = "";
    private int layer;
    private int x;
    private int z;
    private int leadX;
    private int leadZ;
    private double previousX;
    private double previousZ;
    /**
     * MIN_VALUE marks that no earlier update exists, which forces zero velocity.
     */
    private long previousTick = Long.MIN_VALUE;
    private long revision;
    private long turn;
    private List<Candidate> candidates = List.of();

    public boolean update(String nextDimension, int nextLayer, double px, double pz, long tick) {
        if (!Double.isFinite(px) || !Double.isFinite(pz)) {
            throw new IllegalArgumentException("Non-finite Atlas focus");
        }
        double velocityX = 0.0;
        double velocityZ = 0.0;
        long elapsed = previousTick == Long.MIN_VALUE ? 0L : tick - previousTick;
        // Velocity, in blocks per tick, comes only from updates in the same dimension 1 to 40
        // ticks apart. Anything faster than 8 blocks per tick counts as a jump and gives no lead.
        if (nextDimension.equals(dimension) && elapsed > 0L && elapsed <= 40L) {
            velocityX = (px - previousX) / elapsed;
            velocityZ = (pz - previousZ) / elapsed;
            if (Math.hypot(velocityX, velocityZ) > 8.0) {
                velocityX = 0.0;
                velocityZ = 0.0;
            }
        }
        // The sample is stored even when nothing is rebuilt, so the next velocity always spans a
        // single update.
        previousX = px;
        previousZ = pz;
        previousTick = tick;
        double speed = Math.hypot(velocityX, velocityZ);
        // The lead distance is speed times 160, clamped to 48..96 blocks, and zero below 0.05
        // blocks per tick. At 0.4 blocks per tick toward +x it is 64, giving leadX = round(64/8)*8
        // = 64 and leadZ = 0.
        double forecast = speed < 0.05 ? 0.0 : Math.min(96.0, Math.max(48.0, speed * 160.0));
        int nextLeadX = forecast == 0.0 ? 0 : (int) Math.round(velocityX / speed * forecast / 8.0) * 8;
        int nextLeadZ = forecast == 0.0 ? 0 : (int) Math.round(velocityZ / speed * forecast / 8.0) * 8;
        // Floor keeps negative positions on the grid: px -1.5 snaps to -4.
        int nextX = (int) Math.floor(px / POSITION_STEP) * POSITION_STEP;
        int nextZ = (int) Math.floor(pz / POSITION_STEP) * POSITION_STEP;
        // An unchanged focus skips the rebuild unless the list is still empty.
        if (nextDimension.equals(dimension)
                && nextLayer == layer
                && nextX == x
                && nextZ == z
                && nextLeadX == leadX
                && nextLeadZ == leadZ
                && !candidates.isEmpty()) {
            return false;
        }
        dimension = nextDimension;
        layer = nextLayer;
        x = nextX;
        z = nextZ;
        leadX = nextLeadX;
        leadZ = nextLeadZ;
        revision++;
        rebuild();
        return true;
    }

    public long nextTurn() {
        return ++turn;
    }

    public Snapshot snapshot() {
        return new Snapshot(dimension, layer, x, z, leadX, leadZ, candidates.size(), revision, turn);
    }

    public List<Candidate> candidates() {
        return candidates;
    }

    public Selection select(
        Predicate<Candidate> available,
        ToIntFunction<Candidate> count) {
        // Turns divisible by 8, including turn 0 before any nextTurn, put DISTANT first.
        Phase[] phases = turn % 8L == 0L ? DISTANT_PHASES : NEAR_PHASES;
        for (Phase phase : phases) {
            for (Candidate candidate : candidates) {
                // OVERVIEW takes only reveal candidates and FINE only visible ones; the other
                // phases consider every candidate.
                if (phase == Phase.OVERVIEW && !candidate.reveal()
                        || phase == Phase.FINE && !candidate.visible()) {
                    continue;
                }
                // count is checked before available, so available is only tested on candidates
                // that still need work for this phase.
                if (count.applyAsInt(candidate) < phase.target && available.test(candidate)) {
                    return new Selection(candidate, phase);
                }
            }
        }
        return null;
    }

    public Selection select(
        Predicate<Candidate> available,
        ToIntFunction<Candidate> count,
        boolean reserveTurn,
        Candidate refresh) {
        boolean refreshAvailable = refresh != null && available.test(refresh);
        // The normal phases are tried first unless a refresh is available and either the turn is 7
        // mod 8, or reserveTurn is set on a turn not divisible by 8. Turn 15, for example, goes
        // straight to the refresh. If the normal phases find nothing, an available refresh is
        // still returned.
        if ((!reserveTurn || turn % 8L == 0L) && turn % 8L != 7L || !refreshAvailable) {
            Selection selection = select(available, count);
            if (selection != null) {
                return selection;
            }
        }
        return refreshAvailable ? new Selection(refresh, Phase.REFRESH) : null;
    }

    private void rebuild() {
        // Insertion order, together with the containsKey check in add, keeps the first Candidate
        // built for each chunk.
        Map<Long, Candidate> candidateTiles = new LinkedHashMap<>();
        int currentX = Math.floorDiv(x, 16);
        int currentZ = Math.floorDiv(z, 16);
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                add(candidateTiles, currentX + dx, currentZ + dz);
            }
        }
        // There is one step per 8 blocks of lead, rounded up. A lead of (64, 0) gives 8 steps,
        // each adding a 7 by 7 block of chunks around one point on the path.
        int steps = (int) Math.ceil(Math.hypot(leadX, leadZ) / 8.0);
        for (int step = 1; step <= steps; step++) {
            int targetX = (int) Math.floor((x + (double) leadX * step / steps) / 16.0);
            int targetZ = (int) Math.floor((z + (double) leadZ * step / steps) / 16.0);
            for (int dz = -3; dz <= 3; dz++) {
                for (int dx = -3; dx <= 3; dx++) {
                    add(candidateTiles, targetX + dx, targetZ + dz);
                }
            }
        }
        List<Candidate> sorted = new ArrayList<>(candidateTiles.values());
        // Ties on rank and distance fall back to z and then x, so the order is deterministic.
        sorted.sort(Comparator.comparingInt(Candidate::rank)
            .thenComparingInt(Candidate::distanceSquared)
            .thenComparingInt(Candidate::cz)
            .thenComparingInt(Candidate::cx));
        // Only the first 256 candidates after sorting are kept, in an immutable list.
        candidates = List.copyOf(sorted.subList(0, Math.min(MAX_CANDIDATES, sorted.size())));
    }

    private void add(Map<Long, Candidate> tiles, int cx, int cz) {
        // Packs cx into the high 32 bits and cz into the low ones; the mask stops a negative cz
        // from sign-extending over cx.
        long key = (long) cx << 32 ^ cz & 0xFFFFFFFFL;
        if (tiles.containsKey(key)) {
            return;
        }
        int centerX = cx * 16 + 8;
        int centerZ = cz * 16 + 8;
        int deltaX = centerX - x;
        int deltaZ = centerZ - z;
        // Tests whether the chunk's 16-block span overlaps the focus plus or minus 32 on each
        // axis.
        boolean visible = cx * 16 < x + VIEW_HALF && (cx + 1) * 16 > x - VIEW_HALF
            && cz * 16 < z + VIEW_HALF && (cz + 1) * 16 > z - VIEW_HALF;
        double lengthSquared = (double) leadX * leadX + (double) leadZ * leadZ;
        double length = Math.sqrt(lengthSquared);
        boolean swept = sweptViewport(cx, cz);
        // A chunk is live when its center lies within 16 blocks of the focus on both axes. With
        // the focus at (0, 0), chunks -1 and 0 are live on each axis.
        boolean live = Math.abs(deltaX) <= 16 && Math.abs(deltaZ) <= 16;
        // along is the signed distance of the chunk center ahead along the lead, and side is its
        // distance off that line. With no lead, side is infinite and near stays false.
        double along = length == 0.0 ? 0.0 : (deltaX * leadX + deltaZ * leadZ) / length;
        double side = length == 0.0
            ? Double.POSITIVE_INFINITY
            : Math.abs(deltaX * leadZ - deltaZ * leadX) / length;
        boolean near = length > 0.0 && along >= 0.0 && along <= 48.0 && side < 16.0;
        // Shifts the view 8 blocks along the lead direction, and the positive edges get 4 extra
        // blocks of reach.
        double projectedX = x + leadX / Math.max(length, 1.0) * 8.0;
        double projectedZ = z + leadZ / Math.max(length, 1.0) * 8.0;
        boolean dynamic = length > 0.0
            && cx * 16 < projectedX + VIEW_HALF + 4.0
            && (cx + 1) * 16 > projectedX - VIEW_HALF
            && cz * 16 < projectedZ + VIEW_HALF + 4.0
            && (cz + 1) * 16 > projectedZ - VIEW_HALF;
        // Rank order is: live, near the lead path, visible, swept by the moving view, then
        // everything else.
        int rank;
        if (live) {
            rank = 0;
        } else if (near) {
            rank = 1;
        } else if (visible) {
            rank = 2;
        } else if (swept) {
            rank = 3;
        } else {
            rank = 4;
        }
        tiles.put(
            key,
            new Candidate(
                cx,
                cz,
                rank,
                deltaX * deltaX + deltaZ * deltaZ,
                visible,
                visible || near || dynamic));
    }

    /**
     * Slab test: whether the focus, moved along the lead vector, comes within
     * VIEW_HALF blocks of the given chunk.
     */
    private boolean sweptViewport(int cx, int cz) {
        // The chunk grows by VIEW_HALF on every side and is intersected with the focus path, from
        // the focus to focus plus lead, over the parameter range 0..1. An axis with no lead
        // instead needs the focus strictly inside that slab.
        double lower = 0.0;
        double upper = 1.0;
        double[] low = {cx * 16.0 - VIEW_HALF - x, cz * 16.0 - VIEW_HALF - z};
        double[] high = {(cx + 1) * 16.0 + VIEW_HALF - x, (cz + 1) * 16.0 + VIEW_HALF - z};
        int[] velocity = {leadX, leadZ};
        for (int axis = 0; axis < 2; axis++) {
            if (velocity[axis] == 0) {
                if (low[axis] >= 0.0 || high[axis] <= 0.0) {
                    return false;
                }
                continue;
            }
            double first = low[axis] / velocity[axis];
            double second = high[axis] / velocity[axis];
            lower = Math.max(lower, Math.min(first, second));
            upper = Math.min(upper, Math.max(first, second));
            // An empty interval means the two slabs are never crossed at the same time along the
            // path.
            if (lower >= upper) {
                return false;
            }
        }
        return true;
    }
}
