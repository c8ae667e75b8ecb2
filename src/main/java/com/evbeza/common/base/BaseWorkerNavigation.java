/*
 * Moves a worker entity onto a work spot inside its owner's base and decides when it has
 * physically arrived there. Callers use arrive or approachWorkContact each tick; these try a short
 * straight move when every sampled point on the line has support under the whole footprint, and
 * otherwise hand over to navigate. navigate asks BaseWorkerPathfinder for a path, rejects paths
 * whose remaining nodes leave the base or fail the approach rule, falls back to station detours,
 * and steps the worker onto a nearby recovery landing when it stalls. Per-worker state is one
 * NavIntent per entity in a weak map, written by navigate and approachWorkContact and read by
 * edgeSupported and stopNavigation.
 */
package com.evbeza.common.base;

import com.evbeza.common.entity.PalEntity;

import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

final class BaseWorkerNavigation {
    /**
     * Largest gap between the worker's feet and a top face for that face to count as standing
     * support.
     */
    private static final double SUPPORT_HEIGHT_TOLERANCE = 0.02;
    /**
     * Small offset so that a position resting exactly on a block boundary floors to the supporting
     * cell below, not the empty cell above; for example y = 64.0 gives floor(63.999) = 63.
     */
    private static final double SUPPORT_EPSILON = 0.001;
    /**
     * Minimum horizontal overlap between footprint and a structure face, and the allowed final
     * height error of a recovery drop.
     */
    private static final double MIN_SUPPORT_OVERLAP = 0.02;
    /**
     * Spacing of sample points along a straight move; a 0.95-block move gives ceil(9.5) = 10
     * intervals, so 11 points are checked.
     */
    private static final double SEGMENT_SAMPLE_DISTANCE = 0.1;
    /**
     * Longest distance, in blocks, a recovery landing may lie from the worker.
     */
    private static final double MAX_RECOVERY_DISTANCE = 1.25;
    /**
     * Ticks to wait before asking for a new path while navigation has no path in progress.
     */
    private static final int FAILED_PATH_RETRY_TICKS = 10;
    /**
     * Ticks without measurable movement before a worker standing on the ground counts as stalled;
     * an airborne worker gets AIR_STALL_TICKS instead.
     */
    private static final int GROUND_STALL_TICKS = 20;
    private static final int AIR_STALL_TICKS = 40;
    /**
     * Ticks a recovery target stays active before navigate drops it and asks for a path again.
     */
    private static final int RECOVERY_TIMEOUT_TICKS = 40;
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere, so the
     * map does not keep removed workers alive.
     */
    private static final WeakHashMap<PalEntity, NavIntent> NAV_INTENTS = new WeakHashMap<>();

    private BaseWorkerNavigation() {}

    static boolean arrive(PalEntity pal, Vec3 destination) {
        return arrive(pal, destination, destination == null ? null
                : BaseWorkerPathfinder.surfaceAt(pal, BlockPos.m_274446_(destination)));
    }

    static boolean arrive(PalEntity pal, Vec3 destination, PalBaseSavedData.Station station) {
        return arrive(pal, destination, surface(pal, station));
    }

    /**
     * Returns true only once the worker is settled within 0.24 blocks of the destination with full
     * support; until then it keeps steering toward the spot and returns false, with no approach
     * restriction and no detours.
     */
    private static boolean arrive(PalEntity pal, Vec3 destination, BaseWorkerPathfinder.Surface surface) {
        if (destination == null) return false;
        if (!arrivedPhysical(pal, destination, 0.24D)) {
            approachWorkContact(pal, destination, position -> true, List.of(), surface);
            return false;
        }
        // Arrival halts any path or recovery move so the worker does not drift off the spot while
        // working.
        stopNavigation(pal);
        return true;
    }

    /**
     * Strict form that also requires the vertical motion to be settled, so a worker still falling
     * through the spot is not counted as arrived.
     */
    static boolean arrivedPhysical(PalEntity pal, Vec3 destination, double tolerance) {
        return physicalContact(pal, destination, tolerance, true);
    }

    /**
     * Same check without the vertical-settle requirement, for a worker that is in place but may
     * still be landing.
     */
    static boolean workContactSettling(PalEntity pal, Vec3 destination) {
        return physicalContact(pal, destination, 0.24D, false);
    }

