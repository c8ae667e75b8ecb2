/*
 * Runs a server-side climbing state machine for each player, kept in static maps keyed by UUID.
 * setInput stores clamped jump, strafe and forward values with a timestamp. Each server tick, tick
 * asks ClimbInputFreshness whether that input is still usable and then calls update. update
 * attaches to a wall once jump has been held for HOLD_TICKS, then hands each later tick to the
 * wall, mantle or corner step, and all of these move the player through drive. Start and end
 * transitions are queued for drainChanges, and ensureServer wipes all state when a different
 * server instance appears.
 */
package com.evbeza.common.player.climb;

import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.player.PalDodgeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Authoritative server-side free-roam climber. */
public final class PalClimbService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PalClimbService.class);
    /**
     * One entry per player UUID, created lazily by setInput and removed by tick once that UUID is
     * absent from the server's player list.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Scratch set rebuilt on every tick, used only to prune STATES at the end of that tick.
     */
    private static final Set<UUID> ONLINE = new HashSet<>();
    /**
     * Queue of attach and detach events appended by update and end, and emptied by drainChanges or
     * ensureServer.
     */
    private static final List<Change> CHANGES = new ArrayList<>();
    /**
     * Compared by reference in ensureServer, so a new server object resets every static
     * collection.
     */
    private static MinecraftServer serverIdentity;
    /**
     * Discards every delivery until installClientReceiver replaces it.
     */
    private static ClientReceiver clientReceiver = (id, active, phase, heading, mantle) -> { };
    /**
     * Number of ticks jump must be held before attaching; with jumpSince = 100 the earliest attach
     * is at now = 106.
     */
    private static final int HOLD_TICKS = 6;
    /**
     * Largest allowed distance between the last driven position and the current one before the
     * climb is dropped.
     */
    private static final double MAX_DISCONTINUITY = 2.0;

    /**
     * Must not be null, because deliverToClient calls the receiver without a check.
     */
    public static void installClientReceiver(ClientReceiver receiver) { clientReceiver = receiver; }

    public static void deliverToClient(UUID id, boolean active, String phase,
                                       float heading, float mantle) {
        clientReceiver.accept(id, active, phase, heading, mantle);
    }

    private PalClimbService() { }

    /**
     * Only records input; the movement itself happens later in tick, so several calls between
     * ticks leave just the last values.
     */
    public static void setInput(ServerPlayer player, boolean jump,
                                float strafe, float forward) {
        if (player == null || player.m_20194_() == null) return;
        ensureServer(player.m_20194_());
        State state = STATES.computeIfAbsent(
                player.m_20148_(), ignored -> new State());
        // Values up to 1.01 are tolerated and clamped below, so 1.005 becomes 1.0, while 1.02, NaN
        // or infinity cancel the climb.
        if (!Float.isFinite(strafe) || !Float.isFinite(forward)
                || Math.abs(strafe) > 1.01F || Math.abs(forward) > 1.01F) {
            // Malformed input: cancel the climb and mark the input as stale.
            end(player, state, false);
            state.lastInput = Long.MIN_VALUE;
            return;
        }
        state.jump = jump;
        state.strafe = Mth.m_14036_(strafe, -1.0F, 1.0F);
        state.forward = Mth.m_14036_(forward, -1.0F, 1.0F);
        // This timestamp is what ClimbInputFreshness compares with now to judge staleness.
        state.lastInput = player.m_20194_().m_129921_();
    }

    public static void tick(MinecraftServer server) {
        ensureServer(server);
        long now = server.m_129921_();
        // Cleared first so that the removeIf below sees only players listed on this tick.
        ONLINE.clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ONLINE.add(player.m_20148_());
            State state = STATES.get(player.m_20148_());
            if (state == null) continue;
            // The third argument tells the freshness check whether the player is actively in the
            // plain wall phase, the only phase a neutral hold applies to.
            ClimbInputFreshness.Mode freshness = ClimbInputFreshness.choose(
                    now, state.lastInput, state.active() && state.phase == Phase.WALL,
                    state.jump);
            if (freshness == ClimbInputFreshness.Mode.RELEASE) {
                if (state.active()) end(player, state, false);
                // Resetting jumpSince restarts the HOLD_TICKS count the next time input is fresh.
                state.jumpSince = Long.MIN_VALUE;
                continue;
            }
            // An exception in one player's step ends only that player's climb and is logged, so
            // the loop goes on to the remaining players.
            try {
                update(player, state, now,
                        freshness == ClimbInputFreshness.Mode.NEUTRAL_WALL_HOLD);
            } catch (RuntimeException exception) {
                end(player, state, false);
                LOGGER.warn("Evbeza climb interrupted for {}", player.m_6302_(),
                        exception);
            }
        }
        // Drops state for any UUID not seen in this tick's player list.
        STATES.keySet().removeIf(id -> !ONLINE.contains(id));
    }

    public static boolean isActive(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.active();
    }

    /**
     * Returns an unmodifiable copy and then clears the queue, so each event is handed out once.
     */
    public static List<Change> drainChanges() {
        List<Change> changes = List.copyOf(CHANGES);
        CHANGES.clear();
        return changes;
    }

    /**
     * Builds attach events for all active climbers without touching the queue.
     */
    public static List<Change> snapshot() {
        List<Change> result = new ArrayList<>();
        for (Map.Entry<UUID, State> entry : STATES.entrySet()) {
            if (entry.getValue().active()) result.add(new Change(entry.getKey(), true));
        }
        return result;
    }

    public static Visual visual(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        if (state == null || !state.active()) return new Visual("idle", 0.0F, 0.0F);
        float mantle = 0.0F;
        // Mantle progress is split into 0.6 for the lift leg and 0.4 for the move to the landing.
        // With liftLength 1 and length 2, traveled 0.5 gives 0.3 and traveled 1.5 gives 0.6 + 0.4
        // × 0.5 = 0.8.
        if (state.phase == Phase.MANTLE && state.mantle != null
                && state.mantle.length > 0.0) {
            Mantle route = state.mantle;
            mantle = route.traveled < route.liftLength && route.liftLength > 0.0
                    ? (float) (0.6 * route.traveled / route.liftLength)
                    : (float) (0.6 + 0.4 * Math.min(1.0,
                    (route.traveled - route.liftLength)
                            / Math.max(0.001, route.length - route.liftLength)));
        }
        return new Visual(state.phase.name().toLowerCase(Locale.ROOT),
                state.heading, Mth.m_14036_(mantle, 0.0F, 1.0F));
    }

    /**
     * Through end this also sets needsRelease, so jump must be released before the player can
     * attach again.
     */
    public static void cancel(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        if (state != null) end(player, state, false);
    }

    /**
     * Removes the state without queuing a detach event.
     */
    public static void leave(ServerPlayer player) {
        STATES.remove(player.m_20148_());
    }

    private static void ensureServer(MinecraftServer server) {
        if (serverIdentity == server) return;
        STATES.clear();
        ONLINE.clear();
        CHANGES.clear();
        serverIdentity = server;
    }

    /**
     * Checks run in this order: jump released, eligibility, attaching, leash checks, neutral hold,
     * stamina, then the step for the current phase.
     */
    private static void update(ServerPlayer player, State state,
                               long now, boolean neutralWallHold) {
        if (!state.jump) {
            if (state.active()) end(player, state, false);
            // Releasing jump is the only place that clears needsRelease, which re-arms attaching.
            state.needsRelease = false;
            state.jumpSince = Long.MIN_VALUE;
            return;
        }
        if (!eligible(player)) {
            if (state.active()) end(player, state, false);
            state.jumpSince = Long.MIN_VALUE;
            return;
        }
        if (!state.active()) {
            // After any end, attaching waits here until jump has been released once.
            if (state.needsRelease) return;
            if (state.jumpSince == Long.MIN_VALUE) state.jumpSince = now;
            if (now - state.jumpSince < HOLD_TICKS) return;

            ServerLevel level = player.m_284548_();
            ClimbGeometry.Space space = new ClimbGeometry.Space(level, player);
            Vec3 position = player.m_20182_();
            ClimbGeometry.Attachment attached =
                    space.findWall(position, player.m_146908_());
            // findAirLedge is tried only when no wall was found and m_20096_ returns false.
            if (attached == null && !player.m_20096_()) {
                attached = space.findAirLedge(position, player.m_146908_());
            }
            if (attached == null) return;
            state.wall = attached.wall();
            // The anchor must be set before beginMantle below, because it measures the lift leg
            // from state.anchor.
            state.anchor = position;
            state.dimension = level.m_46472_();
            state.heading = ClimbGeometry.wallYaw(state.wall);
            state.phase = Phase.WALL;
            CHANGES.add(new Change(player.m_20148_(), true));
            // Hold height and stall counters restart with each new attachment, and only here.
            state.holdY = position.f_82480_;
            state.wasVertical = false;
            state.commandedTicks = 0;
            state.commandedDistance = 0.0;
            if (attached.mantle() != null) beginMantle(state, attached.mantle(), now);
        }
        // Guards against an attachment that did not leave the state active.
        if (!state.active()) return;

        Vec3 position = player.m_20182_();
        // Drops the climb on a dimension change, on a jump of more than MAX_DISCONTINUITY from the
        // last driven position, or when the player is more than 0.8 in front of the wall plane.
        if (state.anchor == null || state.wall == null
                || player.m_9236_().m_46472_() != state.dimension
                || position.m_82554_(state.anchor) > MAX_DISCONTINUITY
                || state.wall.dot(position) - state.wall.plane()
                > 0.8) {
            end(player, state, false);
            return;
        }

        ClimbGeometry.Space space =
                new ClimbGeometry.Space(player.m_284548_(), player);
        // The neutral hold is handled before the stamina charge below; holdWall charges stamina
        // itself through the supplier it passes to authorizeWallHold.
        if (neutralWallHold) {
            holdWall(player, state, space);
            return;
        }
        // Every active, non-resting tick costs climb stamina.
        if (!PalDodgeService.consumeClimbStamina(player)) {
            end(player, state, false);
            return;
        }
        // Turns the clamped input into a per-tick displacement relative to the current wall.
        Vec3 delta = ClimbGeometry.climbDelta(state.strafe, state.forward, state.wall);
        switch (state.phase) {
            case WALL -> wall(player, state, space, delta, now);
            case MANTLE -> mantle(player, state, space, delta, now);
            case CORNER -> corner(player, state, space, now);
            default -> { }
        }
    }

    /** Neutral key or predictive input loss: hold the current anchor. */
    private static void holdWall(ServerPlayer player, State state,
                                 ClimbGeometry.Space space) {
        Vec3 position = player.m_20182_();
        // Only the WALL phase can rest; a neutral tick during a mantle or a corner ends the climb.
        if (state.phase != Phase.WALL || !ClimbInputFreshness.authorizeWallHold(
                space.clearBody(position),
                space.wallSupported(position, state.wall),
                () -> PalDodgeService.consumeClimbStamina(player))) {
            end(player, state, false);
            return;
        }
        // Resting hold: the current height becomes the new hold height.
        state.holdY = position.f_82480_;
        state.wasVertical = false;
        // A zero request still presses the player into the wall, because wallVelocity adds 0.14
        // against the wall normal.
        if (drive(player, state, wallVelocity(state.wall, 0.0D, 0.0D, 0.0D)) < 0.0D) {
            end(player, state, false);
        }
    }

    private static void wall(ServerPlayer player, State state,
                             ClimbGeometry.Space space, Vec3 delta, long now) {
        Vec3 position = player.m_20182_();
        if (!space.wallSupported(position, state.wall)) {
            end(player, state, false);
            return;
        }
        // Moving downward while m_20096_ returns true, or with floor within the step plus 0.06
        // below, ends the climb with true passed to end.
        if (delta.f_82480_ < 0.0D
                && (player.m_20096_() || space.floorBelow(position,
                        Math.abs(delta.f_82480_) + 0.06D) != null)) {
            end(player, state, true);
            return;
        }
        // Upward input checks for a ledge first, and a mantle found here replaces this tick's wall
        // movement.
        if (delta.f_82480_ > 0.0D) {
            ClimbGeometry.MantlePlan plan = space.findMantle(position, state.wall);
            if (plan != null) {
                beginMantle(state, plan, now);
                return;
            }
        }

        boolean vertical = Math.abs(delta.f_82480_) > 1.0E-6D;
        // holdY follows the player during vertical movement and for one tick after it, then stays
        // fixed as the height to settle back to.
        if (vertical || state.wasVertical) state.holdY = position.f_82480_;
        state.wasVertical = vertical;
        // Without vertical input, ease back toward the held height.
        double settle = vertical ? 0.0D : Mth.m_14008_(
                0.6D * (state.holdY - position.f_82480_), -0.06D, 0.06D);
        Vec3 target = position.m_82549_(delta);
        Vec3 move;
        if (space.wallSupported(target, state.wall) && space.clearPath(position, target)) {
            move = wallVelocity(state.wall, delta.f_82480_ + settle, delta.f_82479_, delta.f_82481_);
        } else if (delta.f_82480_ < 0.0D && !space.wallSupported(target, state.wall)) {
            end(player, state, false);
            return;
        } else {
            // Otherwise sideways or upward movement that is blocked tries to wrap around a corner,
            // and the first corner step runs on this same tick.
            ClimbGeometry.CornerPlan corner = space.findCorner(
                    position, state.wall, state.strafe);
            if (corner != null) {
                beginCorner(state, corner, position, now);
                corner(player, state, space, now);
                return;
            }
            // With no corner found, the player only settles vertically and keeps pressing into the
            // wall.
            move = wallVelocity(state.wall, settle, 0.0D, 0.0D);
        }
        double travel = drive(player, state, move);
        if (travel < 0.0D) {
            end(player, state, false);
            return;
        }
        // Stall check: after 30 ticks with input of more than 0.08, less than 0.03 blocks moved in
        // total ends the climb. The counters are cumulative since the attach, not reset per stall.
        if (Math.abs(delta.f_82479_) + Math.abs(delta.f_82480_) > 0.08D) {
            state.commandedTicks++;
            state.commandedDistance += travel;
            if (state.commandedTicks >= 30
                    && state.commandedDistance < 0.03D) {
                // Sustained input without real progress: let go.
                end(player, state, false);
            }
        }
    }

    /**
     * Requires state.anchor to be non-null. The route length is the anchor-to-lift leg plus the
     * lift-to-landing leg.
     */
    private static void beginMantle(State state, ClimbGeometry.MantlePlan plan, long now) {
        double liftLength = state.anchor.m_82554_(plan.lift());
        Mantle route = new Mantle();
        route.start = state.anchor;
        route.lift = plan.lift();
        route.land = plan.land();
        route.liftLength = liftLength;
        route.length = liftLength + plan.lift().m_82554_(plan.land());
        route.lastProgress = now;
        state.mantle = route;
        state.phase = Phase.MANTLE;
    }

    private static void mantle(ServerPlayer player, State state,
                               ClimbGeometry.Space space, Vec3 delta, long now) {
        Mantle route = state.mantle;
        // The mantle is abandoned after more than 30 ticks without progress, or once the landing
        // point no longer has floor within 0.05 below it.
        if (route == null || now - route.lastProgress > 30L
                || space.floorBelow(route.land, 0.05D) == null) {
            end(player, state, false);
            return;
        }
        Vec3 position = player.m_20182_();
        // The sign of the vertical input (-1, 0 or 1) picks pause, advance or reverse, and later
        // scales traveled.
        int vertical = Double.compare(delta.f_82480_, 0.0D);
        if (vertical == 0) {
            // No vertical input: pause the mantle in place.
            route.lastProgress = now;
            if (drive(player, state, new Vec3(0.0D, 0.0D, 0.0D)) < 0.0D) {
                end(player, state, false);
            }
            return;
        }
        Vec3 move;
        if (vertical > 0) {
            // Rise until the feet clear the lift point, then move over to the landing.
            double clearY = route.lift.f_82480_ + 0.06D;
            // Rises at 0.14 per tick until the current height reaches clearY, and only then moves
            // across to the landing.
            if (!route.over) {
                move = new Vec3(0.0D, 0.14D, 0.0D);
                if (position.f_82480_ >= clearY) route.over = true;
            } else {
                double dx = route.land.f_82479_ - position.f_82479_;
                double dz = route.land.f_82481_ - position.f_82481_;
                double distance = Math.hypot(dx, dz);
                double settle = Mth.m_14008_(
                        0.6D * (clearY - position.f_82480_),
                        -0.06D,
                        0.06D);
                // For example, a landing 0.5 away gives 0.5 × 2 = 1.0, which is clamped to the top
                // speed of 0.14.
                double mantleSpeed = Math.min(0.14D,
                        Math.max(0.04D,
                                distance * 2.0D));
                move = distance > 1.0E-6D ? new Vec3(
                        dx / distance * mantleSpeed, settle,
                        dz / distance * mantleSpeed)
                        : new Vec3(0.0D, settle, 0.0D);
                // Within 0.10 of the landing, horizontal velocity is zeroed with the vertical part
                // kept, and the climb ends as a finished mantle.
                if (distance <= 0.10D) {
                    player.m_20334_(0.0D, player.m_20184_().f_82480_, 0.0D);
                    player.f_19864_ = true;
                    end(player, state, true);
                    return;
                }
            }
        } else {
            // Reversing retraces the route: back to the lift point while over, otherwise back to
            // the start.
            Vec3 goal = route.over ? route.lift : route.start;
            Vec3 direction = ClimbGeometry.heading(position, goal);
            move = direction == null ? new Vec3(0.0D, 0.0D, 0.0D)
                    : direction.m_82490_(0.14D)
                    .m_82520_(0.0D, 0.0D, 0.0D);
            double distance = position.m_82554_(goal);
            // Reaching the lift point returns to the rising leg, and reaching the start returns to
            // the WALL phase, provided the wall still supports the player.
            if (distance <= 0.1D) {
                if (route.over) route.over = false;
                else {
                    state.mantle = null;
                    state.phase = Phase.WALL;
                    if (!space.wallSupported(position, state.wall)) end(player, state, false);
                    return;
                }
            }
        }
        Vec3 target = position.m_82520_(move.f_82479_, move.f_82480_ - 0.0D, move.f_82481_);
        if (!space.clearPath(position, target)) {
            end(player, state, false);
            return;
        }
        double travel = drive(player, state, move);
        if (travel < 0.0D) {
            end(player, state, false);
            return;
        }
        // Rising adds and reversing subtracts travel, clamped to [0, length]; visual reads this
        // value for its progress.
        route.traveled = Mth.m_14008_(route.traveled + vertical * travel,
                0.0D, route.length);
        // The mantle timeout is refreshed only by real movement of more than 0.001.
        if (travel > 0.001D) route.lastProgress = now;
    }

    /**
     * Resets the anchor to the current position, so drive's travel measures movement from the
     * corner start.
     */
    private static void beginCorner(State state, ClimbGeometry.CornerPlan plan,
                                    Vec3 position, long now) {
        Corner route = new Corner();
        route.wall = plan.wall();
        route.turn = plan.turn();
        route.land = plan.land();
        route.started = now;
        route.heading = ClimbGeometry.wallYaw(state.wall);
        // angle is the wrapped yaw change from the old wall to the new one, and heading is
        // interpolated across it as the route progresses.
        route.angle = ClimbGeometry.wrapYaw(ClimbGeometry.wallYaw(plan.wall()) - route.heading);
        route.length = position.m_82554_(plan.turn()) + plan.turn().m_82554_(plan.land());
        state.anchor = position;
        state.corner = route;
        state.phase = Phase.CORNER;
    }

    private static void corner(ServerPlayer player, State state,
                               ClimbGeometry.Space space, long now) {
        Corner route = state.corner;
        // Unlike the mantle, this timeout counts 30 ticks from the start of the corner, whatever
        // progress is made.
        if (route == null || now - route.started > 30L
                || !space.wallSupported(route.land, route.wall)) {
            end(player, state, false);
            return;
        }
        Vec3 position = player.m_20182_();
        Vec3 goal = route.over ? route.land : route.turn;
        // Before switching to the landing leg, both the path to the turn point and the leg from
        // turn to landing must be clear.
        if (!space.clearPath(position, goal) || !route.over && !space.clearPath(route.turn, route.land)) {
            end(player, state, false);
            return;
        }
        // For example, a route of length 2 turning through 90 gives 2 × 12 / 135 ≈ 0.178, which is
        // passed to ClimbCornerServo with a base speed of 0.11.
        double angularSpeed = route.length * 12.0D / Math.max(1.0D,
                Math.abs(route.angle) * 1.5D);
        double distance = position.m_82554_(goal);
        double speed = ClimbCornerServo.speed(0.11D, angularSpeed,
                distance);
        Vec3 direction = ClimbGeometry.heading(position, goal);
        Vec3 move = direction == null ? new Vec3(0.0D, 0.0D, 0.0D)
                : direction.m_82490_(speed).m_82520_(0.0D, 0.0D, 0.0D);
        if (!space.clearPath(position, position.m_82520_(move.f_82479_,
                move.f_82480_
                - 0.0D, move.f_82481_))) {
            end(player, state, false);
            return;
        }
        double travel = drive(player, state, move);
        if (travel < 0.0D) {
            end(player, state, false);
            return;
        }
        route.traveled = Math.min(route.length, route.traveled + travel);
        double progress = Math.min(1.0D, route.traveled / Math.max(0.001D, route.length));
        // Smoothstep easing of the heading; progress 0.25 gives 0.15625 and progress 0.5 gives
        // 0.5.
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        state.heading = (float) (route.heading + route.angle * smooth);
        // The turn point needs a tight 0.02 tolerance, while the landing accepts 0.1.
        double arrival = route.over ? 0.1D : 0.02D;
        if (distance <= arrival) {
            if (route.over) {
                state.wall = route.wall;
                state.corner = null;
                state.phase = Phase.WALL;
            } else if (space.clearPath(position, route.land)) route.over = true;
        }
    }

    /**
     * Adds a 0.14 push against the wall normal to the horizontal parts; with normal (1,0,0) and
     * horizontalX 0.1 the result's x is -0.04.
     */
    private static Vec3 wallVelocity(ClimbGeometry.Wall wall,
                                     double vertical, double horizontalX,
                                     double horizontalZ) {
        return new Vec3(horizontalX - wall.normal().m_122429_()
                * 0.14D,
                vertical + 0.0D,
                horizontalZ - wall.normal().m_122431_() * 0.14D);
    }

    /**
     * Returns -1 for a non-finite request or one longer than 1 per tick. Otherwise it returns the
     * distance from the previous anchor to the current position and makes the current position the
     * new anchor.
     */
    private static double drive(ServerPlayer player, State state, Vec3 requested) {
        if (!ClimbGeometry.finite(requested)
                || requested.m_82556_() > 1.0D) {
            return -1.0D;
        }
        // For example, an anchor at y 64.0 and a position at y 64.1 report a travel of 0.1, the
        // movement actually made since the last drive.
        double travel = state.anchor == null ? 0.0D : state.anchor.m_82554_(player.m_20182_());
        state.anchor = player.m_20182_();
        player.m_20256_(requested);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        return travel;
    }

    /**
     * Every condition must hold. Besides the player checks, a dodge in progress in PalDodgeService
     * or a freeze in PalFreezeService blocks climbing.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && !player.m_150110_().f_35935_
                && !player.m_21255_() && !player.m_6069_() && !player.m_20072_()
                && !player.m_20159_() && !player.m_5803_() && !player.m_6147_()
                && !PalDodgeService.isActive(player)
                && !PalFreezeService.isFrozen(player)
                && player.f_20916_ == 0
                && player.f_36096_ == player.f_36095_;
    }

    /**
     * Always sets needsRelease, even when not climbing, but queues a detach event only when the
     * state was active.
     */
    private static void end(ServerPlayer player, State state, boolean jumped) {
        boolean wasActive = state.active();
        state.phase = Phase.IDLE;
        state.wall = null;
        state.mantle = null;
        state.corner = null;
        state.anchor = null;
        state.jumpSince = Long.MIN_VALUE;
        state.needsRelease = true;
        if (wasActive) player.f_19789_ = 0.0F;
        if (wasActive) CHANGES.add(new Change(player.m_20148_(), false));
    }

    public record Change(UUID playerId, boolean active) { }

    /**
     * phase is the lowercase Phase name, heading is in degrees as built by ClimbGeometry, and
     * mantleProgress is clamped to [0, 1].
     */
    public record Visual(String phase, float heading, float mantleProgress) { }

    @FunctionalInterface
    public interface ClientReceiver {
        void accept(UUID playerId, boolean active, String phase,
                    float heading, float mantleProgress);
    }

    private enum Phase { IDLE, WALL, MANTLE, CORNER }

    private static final class State {
        private Phase phase = Phase.IDLE;
        private boolean jump;
        /**
         * Set by every end and cleared only when a tick sees jump released.
         */
        private boolean needsRelease;
        private float strafe;
        private float forward;
        /**
         * Long.MIN_VALUE marks input that has never arrived or was rejected.
         */
        private long lastInput = Long.MIN_VALUE;
        /**
         * Tick at which the current unbroken jump hold began, or Long.MIN_VALUE when no hold is
         * being counted.
         */
        private long jumpSince = Long.MIN_VALUE;
        private ResourceKey<Level> dimension;
        /**
         * Last position passed through drive, used both for the leash distance and to measure
         * travel.
         */
        private Vec3 anchor;
        private ClimbGeometry.Wall wall;
        private Mantle mantle;
        private Corner corner;
        /**
         * Height the wall phase eases back to when there is no vertical input.
         */
        private double holdY;
        private boolean wasVertical;
        private float heading;
        private int commandedTicks;
        private double commandedDistance;

        /**
         * Requires a phase other than IDLE plus a wall and an anchor, so clearing any one of them
         * makes the player count as inactive.
         */
        private boolean active() {
            return phase != Phase.IDLE && wall != null && anchor != null;
        }
    }

    /**
     * Route start, then lift, then land. over becomes true once the player's height reaches the
     * lift height plus 0.06, and traveled is the signed progress along length.
     */
    private static final class Mantle {
        private Vec3 start;
        private Vec3 lift;
        private Vec3 land;
        private boolean over;
        private long lastProgress;
        private double traveled;
        private double liftLength;
        private double length;
    }

    /**
     * heading is the yaw at the corner's start and angle the wrapped change to the new wall. over
     * switches the goal from turn to land.
     */
    private static final class Corner {
        private ClimbGeometry.Wall wall;
        private Vec3 turn;
        private Vec3 land;
        private long started;
        private boolean over;
        private float heading;
        private float angle;
        private double traveled;
        private double length;
    }
}
