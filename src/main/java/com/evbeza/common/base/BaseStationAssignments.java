/*
 * Tracks which base workers serve which station and changes those links when players release or
 * reset Pals. Every public entry point first resolves the station or base through
 * BaseStationAccess, so access and range checks run before anything changes, and the mutating ones
 * then save through PalBaseSavedData.flushVerified. A worker serves a station through its bed, its
 * assigned station, or a recent service mark set by working. Avoided-station lists are rebuilt
 * through BaseAssignmentRules.next against the ids returned by existing.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class BaseStationAssignments {
    private BaseStationAssignments() {}
    /**
     * Delegates to BaseAssignmentRules with the worker's assigned station and avoided list.
     */
    static boolean allowed(PalBaseSavedData.Worker worker, String station) {
        return BaseAssignmentRules.allowed(worker.stationId, worker.avoidedStations, station);
    }

    /** Marks a service station without changing the worker's assigned station. */
    static void working(PalBaseSavedData.Worker worker, String station, int tick) {
        worker.serviceStation = station;
        worker.serviceTick = tick;
    }

    /**
     * Beds count only the worker's bed, whatever its assignment; other stations count the assigned
     * station or a service mark no older than one tick, e.g. marked at tick 100 it still serves at
     * 101 but not at 102.
     */
    static boolean serving(PalBaseSavedData.Worker worker, String station,
                           boolean rest, int tick) {
        if (rest) return station.equals(worker.bedId);
        // A service visit still counts for one tick after it was last marked.
        return station.equals(worker.stationId) || (station.equals(worker.serviceStation)
                && worker.serviceTick >= tick - 1);
    }

    /**
     * Station and workshop ids are both valid targets, so avoided lists may name either.
     */
    static List<String> existing(PalBaseSavedData.Base base) {
        List<String> valid = new ArrayList<>(base.stations.keySet());
        valid.addAll(base.workshops.keySet());
        return valid;
    }

    /**
     * Runs every worker's avoided list through BaseAssignmentRules.next with the current ids and
     * no extra station, so changes to the base's stations and workshops reach each list.
     */
    static void prune(PalBaseSavedData.Base base) {
        List<String> valid = existing(base);
        for (PalBaseSavedData.Worker worker : base.workers.values()) {
            worker.avoidedStations = BaseAssignmentRules.next(
                    worker.avoidedStations, valid, null);
        }
    }

    static void assigned(PalBaseSavedData.Base base, PalBaseSavedData.Worker worker, String station) {
        List<String> avoided = new ArrayList<>(worker.avoidedStations);
        // Drops the newly assigned station from the avoided list before rebuilding it, so the list
        // passed on no longer names it.
        avoided.removeIf(value -> value.equals(station));
        worker.avoidedStations = BaseAssignmentRules.next(avoided, existing(base), null);
        // Clearing the cooling task and service mark ends any earlier service visit;
        // Integer.MIN_VALUE keeps serving's recency test false.
        worker.coolingTask = null;
        worker.serviceStation = "";
        worker.serviceTick = Integer.MIN_VALUE;
    }

    /** Lists the Pals currently seated at, or serving, the selected station. */
    public static List<UUID> crew(ServerPlayer player, String stationId) {
        BaseStationAccess.Target target = BaseStationAccess.station(player, stationId, false);
        // Bed stations are matched by bedId, all others by assignment or service mark, against the
        // server's current tick.
        boolean rest = target.station().kind.category() == BaseStationKind.Category.BED;
        int now = player.f_8924_.m_129921_();
        return target.base().workers.values().stream()
                .filter(worker -> serving(worker, stationId, rest, now))
                .map(worker -> worker.palId)
                .toList();
    }

    /** Whether the Pal can be assigned to the station. */
    public static boolean canAssign(ServerPlayer player, String stationId, UUID palId) {
        BaseStationAccess.Target target = BaseStationAccess.station(player, stationId, false);
        PalBaseSavedData.Worker worker = target.base().workers.get(palId);
        PalBaseSavedData.Station station = target.station();
        // Refuses a worker that is unknown, has no entity id, carries cargo or has a pending
        // token.
        if (worker == null || worker.entityId == null || worker.cargoItem != null
                || worker.pickupToken != null || worker.nativeToken != null)
            return false;
        // A Pal busy hauling cannot be assigned.
        if (!worker.haulWorkshopId.isEmpty()) return false;
        // The worker's entity id must resolve in the player's level to a PalEntity that passes its
        // m_6084_ check.
        if (!(player.m_284548_().m_8791_(worker.entityId) instanceof PalEntity pal)
                || !pal.m_6084_()) return false;
        if (station.kind.category() == BaseStationKind.Category.BED) {
            // Beds only check that the Pal fits, through BaseWorkerRest.
            return BaseWorkerRest.fits(pal, station);
        }
        // A feed box only takes Pals with cooling skill, and only while cooling is enabled.
        if (station.kind == BaseStationKind.FEED_BOX) {
            return station.cooling != null && station.cooling.enabled
                    && BaseWorkSuitability
                    .level(pal.getSpeciesId().m_135815_(), "cooling") > 0;
        }
        // Any other station defers to BaseStationWork with the "auto" role.
        return BaseStationWork.canUseStation(pal, "auto", station.kind);
    }

    /** Releases the Pal from the station if it still serves there. */
    public static void release(ServerPlayer player, String stationId, UUID palId) {
        BaseStationAccess.Target target = BaseStationAccess.station(player, stationId, false);
        PalBaseSavedData.Worker worker = target.base().workers.get(palId);
        boolean rest = target.station().kind.category() == BaseStationKind.Category.BED;
        // A worker that no longer serves here reports "crew_changed", so a click on a menu built
        // before the crew changed fails instead of silently doing nothing.
        if (worker == null || !serving(worker, stationId, rest, player.f_8924_.m_129921_())) {
            throw BaseStationAccess.error("crew_changed");
        }
        release(target.base(), worker, stationId, rest, player);
        // Saves only after the release has succeeded.
        PalBaseSavedData.flushVerified(player.f_8924_);
    }

    /** Releases every Pal serving the station, then saves once. */
    public static void releaseAll(ServerPlayer player, String stationId) {
        // A station with no crew releases nothing but is still saved once.
        BaseStationAccess.Target target = BaseStationAccess.station(player, stationId, false);
        boolean rest = target.station().kind.category() == BaseStationKind.Category.BED;
        for (PalBaseSavedData.Worker worker : target.base().workers.values()) {
            if (serving(worker, stationId, rest, player.f_8924_.m_129921_()))
                release(target.base(), worker, stationId, rest, player);
        }
        PalBaseSavedData.flushVerified(player.f_8924_);
    }

    /**
     * Unlinks the worker from the station in each field that names it; leaving a non-bed station
     * also passes the station to BaseAssignmentRules.next as the extra argument when rebuilding
     * the avoided list.
     */
    private static void release(PalBaseSavedData.Base base, PalBaseSavedData.Worker worker,
                                String stationId,
                                boolean rest, ServerPlayer player) {
        if (stationId.equals(worker.bedId)) worker.bedId = "";
        if (stationId.equals(worker.stationId)) worker.stationId = "";
        if (!rest) {
            worker.avoidedStations = BaseAssignmentRules.next(worker.avoidedStations, existing(base), stationId);
        }
        // Work progress is reset only when this station was the worker's current job.
        if (stationId.equals(worker.jobStationId)) {
            worker.jobStationId = "";
            worker.workTicks = 0d;
        }
        // The cooling task is cleared whether or not it belonged to this station.
        worker.coolingTask = null;
        if (stationId.equals(worker.serviceStation)) {
            worker.serviceStation = "";
            worker.serviceTick = Integer.MIN_VALUE;
            BaseStationWork.clearWorkContact(worker);
            // Cancelling a service visit also stops the Pal's navigation toward it.
            if (worker.cargoItem == null && worker.nativeToken == null
                    && worker.pickupToken == null && worker.entityId != null
                    && player.m_284548_().m_8791_(worker.entityId) instanceof PalEntity pal
                    && base.owner.equals(pal.getOwnerUUID())
                    && worker.palId.equals(pal.getPalId())
                    && worker.generation == pal.getPalGeneration()) {
                // Navigation is stopped only when no cargo or token is pending and the resolved
                // entity matches the base owner, the Pal id and the worker's generation, so a
                // different or newer entity is left alone.
                BaseWorkerNavigation.stopNavigation(pal);
            }
        }
    }

    /** Returns a base Pal to automatic work, clearing its assignments and preferences. */
    public static void resumeAutomatic(ServerPlayer player, UUID palId) {
        // Needs only the base, not a station, so this works from anywhere inside the player's
        // base.
        PalBaseSavedData.Base base = BaseStationAccess.base(player);
        PalBaseSavedData.Worker worker = base.workers.get(palId);
        // Refuse while an admin edit or a token is pending.
        if (worker == null || worker.adminEditPending
                || worker.nativeToken != null || worker.pickupToken != null) {
            throw BaseStationAccess.error("worker_busy");
        }
        // Cross-checks the trainer record: the Pal must be assigned to the base, have health above
        // zero, be in BASE state, and match the worker's generation and entity id; any mismatch is
        // also reported as "worker_busy".
        var pal = TrainerData.get(player.f_8924_)
                .snapshot(player.m_20148_()).pals.get(palId);
        if (pal == null || !pal.assignedToBase || pal.healthRatio <= 0f
                || pal.state != TrainerData.State.BASE
                || pal.generation != worker.generation
                || !Objects.equals(pal.entityId, worker.entityId)) {
            throw BaseStationAccess.error("worker_busy");
        }
        // Resets role, farm, job, station, avoided list, cooling, service mark and work progress
        // together so no old assignment survives the return to automatic work; bedId is left as it
        // is.
        worker.role = "auto";
        worker.farmId = "";
        worker.jobStationId = "";
        worker.stationId = "";
        worker.avoidedStations = List.of();
        worker.coolingTask = null;
        worker.serviceStation = "";
        worker.serviceTick = Integer.MIN_VALUE;
        worker.workTicks = 0d;
        PalFarmService.clearJob(worker);
        BaseStationWork.clearWorkContact(worker);
        PalBaseSavedData.flushVerified(player.f_8924_);
    }
}