    /**
     * Combines the motion rule on the offset and velocity with world checks at the current
     * position: loaded cell, strict support, no other entity in the way, no fluid in the body
     * cell, and no collision.
     */
    private static boolean physicalContact(
            PalEntity pal, Vec3 destination, double tolerance, boolean requireVerticalSettle
    ) {
        if (destination == null) return false;
        Vec3 position = pal.m_20182_();
        if (!BaseWorkerMotionRules.contact(
                position.f_82479_ - destination.f_82479_, position.f_82480_ - destination.f_82480_,
                position.f_82481_ - destination.f_82481_, pal.m_20184_().f_82480_, pal.m_20096_(),
                tolerance, requireVerticalSettle
        )) return false;
        BlockPos bodyPos = BlockPos.m_274446_(position);
        return pal.m_9236_().m_46805_(bodyPos)
                && strictSupport(pal, position)
                && !peerBlocked(pal, position)
                && pal.m_9236_().m_6425_(bodyPos).m_76178_()
                && pal.m_9236_().m_45756_(pal, pal.m_20191_().m_82377_(-0.02D, -0.01D, -0.02D));
    }

    /**
     * Checks that every cell under the worker's footprint either offers a full top face at
     * the worker's height, is empty, or belongs to the owner's structure.  Without full faces
     * under the whole footprint, a registered structure face under the centre is required.
     */
    static boolean strictSupport(PalEntity pal, Vec3 position) {
        // Half the body width minus epsilon; with width 0.6 the radius is 0.299, so at x = 10.5
        // only column 10 is scanned, while at x = 10.9 columns 10 and 11 are.
        double radius = pal.m_20205_() / 2.0D - SUPPORT_EPSILON;
        int supportY = Mth.m_14107_(position.f_82480_ - SUPPORT_EPSILON);
        // Starts true only when the feet sit within 0.02 of a whole-block top; any cell that is
        // not a full face then clears it through the and-assignment below.
        boolean allFullTops = Math.abs(position.f_82480_ - (supportY + 1.0D)) < SUPPORT_HEIGHT_TOLERANCE;
        for (int x = Mth.m_14107_(position.f_82479_ - radius); x <= Mth.m_14107_(position.f_82479_ + radius); x++) {
            for (int z = Mth.m_14107_(position.f_82481_ - radius); z <= Mth.m_14107_(position.f_82481_ + radius); z++) {
                BlockPos pos = new BlockPos(x, supportY, z);
                if (!pal.m_9236_().m_46805_(pos)) return false;
                BlockState state = pal.m_9236_().m_8055_(pos);
                boolean full = Math.abs(position.f_82480_ - (supportY + 1.0D)) < SUPPORT_HEIGHT_TOLERANCE
                        && state.m_60783_(pal.m_9236_(), pos, Direction.UP);
                allFullTops &= full;
                // A cell that is not a full face is still allowed if it is air, owned by the
                // worker's owner, or has no collision shape; any other block under the footprint
                // rejects the position.
                if (!full && !state.m_60795_()
                        && !BaseStructureCells.owned(pal.m_9236_(), pos, pal.getOwnerUUID())
                        && !state.m_60742_(pal.m_9236_(), pos, CollisionContext.m_82749_()).m_83281_()) return false;
            }
        }
        // Mixed support such as a slab or owned structure part is accepted only when one of its
        // collision boxes lies under the worker's centre point.
        return allFullTops || registeredSupport(pal, position, true);
    }

    /**
     * Scans the owned cells under the footprint for a collision box whose top is within 0.02 of
     * the feet; with requireCenterSupport the centre point must fall inside that box (plus
     * epsilon), otherwise the box and the footprint must overlap by more than 0.02 on both
     * horizontal axes.
     */
    private static boolean registeredSupport(PalEntity pal, Vec3 position, boolean requireCenterSupport) {
        double radius = pal.m_20205_() / 2.0D - SUPPORT_EPSILON;
        int supportY = Mth.m_14107_(position.f_82480_ - SUPPORT_EPSILON);
        for (int x = Mth.m_14107_(position.f_82479_ - radius); x <= Mth.m_14107_(position.f_82479_ + radius); x++) {
            for (int z = Mth.m_14107_(position.f_82481_ - radius); z <= Mth.m_14107_(position.f_82481_ + radius); z++) {
                BlockPos pos = new BlockPos(x, supportY, z);
                // An unloaded cell anywhere under the footprint makes the whole check fail rather
                // than being skipped.
                if (!pal.m_9236_().m_46805_(pos)) return false;
                BlockState state = pal.m_9236_().m_8055_(pos);
                if (!BaseStructureCells.owned(pal.m_9236_(), pos, pal.getOwnerUUID())) continue;
                for (AABB shape : state.m_60742_(pal.m_9236_(), pos, CollisionContext.m_82749_()).m_83299_()) {
                    double west = pos.m_123341_() + shape.f_82288_;
                    double east = pos.m_123341_() + shape.f_82291_;
                    double north = pos.m_123343_() + shape.f_82290_;
                    double south = pos.m_123343_() + shape.f_82293_;
                    if (Math.abs(pos.m_123342_() + shape.f_82292_ - position.f_82480_)
                            > SUPPORT_HEIGHT_TOLERANCE) continue;
                    if (requireCenterSupport
                            ? position.f_82479_ >= west - SUPPORT_EPSILON
                            && position.f_82479_ <= east + SUPPORT_EPSILON
                            && position.f_82481_ >= north - SUPPORT_EPSILON
                            && position.f_82481_ <= south + SUPPORT_EPSILON
                            : Math.min(position.f_82479_ + radius, east)
                            - Math.max(position.f_82479_ - radius, west) > MIN_SUPPORT_OVERLAP
                            && Math.min(position.f_82481_ + radius, south)
                            - Math.max(position.f_82481_ - radius, north) > MIN_SUPPORT_OVERLAP) return true;
                }
            }
        }
        return false;
    }

