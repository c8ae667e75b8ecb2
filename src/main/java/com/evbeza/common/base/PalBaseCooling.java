/*
 * Runs pal workers' cooling duty at feed boxes and ages the food stored there. Each tick, work
 * lets a worker keep or take a claim, which is a Task stored on the worker. The worker walks to
 * one of four side points, and on arrival it credits the station's coolingWindow with its rank.
 * tick asks each cooled station's window how many seconds of cooling have passed, advances the
 * food batches and rewrites station.food when any expire. snapshot reads the same claims, counting
 * only fresh arrivals, to report working, waiting or off; setEnabled toggles cooling and drops
 * claims when it is turned off.
 */
package com.evbeza.common.base;

import com.evbeza.common.entity.PalEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PalBaseCooling {
    /** Cooling state of one feed box as shown in menus. */
    public record View(boolean initialized, boolean enabled, String state, int divisor, int legacy, int fresh) {}

    /** A worker's claim on one station's cooling work. */
    static final class Task {
        final String station;
        int rank;
        int tick;
        /**
         * MIN_VALUE means not at the station; work resets it every call, so it equals the current
         * tick only on a tick the worker arrived.
         */
        int arrived = Integer.MIN_VALUE;
        /**
         * Index into approaches, used modulo the list size; it advances each time the worker
         * stalls on a side.
         */
        int side;
        /**
         * Consecutive work calls in which the pal stayed within the 0.0025 threshold of last.
         */
        int stalled;
        Vec3 last;

        Task(String station, int rank, int tick) {
            this.station = station;
            this.rank = rank;
            this.tick = tick;
        }
    }

    private PalBaseCooling() {}

    /**
     * Looks up the station with false as the access flag, while setEnabled passes true, and
     * snapshots it at the server's tick count.
     */
    public static View view(ServerPlayer player, String stationId) {
        var access = BaseStationAccess.station(player, stationId, false);
        return snapshot(access.base(), access.station(), player.f_8924_.m_129921_());
    }

    /**
     * Without a cooling record, the view is uninitialized and "optional", with divisor 1 and all
     * stock counted as legacy, whatever the station kind.
     */
    static View snapshot(PalBaseSavedData.Base base, PalBaseSavedData.Station station, int tick) {
        var stock = station.cooling;
        if (stock == null) {
            return new View(false, false, "optional", 1, station.stock(), 0);
        }
        // The highest rank among claims on this station that were refreshed and arrived at tick or
        // tick-1. At tick 100, a task with tick 100 and arrived 99 counts; a task still walking
        // has arrived MIN_VALUE and does not, which leaves the state at waiting.
        int rank = base.workers.values().stream()
                .map(worker -> worker.coolingTask)
                .filter(task -> task != null && task.station.equals(station.id)
                        && task.arrived >= tick - 1 && task.tick >= tick - 1)
                .mapToInt(task -> task.rank).max().orElse(0);
        // Fresh stock is whatever the station holds beyond the summed legacy counts of all food
        // entries.
        int legacy = stock.foods.values().stream().mapToInt(food -> food.legacy).sum();
        // Disabled gives off; enabled gives working when some arrived worker has rank above 0,
        // otherwise waiting.
        return new View(true, stock.enabled, stock.enabled ? rank > 0 ? "working" : "waiting" : "off",
                BaseCoolingRules.divisor(rank), legacy, station.stock() - legacy);
    }

    public static Component status(View value) {
        // The state becomes the last part of the translation key, and the divisor is passed as its
        // argument.
        return Component.m_237110_("evbeza.base.parity.cooling." + value.state(), value.divisor());
    }

    /**
     * Only feed boxes qualify, and the change is refused while a supply or transfer is pending.
     */
    public static void setEnabled(ServerPlayer player, String stationId, boolean enabled) {
        var access = BaseStationAccess.station(player, stationId, true);
        var station = access.station();
        if (station.kind != BaseStationKind.FEED_BOX) throw BaseStationAccess.error("feeder");
        if (busy(station)) throw BaseStationAccess.error("transfer");
        // Disabling a station that never had cooling returns before the flush, so nothing is
        // saved; the first enable builds the cooling record from the station's current food
        // amounts.
        if (station.cooling == null) {
            if (!enabled) return;
            station.cooling = BaseCoolingRules.enable(BaseCoolingData.amounts(station));
        } else station.cooling.enabled = enabled;
        // Disabling clears every worker's claim on this station, so their next work call looks for
        // another station.
        if (!enabled) {
            access.base().workers.values().stream()
                    .filter(worker -> worker.coolingTask != null && worker.coolingTask.station.equals(stationId))
                    .forEach(worker -> worker.coolingTask = null);
        }
        PalBaseSavedData.flushVerified(player.f_8924_);
    }

    /** Cooling level of an idle, living worker; 0 when it is busy with other work or unavailable. */
    static int rank(PalBaseSavedData.Worker worker, ServerLevel level) {
        // A worker ranks 0 if it carries cargo, holds a pickup or native token, or hauls or farms.
        // It also ranks 0 if its role is neither auto nor cooling, or if it has no entity that
        // resolves to a living PalEntity.
        if (worker.cargoItem != null || worker.pickupToken != null || worker.nativeToken != null
                || !worker.haulWorkshopId.isEmpty() || !worker.farmId.isEmpty()
                || !(worker.role.equals("auto") || worker.role.equals("cooling"))
                || worker.entityId == null
                || !(level.m_8791_(worker.entityId) instanceof PalEntity pal) || !pal.m_6084_()) return 0;
        // The rank is the species' cooling suitability, looked up by the path part of the species
        // id.
        return BaseWorkSuitability.level(pal.getSpeciesId().m_135815_(), "cooling");
    }

    private static boolean busy(PalBaseSavedData.Station station) {
        return station.supply != null || station.transfer != null;
    }

    /**
     * The structure check is cached per station per tick. coolingCheckTick records which tick
     * coolingReady belongs to, so the check runs once however many workers and the station tick
     * ask.
     */
    private static boolean ready(PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Station station, int tick) {
        if (station.cooling == null || station.kind != BaseStationKind.FEED_BOX
                || busy(station) || !"active".equals(station.state) || !level.m_46805_(station.pos)) return false;
        if (station.coolingCheckTick != tick) {
            station.coolingCheckTick = tick;
            station.coolingReady = BaseStructureWorld.intact(level, base.owner, station.id,
                    station.kind.id(), station.facing, station.pos);
        }
        return station.coolingReady;
    }

    /**
     * A station that is null or has no cooling gives false. An avoid entry blocks the station
     * until its expiry tick has passed, and a missing entry counts as MIN_VALUE, which never
     * blocks.
     */
    private static boolean eligible(PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Worker worker, PalBaseSavedData.Station station, int tick) {
        return station != null && station.cooling != null && station.cooling.enabled
                && station.stock() > 0 && BaseStationAssignments.allowed(worker, station.id)
                && ready(base, level, station, tick)
                && worker.coolingAvoids.getOrDefault(station.id, Integer.MIN_VALUE) <= tick;
    }

    /** Claims a station if needed and walks to one of its approach points each tick. */
    static BaseWorkerLife.Activity work(PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Worker worker, PalEntity pal, int tick) {
        // A worker that is busy elsewhere or dead loses its claim at once, so snapshot stops
        // counting it.
        int rank = rank(worker, level);
        if (rank == 0) {
            worker.coolingTask = null;
            return null;
        }
        // Drops avoid entries whose expiry has been reached, so a station skipped after stalling
        // becomes claimable again.
        worker.coolingAvoids.values().removeIf(expiry -> expiry <= tick);
        var task = worker.coolingTask;
        var station = task == null ? null : base.stations.get(task.station);
        // A kept claim is re-checked every tick and dropped if the station vanished, was disabled,
        // emptied or became unready.
        if (!eligible(base, level, worker, station, tick)) {
            task = null;
            station = null;
            worker.coolingTask = null;
        }
        if (task == null) {
            // Claim the first eligible station not held by an equal or stronger worker;
            // a weaker holder loses its claim.
            for (var candidate : base.stations.values()) {
                if (!eligible(base, level, worker, candidate, tick)) continue;
                // Only a claim refreshed at this tick or the one before counts as held; older
                // claims on the station are ignored and left on their workers.
                var incumbent = base.workers.values().stream()
                        .filter(other -> other != worker && other.coolingTask != null
                                && other.coolingTask.station.equals(candidate.id)
                                && other.coolingTask.tick >= tick - 1)
                        .findFirst();
                // A rank 2 worker takes a station from a rank 1 holder; a rank 1 worker meeting a
                // rank 1 holder skips to the next station.
                if (incumbent.isPresent() && incumbent.get().coolingTask.rank >= rank) continue;
                incumbent.ifPresent(other -> other.coolingTask = null);
                station = candidate;
                task = new Task(candidate.id, rank, tick);
                worker.coolingTask = task;
                break;
            }
        }
        if (task == null || station == null) return null;
        // Refreshing rank and tick keeps the claim live for incumbent checks, and resetting
        // arrived makes snapshot see this worker only if it arrives below.
        task.rank = rank;
        task.tick = tick;
        task.arrived = Integer.MIN_VALUE;
        BaseStationAssignments.working(worker, station.id, tick);

        // The points move outward with the pal's width, so wider pals stand farther from the
        // station.
        var approaches = approaches(station, pal.m_20205_());
        var goal = approaches.get(task.side % approaches.size());
        // Arriving credits the station's cooling window with this worker's rank for the current
        // tick, which tick later turns into cooling seconds.
        if (BaseWorkerNavigation.arrive(pal, goal, station)) {
            task.arrived = tick;
            task.stalled = 0;
            station.coolingWindow.credit(tick, rank);
            BaseWorkerNavigation.faceWorkContact(pal, Vec3.m_82512_(station.pos));
            worker.visualWork = "cooling";
            return BaseWorkerLife.Activity.WORK;
        }
        // Moving beyond the threshold resets the stall count and records the new position as the
        // reference.
        if (task.last != null && task.last.m_82557_(pal.m_20182_()) <= 0.0025D) task.stalled++;
        else {
            task.last = pal.m_20182_();
            task.stalled = 0;
        }
        // After 60 stalled calls the worker tries the next side. Once side reaches the number of
        // approaches (4), the station is avoided for 200 ticks and the claim is dropped.
        if (task.stalled >= 60) {
            task.stalled = 0;
            task.last = null;
            task.side++;
            BaseWorkerNavigation.stopNavigation(pal);
            if (task.side >= approaches.size()) {
                worker.coolingAvoids.put(station.id, tick + 200);
                worker.coolingTask = null;
            }
        }
        return BaseWorkerLife.Activity.WALK;
    }

    /**
     * Points on four sides of the station centre, at the output pad's height, facing the direction
     * from centre to output pad. Scale stretches that direction so its larger axis reaches width/2
     * + 1.25, and never shrinks it. With the output 1 east and width 0.6, scale is 1.55, giving
     * offsets (1.55,0), (0,1.55), (-1.55,0), (0,-1.55).
     */
    static List<Vec3> approaches(PalBaseSavedData.Station station, double width) {
        var center = Vec3.m_82539_(station.pos);
        var output = BaseStationWork.outputPad(station);
        double dx = output.f_82479_ - center.f_82479_;
        double dz = output.f_82481_ - center.f_82481_;
        double scale = Math.max(1.0D, (width / 2.0D + 1.25D)
                / (dx == 0.0D && dz == 0.0D ? 1.0D : Math.max(Math.abs(dx), Math.abs(dz))));
        // When the output pad sits on the centre, an eastward unit direction is used instead.
        double x = (dx == 0.0D && dz == 0.0D ? 1.0D : dx) * scale;
        double z = dz * scale;
        List<Vec3> result = new ArrayList<>();
        // Output side first, then the other three sides in quarter turns.
        for (var offset : new double[][]{{x, z}, {-z, x}, {-x, -z}, {z, -x}}) {
            result.add(new Vec3(center.f_82479_ + offset[0], output.f_82480_, center.f_82481_ + offset[1]));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * Runs for every station with a cooling record, enabled or not; the window gets readiness and
     * the enabled flag and decides how many seconds have elapsed.
     */
    static void tick(PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, int tick) {
        for (var station : base.stations.values()) {
            if (station.cooling == null) continue;
            boolean ready = ready(base, level, station, tick);
            double seconds = station.coolingWindow.tick(tick, ready, station.cooling.enabled);
            if (seconds <= 0.0D) continue;
            var amounts = BaseCoolingData.amounts(station);
            // Amounts are reconciled with the cooling record before advancing, so batches match
            // the food actually stored.
            BaseCoolingRules.reconcile(station.cooling, amounts);
            // Checked before advance, so a pass that removes the last batch still marks the data
            // dirty.
            boolean hadBatches = station.cooling.foods.values().stream().anyMatch(food -> !food.batches.isEmpty());
            int expired = BaseCoolingRules.advance(station.cooling, amounts, seconds);
            // Expired batches change the stored food, so station.food is rebuilt from the amounts
            // as they stand after advance.
            if (expired > 0) {
                station.food.clear();
                amounts.forEach((item, count) -> station.food.put(new ResourceLocation(item), count));
            }
            // Only mark dirty when batches were being tracked.
            if (hadBatches) data.m_77762_();
        }
    }
}
