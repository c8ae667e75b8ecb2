/*
 * Keeps per-player stamina and a short dodge roll on the server, in static maps keyed by player
 * UUID. tick() runs once per call for every listed player: it refills stamina, reads a double tap
 * of the m_6144_ input, starts a roll that overrides horizontal velocity, and ends the roll on
 * timeout or when a check fails. Roll starts and ends are queued as Change records that
 * drainChanges hands out once; snapshot rebuilds the active ones from current state.
 * consumeClimbStamina draws from the same stamina pool, and ensureServer wipes everything whenever
 * a different server instance appears.
 */
package com.evbeza.common.player;

import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.player.climb.PalClimbService;
import com.evbeza.common.progression.PalTrainerAttributeRules;
import com.evbeza.common.progression.PalTrainerAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PalDodgeService {
    /**
     * Starts as a no-op so deliverToClient can run before installClientReceiver has been called.
     */
    private static ClientReceiver clientReceiver = (id, active, age, heading) -> { };

    /**
     * COST, DURATION, COOLDOWN and REGEN_DELAY are counted in the same units as now; COOLDOWN (16)
     * exceeds DURATION (12), so a new roll can never start while one is running.
     */
    private static final int COST = 33;
    private static final int DURATION = 12;
    private static final int COOLDOWN = 16;
    private static final int REGEN_DELAY = 20;
    private static final double REGEN_PER_TICK = 1.5D;
    private static final double CLIMB_COST_PER_TICK = 0.5D;
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Set<UUID> SEEN = new HashSet<>();
    private static final List<Change> CHANGES = new ArrayList<>();
    private static MinecraftServer activeServer;

    private PalDodgeService() {
    }

    public static void tick(MinecraftServer server) {
        ensureServer(server);
        long now = server.m_129921_();
        // Only players reached in this loop are kept by the removeIf below; anyone absent from the
        // list loses stamina and roll state.
        SEEN.clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID id = player.m_20148_();
            SEEN.add(id);
            State state = STATES.computeIfAbsent(id, ignored -> new State());
            // Stamina is brought up to date before the tap logic, so start() checks its cost
            // against the refilled value.
            advance(state, now);
            // Two short sneak taps in quick succession start a roll.
            boolean held = player.m_6144_();
            if (held && !state.held) {
                state.sneakDown = now;
            }
            // On release the press must have lasted 0 to 6, and the gap since the previous
            // qualifying release must be 1 to 8. For example, releases at 100 and 105 with short
            // presses start a roll; lastTap is then reset so a third tap begins a new pair. If
            // sneakDown is still Long.MIN_VALUE, now minus it wraps negative and the press is
            // rejected.
            if (!held && state.held) {
                long duration = now - state.sneakDown;
                state.sneakDown = Long.MIN_VALUE;
                if (duration >= 0L && duration <= 6L) {
                    long gap = state.lastTap == Long.MIN_VALUE ? Long.MAX_VALUE : now - state.lastTap;
                    if (gap >= 1L && gap <= 8L) {
                        state.lastTap = Long.MIN_VALUE;
                        start(player, state, now);
                    } else {
                        state.lastTap = now;
                    }
                } else {
                    state.lastTap = Long.MIN_VALUE;
                }
            }
            state.held = held;
            if (state.roll != null) {
                Roll roll = state.roll;
                // The roll ends at age DURATION, when canDodge fails, when the dimension changes,
                // or when the distance check against lastPosition exceeds 4.0.
                if (now >= roll.started + DURATION
                        || !canDodge(player)
                        || player.m_9236_().m_46472_() != roll.dimension
                        || player.m_20182_().m_82554_(roll.lastPosition) > 4.0D) {
                    state.roll = null;
                    CHANGES.add(new Change(id, false, 0, 0.0F));
                } else {
                    int age = (int) (now - roll.started);
                    // Speed falls linearly from 0.78 at age 0 to 0.32 at age 11 and then holds.
                    // For example, age 5 gives 0.78 - 0.46*5/11 ≈ 0.571.
                    double speed = 0.78D + (-0.46D * Math.min(1.0D, age / 11.0D));
                    var velocity = player.m_20184_();
                    // Only X and Z are replaced by the stored unit direction times speed, so the
                    // vertical component is left as it was.
                    player.m_20334_(roll.directionX * speed, velocity.f_82480_, roll.directionZ * speed);
                    player.f_19864_ = true;
                    // Refreshing lastPosition every pass means the 4.0 check compares consecutive
                    // passes rather than the start point.
                    roll.lastPosition = player.m_20182_();
                }
            }
        }
        STATES.keySet().removeIf(id -> !SEEN.contains(id));
    }

    private static void advance(State state, long now) {
        // A new State has lastTick 0; setting it to now keeps the first pass from counting the
        // whole counter as regen time.
        if (state.lastTick == 0L) {
            state.lastTick = now;
        }
        // Regen counts only time past both lastTick and regenAt. For example, with lastTick 110,
        // regenAt 120 and now 125, delta is 5 and stamina rises by 7.5, capped at 100.
        long delta = Math.max(0L, now - Math.max(state.lastTick, state.regenAt));
        if (delta > 0L) {
            state.stamina = Math.min(100.0D, state.stamina + delta * REGEN_PER_TICK);
        }
        state.lastTick = now;
    }

    private static void start(ServerPlayer player, State state, long now) {
        if (player.m_7500_()) {
            state.stamina = 100.0D;
        }
        // The base cost of 33 is divided by the STAMINA multiplier, so a multiplier of 1.5 gives
        // 22.
        double cost = COST / staminaEfficiency(player);
        if (!canDodge(player) || state.roll != null || now < state.readyAt
                || (!player.m_7500_() && state.stamina < cost)) {
            return;
        }
        var velocity = player.m_20184_();
        double length = Math.hypot(velocity.f_82479_, velocity.f_82481_);
        Roll roll = new Roll();
        roll.started = now;
        // Direction comes from horizontal velocity when its length exceeds 0.015; otherwise it
        // comes from the m_146908_ angle, via -sin and cos.
        if (length > 0.015D) {
            roll.directionX = velocity.f_82479_ / length;
            roll.directionZ = velocity.f_82481_ / length;
        } else {
            double radians = Math.toRadians(player.m_146908_());
            roll.directionX = -Math.sin(radians);
            roll.directionZ = Math.cos(radians);
        }
        roll.dimension = player.m_9236_().m_46472_();
        // atan2(-x, z) inverts the fallback formula, so heading matches the angle the direction
        // was built from.
        roll.heading = (float) Math.toDegrees(Math.atan2(-roll.directionX, roll.directionZ));
        roll.lastPosition = player.m_20182_();
        state.roll = roll;
        CHANGES.add(new Change(player.m_20148_(), true, 0, roll.heading));
        if (!player.m_7500_()) {
            state.stamina -= cost;
        }
        state.readyAt = now + COOLDOWN;
        state.regenAt = now + REGEN_DELAY;
    }

    private static boolean canDodge(ServerPlayer player) {
        // Each check must pass both to start a roll and to keep it going, including not being
        // active in PalClimbService and not frozen in PalFreezeService.
        return player.m_6084_()
                && player.m_20096_()
                && !player.m_150110_().f_35935_
                && !player.m_21255_()
                && !player.m_20072_()
                && !player.m_20159_()
                && !player.m_5803_()
                && !player.m_5833_()
                && !player.m_6147_()
                && !PalClimbService.isActive(player)
                && !PalFreezeService.isFrozen(player)
                && player.f_36096_ == player.f_36095_;
    }

    public static boolean protects(ServerPlayer player, DamageSource source) {
        State state = STATES.get(player.m_20148_());
        if (state == null || state.roll == null) {
            return false;
        }
        long age = player.m_20194_().m_129921_() - state.roll.started;
        // Protection covers only ages 1 to 6 of the roll and repeats tick's dimension and distance
        // checks.
        if (age < 1L || age >= 7L || !canDodge(player) || player.m_9236_().m_46472_() != state.roll.dimension
                || player.m_20182_().m_82554_(state.roll.lastPosition) > 4.0D) {
            return false;
        }
        // Only sources with the DamageTypeTags tag, or whose m_7639_ is a LivingEntity identical
        // to m_7640_, are blocked.
        return source.m_269533_(DamageTypeTags.f_268524_)
                || source.m_7639_() instanceof LivingEntity && source.m_7640_() == source.m_7639_();
    }

    public static int stamina(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        // A player with no state reads as full stamina; the value is rounded to the nearest whole
        // number.
        return state == null ? 100 : (int) Math.round(state.stamina);
    }

    public static boolean consumeClimbStamina(ServerPlayer player) {
        // ensureServer and advance run here too, so climbing works before tick has run and is
        // charged after any pending regen.
        ensureServer(player.m_20194_());
        State state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
        long now = player.m_20194_().m_129921_();
        advance(state, now);
        if (player.m_7500_()) {
            state.stamina = 100.0D;
            return true;
        }
        // regenAt moves forward on every call, even a denied one, so regen resumes only
        // REGEN_DELAY after the last climb attempt.
        state.regenAt = now + REGEN_DELAY;
        double cost = CLIMB_COST_PER_TICK / staminaEfficiency(player);
        if (state.stamina < cost) {
            // When stamina cannot cover the cost it drops to 0 and the attempt is counted as
            // denied.
            state.stamina = 0.0D;
            state.climbDenied += 1L;
            return false;
        }
        state.stamina = Math.max(0.0D, state.stamina - cost);
        state.climbCharges += 1L;
        return true;
    }

    private static double staminaEfficiency(ServerPlayer player) {
        return PalTrainerAttributes.multiplier(player, PalTrainerAttributeRules.Stat.STAMINA);
    }

    public static double staminaExact(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state == null ? 100.0D : state.stamina;
    }

    public record StaminaInspection(double value, long tick, long regenAt, long climbCharges, long climbDenied) {
    }

    public static StaminaInspection staminaInspection(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        // With no state, reports full stamina and zero counters.
        return state == null
                ? new StaminaInspection(100.0D, 0L, 0L, 0L, 0L)
                : new StaminaInspection(state.stamina, state.lastTick, state.regenAt,
                        state.climbCharges, state.climbDenied);
    }

    /**
     * The maps are static and outlive a server, so a new server instance discards all player state
     * and queued changes.
     */
    private static void ensureServer(MinecraftServer server) {
        if (activeServer == server) {
            return;
        }
        activeServer = server;
        STATES.clear();
        CHANGES.clear();
    }

    public static boolean isActive(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.roll != null;
    }

    public static Visual visual(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        // State left from another server instance reads as inactive.
        if (state == null || state.roll == null || player.m_20194_() != activeServer) {
            return new Visual(false, 0, 0.0F);
        }
        Roll roll = state.roll;
        return new Visual(true, (int) Math.max(0L, player.m_20194_().m_129921_() - roll.started), roll.heading);
    }

    public static List<Change> drainChanges() {
        // Copies and then clears, so each queued change is handed out exactly once.
        List<Change> changes = List.copyOf(CHANGES);
        CHANGES.clear();
        return changes;
    }

    /**
     * Builds changes from active rolls with their current age and leaves CHANGES untouched; it is
     * empty until a server has been seen.
     */
    public static List<Change> snapshot() {
        List<Change> changes = new ArrayList<>();
        if (activeServer == null) {
            return changes;
        }
        for (ServerPlayer player : activeServer.m_6846_().m_11314_()) {
            Visual pose = visual(player);
            if (pose.active()) {
                changes.add(new Change(player.m_20148_(), true, pose.age(), pose.heading()));
            }
        }
        return changes;
    }

    public static void installClientReceiver(ClientReceiver receiver) {
        clientReceiver = receiver;
    }

    public static void deliverToClient(UUID id, boolean active, int age, float heading) {
        clientReceiver.accept(id, active, age, heading);
    }

    public static void cancel(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        state.lastTap = Long.MIN_VALUE;
        state.sneakDown = Long.MIN_VALUE;
        // held is set to the current input so the next tick sees no edge, and a press already in
        // progress cannot count as a tap.
        state.held = player.m_6144_();
        if (state.roll != null) {
            state.roll = null;
            CHANGES.add(new Change(player.m_20148_(), false, 0, 0.0F));
        }
    }

    public static void leave(ServerPlayer player) {
        State state = STATES.remove(player.m_20148_());
        // An end change is queued only if the player was mid-roll.
        if (state != null && state.roll != null) {
            CHANGES.add(new Change(player.m_20148_(), false, 0, 0.0F));
        }
    }

    @FunctionalInterface
    public interface ClientReceiver {
        void accept(UUID id, boolean active, int age, float heading);
    }

    private static final class State {
        double stamina = 100.0D;
        long lastTick;
        long readyAt;
        long regenAt;
        long climbCharges;
        long climbDenied;
        boolean held;
        /**
         * Long.MIN_VALUE marks that there is no pending press or tap.
         */
        long sneakDown = Long.MIN_VALUE;
        long lastTap = Long.MIN_VALUE;
        Roll roll;
    }

    private static final class Roll {
        long started;
        double directionX;
        double directionZ;
        float heading;
        Vec3 lastPosition;
        ResourceKey<Level> dimension;
    }

    public record Visual(boolean active, int age, float heading) {
    }

    /**
     * active false always carries age 0 and heading 0.
     */
    public record Change(UUID playerId, boolean active, int age, float heading) {
    }
}