    /** Full-body support check for a position the worker is moved to directly.
     *  The position must lie inside the base, be free of peers and collisions, satisfy the
     *  current approach rule, and have support under the whole footprint. */
    private static boolean edgeSupported(PalEntity pal, Vec3 position) {
        // Cheapest rejections run first: leaving the base, another entity at the spot, or breaking
        // the approach rule stored by the last navigate or approachWorkContact call.
        if (!BaseDefenseService.contains(pal, position) || peerBlocked(pal, position)) return false;
        NavIntent intent = NAV_INTENTS.get(pal);
        if (intent != null && !intent.approach.test(position)) return false;
        // The current bounding box is shifted by the offset from the present position to the
        // candidate, giving the box the body would occupy there.
        AABB body = pal.m_20191_().m_82386_(
                position.f_82479_ - pal.m_20185_(),
                position.f_82480_ - pal.m_20186_(),
                position.f_82481_ - pal.m_20189_());
        if (!pal.m_9236_().m_45756_(pal, body)) return false;
        double radius = pal.m_20205_() / 2.0D - SUPPORT_EPSILON;
        int supportY = Mth.m_14107_(position.f_82480_ - SUPPORT_EPSILON);
        // The body cell is the one the feet stand in, so fluid at foot level rejects the position.
        int bodyY = Mth.m_14107_(position.f_82480_ + SUPPORT_EPSILON);
        boolean directSupport = false;
        for (int x = Mth.m_14107_(position.f_82479_ - radius); x <= Mth.m_14107_(position.f_82479_ + radius); x++) {
            for (int z = Mth.m_14107_(position.f_82481_ - radius); z <= Mth.m_14107_(position.f_82481_ + radius); z++) {
                BlockPos feet = new BlockPos(x, supportY, z);
                BlockPos bodyCell = new BlockPos(x, bodyY, z);
                if (!pal.m_9236_().m_46805_(feet)
                        || !pal.m_9236_().m_46805_(bodyCell)
                        || !pal.m_9236_().m_6425_(bodyCell).m_76178_()) return false;
                BlockState state = pal.m_9236_().m_8055_(feet);
                boolean complete = Math.abs(position.f_82480_ - (supportY + 1.0D))
                        < SUPPORT_HEIGHT_TOLERANCE && state.m_60783_(pal.m_9236_(), feet, Direction.UP);
                // Unlike strictSupport, a single full face anywhere under the footprint is enough
                // for direct support.
                directSupport |= complete;
                if (!complete && !state.m_60795_()
                        && !BaseStructureCells.owned(pal.m_9236_(), feet, pal.getOwnerUUID())
                        && !state.m_60742_(pal.m_9236_(), feet, CollisionContext.m_82749_()).m_83281_()) return false;
            }
        }
        // Without any full face underneath, a registered structure face overlapping the body suffices.
        return directSupport || registeredSupport(pal, position, false);
    }

    /** Short forced recovery motion along a level or descending segment with support at every sample. */
    private static boolean recoverySegment(PalEntity pal, Vec3 from, Vec3 to) {
        // Returns true only if each sample point from start to end, including both ends, passes
        // edgeSupported.
        double distance = from.m_82554_(to);
        // A downward step goes to the drop check; upward steps, or level moves longer than
        // MAX_RECOVERY_DISTANCE, are refused.
        if (from.f_82480_ - to.f_82480_ > SUPPORT_EPSILON) return recoveryDropSegment(pal, from, to);
        if (Math.abs(from.f_82480_ - to.f_82480_) > SUPPORT_EPSILON
                || distance > MAX_RECOVERY_DISTANCE) {
            return false;
        }
        int samples = Math.max(1, Mth.m_14165_(distance / SEGMENT_SAMPLE_DISTANCE));
        for (int i = 0; i <= samples; i++) {
            Vec3 step = from.m_165921_(to, i / (double) samples);
            if (!edgeSupported(pal, step)) return false;
            // On a diagonal step both corner points between consecutive samples are tested as
            // well, so the body cannot slip past a blocked corner between two supported samples.
            if (i != 0
                    && Math.abs(to.f_82479_ - from.f_82479_) >= 1.0E-4D
                    && Math.abs(to.f_82481_ - from.f_82481_) >= 1.0E-4D) {
                double previous = (i - 1.0D) / samples;
                if (!edgeSupported(pal, new Vec3(step.f_82479_, step.f_82480_,
                                from.f_82481_ + (to.f_82481_ - from.f_82481_) * previous))
                        || !edgeSupported(pal, new Vec3(
                                from.f_82479_ + (to.f_82479_ - from.f_82479_) * previous,
                                step.f_82480_, step.f_82481_))) return false;
            }
        }
        return true;
    }

    /** Recovery may descend a short distance onto a whole-block landing, sampling the column
     *  along the way so the body never passes through foreign collision. */
    private static boolean recoveryDropSegment(PalEntity pal, Vec3 from, Vec3 to) {
        double horizontal = from.m_82554_(to);
        if (!BaseWorkerMotionRules.shortRecoveryDrop(horizontal, from.f_82480_ - to.f_82480_)
                || Math.abs(to.f_82480_ - Math.rint(to.f_82480_)) > SUPPORT_EPSILON
                || !strictSupport(pal, to)) return false;
        int samples = Math.max(1, Mth.m_14165_(horizontal / SEGMENT_SAMPLE_DISTANCE));
        // Starts at the current height so the first sample measures the column from where the body
        // is now.
        double previousPreview = from.f_82480_;
        for (int i = 0; i <= samples; i++) {
            double progress = i / (double) samples;
            double x = Mth.m_14139_(progress, from.f_82479_, to.f_82479_);
            double z = Mth.m_14139_(progress, from.f_82481_, to.f_82481_);
            double preview = dropStep(pal, x, z, to.f_82480_, previousPreview);
            if (!Double.isFinite(preview)) return false;
            // The diagonal corner points are dropped from the same previous height as the main
            // sample, so a corner that would need a climb also fails.
            if (i > 0
                    && Math.abs(to.f_82479_ - from.f_82479_) >= 1.0E-4D
                    && Math.abs(to.f_82481_ - from.f_82481_) >= 1.0E-4D) {
                double previousProgress = (i - 1.0D) / samples;
                if (!Double.isFinite(dropStep(pal, x,
                                Mth.m_14139_(previousProgress, from.f_82481_, to.f_82481_), to.f_82480_, previousPreview))
                        || !Double.isFinite(dropStep(pal,
                                Mth.m_14139_(previousProgress, from.f_82479_, to.f_82479_), z, to.f_82480_, previousPreview))) {
                    return false;
                }
            }
            // Carries this sample's landing height forward, so a later sample may stay on an owned
            // step reached earlier but may never rise above it by more than 0.02.
            previousPreview = preview;
        }
        return Math.abs(previousPreview - to.f_82480_) <= MIN_SUPPORT_OVERLAP;
    }

    /**
     * Returns the height the body would rest at above (x, z) when dropping from currentY toward
     * landingY, or NaN when the column cannot be passed.
     */
    private static double dropStep(
            PalEntity pal, double x, double z, double landingY, double currentY
    ) {
        double radius = pal.m_20205_() / 2.0D - SUPPORT_EPSILON;
        int minX = Mth.m_14107_(x - radius), maxX = Mth.m_14107_(x + radius);
        int minZ = Mth.m_14107_(z - radius), maxZ = Mth.m_14107_(z + radius);
        int groundY = Mth.m_14107_(landingY - SUPPORT_EPSILON);
        double support = landingY;
        for (int bx = minX; bx <= maxX; bx++) {
            for (int bz = minZ; bz <= maxZ; bz++) {
                BlockPos ground = new BlockPos(bx, groundY, bz);
                if (!pal.m_9236_().m_46805_(ground)) return Double.NaN;
                BlockState groundState = pal.m_9236_().m_8055_(ground);
                // The ground below the landing must be a full top face that is not a registered
                // structure block; a drop must land on plain ground.
                if (BaseStructureCells.registered(groundState)
                        || !groundState.m_60783_(pal.m_9236_(), ground, Direction.UP)) {
                    return Double.NaN;
                }
                // Scans from just above the landing ground up to the cell holding the current
                // feet; any fluid or non-owned collision in that column blocks the drop.
                for (int by = groundY + 1; by <= Mth.m_14107_(currentY + SUPPORT_EPSILON); by++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    if (!pal.m_9236_().m_46805_(pos)
                            || !pal.m_9236_().m_6425_(pos).m_76178_()) return Double.NaN;
                    BlockState state = pal.m_9236_().m_8055_(pos);
                    VoxelShape shape = state.m_60742_(pal.m_9236_(), pos, CollisionContext.m_82749_());
                    if (shape.m_83281_()) continue;
                    if (!BaseStructureCells.owned(pal.m_9236_(), pos, pal.getOwnerUUID())) {
                        return Double.NaN;
                    }
                    for (AABB local : shape.m_83299_()) {
                        // Only boxes overlapping the footprint horizontally count; edges that only
                        // touch are skipped.
                        if (local.f_82291_ + bx <= x - radius || local.f_82288_ + bx >= x + radius
                                || local.f_82293_ + bz <= z - radius
                                || local.f_82290_ + bz >= z + radius) continue;
                        double localSupport = by + local.f_82292_;
                        // A face above the incoming body height is not traversable.
                        if (localSupport > currentY + MIN_SUPPORT_OVERLAP) return Double.NaN;
                        // The highest owned face under the footprint becomes the resting height;
                        // for example an owned slab top at by + 0.5 lifts the support from
                        // landingY to that value if it is no higher than currentY + 0.02.
                        support = Math.max(support, localSupport);
                    }
                }
            }
        }
        Vec3 preview = new Vec3(x, support, z);
        if (!edgeSupported(pal, preview)) return Double.NaN;
        // The body box moved to the preview point is stretched upward by the drop height, so the
        // whole vertical sweep from the previous height down must be free of collisions and other
        // entities.
        AABB swept = pal.m_20191_().m_82383_(preview.m_82546_(pal.m_20182_()))
                .m_82363_(0.0D, Math.max(0.0D, currentY - support), 0.0D);
        return pal.m_9236_().m_45756_(pal, swept) && !peerBlocked(pal, swept) ? support : Double.NaN;
    }

    /** A short direct move to the work spot is allowed only when the destination has strict
     *  support and every sample along the way supports the full footprint; otherwise the
     *  worker falls back to pathfinding. */
    private static boolean directWorkApproach(PalEntity pal, Vec3 destination) {
        Vec3 start = pal.m_20182_();
        double distance = start.m_82554_(destination);
        // The motion rule limits distance, height change and current vertical motion before any
        // world checks are made.
        if (!BaseWorkerMotionRules.shortApproach(
                distance, start.f_82480_ - destination.f_82480_,
                pal.m_20184_().f_82480_, pal.m_20096_())
                || !strictSupport(pal, destination)) return false;
        int samples = Math.max(1, Mth.m_14165_(distance / SEGMENT_SAMPLE_DISTANCE));
        for (int i = 0; i <= samples; i++) {
            Vec3 step = start.m_165921_(destination, i / (double) samples);
            if (!edgeSupported(pal, step)) return false;
            // Corner points on diagonal moves are checked the same way as in recoverySegment.
            if (i != 0 && Math.abs(destination.f_82479_ - start.f_82479_) >= 1.0E-4D
                    && Math.abs(destination.f_82481_ - start.f_82481_) >= 1.0E-4D) {
                double previousProgress = (i - 1.0D) / samples;
                if (!edgeSupported(pal, new Vec3(step.f_82479_, step.f_82480_,
                                start.f_82481_ + (destination.f_82481_ - start.f_82481_) * previousProgress))
                        || !edgeSupported(pal, new Vec3(
                                start.f_82479_ + (destination.f_82479_ - start.f_82479_) * previousProgress,
                                step.f_82480_, step.f_82481_))) return false;
            }
        }
        return true;
    }

    private static boolean peerBlocked(PalEntity pal, Vec3 position) {
        // The body box is moved to the candidate position and shrunk by 0.015 so that entities
        // just touching it do not count.
        AABB limits = pal.m_20191_().m_82383_(position.m_82546_(pal.m_20182_())).m_82406_(0.015D);
        return peerBlocked(pal, limits);
    }

    private static boolean peerBlocked(PalEntity pal, AABB limits) {
        // Candidates are searched in the box grown by one block, skipping the worker itself, dead
        // entities and spectators.
        for (LivingEntity other : pal.m_9236_().m_6443_(LivingEntity.class,
                limits.m_82400_(1.0D), entity -> entity != pal && entity.m_6084_() && !entity.m_5833_())) {
            // Each other entity's box is stretched along its current velocity, so an entity about
            // to move into the space also blocks it.
            if (other.m_20191_().m_82369_(other.m_20184_()).m_82381_(limits)) return true;
        }
        return false;
    }

    static void approachWorkContact(PalEntity pal, Vec3 destination) {
        // Unrestricted form: every position passes the approach rule and no detours are offered.
        approachWorkContact(pal, destination, position -> true, List.of(),
                destination == null ? null : BaseWorkerPathfinder.surfaceAt(pal, BlockPos.m_274446_(destination)));
    }

    private static void approachWorkContact(
            PalEntity pal, Vec3 destination, Predicate<Vec3> approach, List<Vec3> detours,
            BaseWorkerPathfinder.Surface surface
    ) {
        if (destination == null) return;
        // The approach rule, detours and surface are stored first because edgeSupported reads them
        // from the intent during the direct check below.
        NavIntent intent = NAV_INTENTS.computeIfAbsent(pal, ignored -> new NavIntent());
        intent.approach = approach;
        intent.detours = detours;
        intent.surface = surface;
        // When the straight move is possible, pathfinding is stopped and the move controller aims
        // straight at the spot at speed 0.8.
        if (directWorkApproach(pal, destination)) {
            stopNavigation(pal);
            pal.m_21566_().m_6849_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.8D);
            return;
        }
        navigate(pal, destination, approach, detours, surface);
    }

    static void approachWorkContact(PalEntity pal, Vec3 destination, PalBaseSavedData.Station station) {
        // Station form: the station's work rules decide which positions count as inside the
        // approach, and give the staging points offered as detours when no direct path is allowed.
        approachWorkContact(pal, destination,
                candidate -> BaseWorkRuntime.approachInside(
                        station.kind.id(), station.facing, station.pos, candidate, destination),
                BaseWorkRuntime.detours(station.kind.id(), station.facing, station.pos, pal.m_20205_()),
                surface(pal, station));
    }

    private static BaseWorkerPathfinder.Surface surface(PalEntity pal, PalBaseSavedData.Station station) {
        return new BaseWorkerPathfinder.Surface(pal.getOwnerUUID(), station.id, station.pos);
    }

    /**
     * Looks for a nearby landing the worker can step to when stuck, or returns null. The worker
     * must be on the ground, settled vertically, and already standing on an owned structure face
     * with full-body support.
     */
    private static Vec3 recoveryLanding(PalEntity pal, Vec3 destination) {
        Vec3 position = pal.m_20182_();
        if (!pal.m_20096_() || Math.abs(pal.m_20184_().f_82480_) > BaseWorkerMotionRules.MAX_SETTLED_VERTICAL_SPEED
                || !registeredSupport(pal, position, false) || !edgeSupported(pal, position)) return null;
        PalBaseSavedData.Base base = PalBaseSavedData.get(pal.m_20194_()).bases.get(pal.getOwnerUUID());
        if (base == null) return null;
        // The whole-block height below the feet is tried first, then the exact current height.
        for (double y : new double[] { Math.floor(position.f_82480_), position.f_82480_ }) {
            Vec3 best = null;
            double score = Double.POSITIVE_INFINITY;
            // Candidates lie on a half-block grid from one block before the current block to 1.5
            // past it, six values per axis and 36 per height.
            for (double x = Mth.m_14107_(position.f_82479_) - 1.0D; x <= Mth.m_14107_(position.f_82479_) + 1.5D; x += 0.5D) {
                for (double z = Mth.m_14107_(position.f_82481_) - 1.0D; z <= Mth.m_14107_(position.f_82481_) + 1.5D; z += 0.5D) {
                    Vec3 candidate = new Vec3(x, y, z);
                    double travel = position.m_82554_(candidate);
                    // Candidates closer than 0.08 are skipped so the worker does not pick its own
                    // spot.
                    if (travel < 0.08D || travel > MAX_RECOVERY_DISTANCE || !base.contains(BlockPos.m_274446_(candidate))
                            || !strictSupport(pal, candidate) || !recoverySegment(pal, position, candidate)) continue;
                    // Travel dominates and distance to the destination breaks ties; travel 0.5
                    // with the destination 10 blocks away scores 0.5 + 0.05 × 10 = 1.0.
                    double candidateScore = travel + 0.05D
                            * Math.hypot(candidate.f_82479_ - destination.f_82479_, candidate.f_82481_ - destination.f_82481_);
                    if (candidateScore < score) { score = candidateScore; best = candidate; }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    static void navigate(PalEntity pal, Vec3 destination) {
        navigate(pal, destination, position -> true, List.of(),
                destination == null ? null : BaseWorkerPathfinder.surfaceAt(pal, BlockPos.m_274446_(destination)));
    }

    private static void navigate(
            PalEntity pal, Vec3 destination, Predicate<Vec3> approach, List<Vec3> detours,
            BaseWorkerPathfinder.Surface surface
    ) {
        if (destination == null) return;
        NavIntent intent = NAV_INTENTS.computeIfAbsent(pal, ignored -> new NavIntent());
        intent.approach = approach;
        intent.detours = detours;
        intent.surface = surface;
        // Tick count of the entity, used as the clock for every timestamp in the intent.
        int now = pal.f_19797_;
        // A destination outside the base or occupied by another entity is not pursued: navigation
        // stops and the move controller is aimed at the worker's own position with speed zero.
        if (!BaseDefenseService.contains(pal, destination) || peerBlocked(pal, destination)) {
            if (pal.m_21573_().m_26572_()) pal.m_21573_().m_26573_();
            pal.m_21566_().m_6849_(pal.m_20185_(), pal.m_20186_(), pal.m_20189_(), 0.0D);
            return;
        }
        // A new destination, more than 0.01 blocks from the last one, resets the intent;
        // requestedAt is backdated by 100 ticks so a path is requested on this same call.
        if (intent.destination == null
                || intent.destination.m_82557_(destination) > 1.0E-4D) {
            intent.destination = destination;
            intent.requestedAt = now - FAILED_PATH_RETRY_TICKS * 10;
            intent.progressedAt = now;
            intent.observed = pal.m_20182_();
            intent.recovery = null;
            intent.stopped = false;
        }
        // Moving more than 0.1 blocks (squared 0.01) since the last observation counts as progress
        // and restarts the stall timer.
        if (intent.observed == null || intent.observed.m_82557_(pal.m_20182_()) > 0.01D) {
            intent.observed = pal.m_20182_();
            intent.progressedAt = now;
        }
        // Clears the flag set by stopNavigation so a later stop call halts navigation again.
        if (intent.stopped) intent.stopped = false;
        // An active recovery move is finished once the worker stands within 0.1 blocks of it with
        // strict support, continued while its time lasts and its segment stays valid, and
        // otherwise dropped; either ending backdates requestedAt to force an immediate path
        // request.
        if (intent.recovery != null) {
            Vec3 recovery = intent.recovery;
            if (pal.m_20182_().m_82557_(recovery) < 0.01D && strictSupport(pal, pal.m_20182_())) {
                intent.recovery = null;
                intent.requestedAt = now - FAILED_PATH_RETRY_TICKS * 10;
            } else if (now < intent.recoveryUntil && recoverySegment(pal, pal.m_20182_(), recovery)) {
                pal.m_21566_().m_6849_(recovery.f_82479_, recovery.f_82480_, recovery.f_82481_, 1.0D);
                return;
            } else {
                intent.recovery = null;
                intent.requestedAt = now - FAILED_PATH_RETRY_TICKS * 10;
            }
        }
        // Stalled means a path is in progress, there has been no progress for 20 ticks on the
        // ground or 40 in the air, and at least 20 ticks have passed since the last request.
        boolean stalled = pal.m_21573_().m_26572_()
                && now - intent.progressedAt >= (pal.m_20096_() ? GROUND_STALL_TICKS : AIR_STALL_TICKS)
                && now - intent.requestedAt >= 20;
        // With no path in progress a new one is requested every FAILED_PATH_RETRY_TICKS; with a
        // path in progress only a stall triggers a retry.
        boolean shouldRetry = !pal.m_21573_().m_26572_()
                ? now - intent.requestedAt >= FAILED_PATH_RETRY_TICKS : stalled;
        if (!shouldRetry) return;
        if (stalled) {
            // A stalled worker first tries a recovery landing, stopping the current path so the
            // move controller is not overridden.
            Vec3 recovery = recoveryLanding(pal, destination);
            if (recovery != null) {
                pal.m_21573_().m_26573_();
                intent.recovery = recovery;
                intent.recoveryUntil = now + RECOVERY_TIMEOUT_TICKS;
                intent.requestedAt = now;
                pal.m_21566_().m_6849_(recovery.f_82479_, recovery.f_82480_, recovery.f_82481_, 1.0D);
                return;
            }
        }
        Path path = BaseWorkerPathfinder.find(pal, BlockPos.m_274446_(destination), intent.surface);
        // A path that leaves the base or breaks the approach rule is replaced by the best detour
        // path, which may be null.
        if (path == null || !permittedPath(pal, path, intent.approach)) {
            path = detourPath(pal, destination, intent);
        }
        // The permission check runs again because the detour result also replaces the first path
        // here.
        boolean accepted = path != null
                && permittedPath(pal, path, intent.approach)
                && pal.m_21573_().m_26536_(path, 1.0D);
        if (!accepted) {
            // When no path is accepted, a recovery landing is still tried, but navigation is not
            // stopped in this case.
            Vec3 recovery = recoveryLanding(pal, destination);
            if (recovery != null) {
                intent.recovery = recovery;
                intent.recoveryUntil = now + RECOVERY_TIMEOUT_TICKS;
                pal.m_21566_().m_6849_(recovery.f_82479_, recovery.f_82480_, recovery.f_82481_, 1.0D);
            }
        }
        // Both timestamps are reset so the next retry waits a full interval from this attempt.
        intent.requestedAt = now;
        intent.progressedAt = now;
    }

    static void stopNavigation(PalEntity pal) {
        // computeIfAbsent creates an intent when none exists, so the stopped flag can be recorded
        // for any worker.
        NavIntent intent = NAV_INTENTS.computeIfAbsent(pal, ignored -> new NavIntent());
        // An active recovery move is cancelled by aiming the move controller at the current
        // position with speed zero.
        if (intent.recovery != null) {
            intent.recovery = null;
            pal.m_21566_().m_6849_(pal.m_20185_(), pal.m_20186_(), pal.m_20189_(), 0.0D);
        }
        // The stopped flag stops navigation only on the first call after each navigate; later
        // calls return here.
        if (intent.stopped) return;
        if (pal.m_21573_().m_26572_()) pal.m_21573_().m_26573_();
        intent.stopped = true;
    }

    private static boolean permittedPath(PalEntity pal, Path path, Predicate<Vec3> approach) {
        // Checks only the nodes from the path's next index onward, since earlier nodes have
        // already been passed.
        for (int i = path.m_77399_(); i < path.m_77398_(); i++) {
            Vec3 node = path.m_77382_(pal, i);
            if (!BaseDefenseService.contains(pal, node) || !approach.test(node)) return false;
        }
        return true;
    }

    /**
     * Tries each detour staging point and returns the path with the lowest score, or null if none
     * qualifies.
     */
    private static Path detourPath(
            PalEntity pal, Vec3 destination, NavIntent intent
    ) {
        Path best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Vec3 staging : intent.detours) {
            // Staging points within 0.75 blocks (squared 0.5625) of the worker, outside the base,
            // without strict support or occupied by another entity are skipped.
            if (pal.m_20182_().m_82557_(staging) < 0.5625D
                    || !BaseDefenseService.contains(pal, staging)
                    || !strictSupport(pal, staging) || peerBlocked(pal, staging)) continue;
            Path path = BaseWorkerPathfinder.find(pal, BlockPos.m_274446_(staging), intent.surface);
            // A detour path must actually reach its staging point as well as stay permitted.
            if (path == null || !path.m_77403_() || !permittedPath(pal, path, intent.approach)) continue;
            // Path length in nodes plus 1.2 times the staging point's distance to the destination;
            // a 6-node path to a point 5 blocks from the destination scores 12.
            double score = path.m_77398_() + staging.m_82554_(destination) * 1.2D;
            if (score < bestScore) {
                best = path;
                bestScore = score;
            }
        }
        return best;
    }

    static void faceWorkContact(PalEntity pal, BaseStructureGeometry.WorkContact contact) {
        // Without a fixed yaw the worker turns toward the contact's aim point instead.
        if (contact.yaw() == null) {
            faceWorkContact(pal, contact.aim());
            return;
        }
        float yaw = contact.yaw();
        // Body yaw, head yaw and body rotation are all set so the worker faces the work at once.
        pal.m_146922_(yaw);
        pal.m_5616_(yaw);
        pal.f_20883_ = yaw;
    }

    static void faceWorkContact(PalEntity pal, Vec3 contact) {
        double dx = contact.f_82479_ - pal.m_20185_(), dz = contact.f_82481_ - pal.m_20189_();
        // A target within 0.01 blocks horizontally gives no usable direction, so the facing is
        // left unchanged.
        if (dx * dx + dz * dz < 1.0E-4D) return;
        // atan2(-dx, dz) in degrees turns the horizontal offset into yaw; a target straight along
        // +z gives 0 and one along +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        pal.m_146922_(yaw);
        pal.m_5616_(yaw);
        pal.f_20883_ = yaw;
    }

    /**
     * Navigation state for one worker, kept between calls in NAV_INTENTS.
     */
    private static final class NavIntent {
        Vec3 destination;
        /**
         * Starts at the minimum int so no retry interval appears to have passed until navigate
         * sets it.
         */
        int requestedAt = Integer.MIN_VALUE;
        int progressedAt = Integer.MIN_VALUE;
        /**
         * Position at the last observed progress, compared each call to detect stalls.
         */
        Vec3 observed;
        /**
         * Target of the active recovery move, or null when none is active.
         */
        Vec3 recovery;
        /**
         * Tick after which the active recovery move is abandoned.
         */
        int recoveryUntil;
        /**
         * Set by stopNavigation and cleared by navigate, so repeated stop calls stop the
         * navigation only once.
         */
        boolean stopped;
        /**
         * Approach rule and detours default to unrestricted and empty until an approach call
         * replaces them.
         */
        Predicate<Vec3> approach = position -> true;
        List<Vec3> detours = List.of();
        BaseWorkerPathfinder.Surface surface;
    }
}
