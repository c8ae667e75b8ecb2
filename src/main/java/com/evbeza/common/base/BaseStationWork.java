/*
 * Runs one base worker's station work per tick. tick asks selectJob for a station: a fixed
 * stationId comes first, then the cached jobStationId, then the best eligible station, with crop
 * stations ranked ahead of production and ties broken by distance. It then claims a pad slot
 * through workContact, walks the pal there, and once the pal is on the pad adds work that either
 * fills a production buffer or advances a crop phase. Worker fields (jobStationId, workSlot,
 * workSlotStation, workSlotAt, contactStationId, contactTicks, workTicks) carry this state between
 * ticks, and availableContact reads other workers' slot fields so two pals cannot claim the same
 * or overlapping pads. tickGrowth advances the unattended growing phase on its own, and
 * visualStage maps station state to a display stage.
 */
package com.evbeza.common.base;

import com.evbeza.common.combat.PalCombatParticles;
import com.evbeza.common.entity.PalDeerRules;
import com.evbeza.common.entity.PalEntity;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;

final class BaseStationWork {
    /**
     * Grace ticks a worker keeps its contact after drifting off the pad, during which the wider
     * retained radius applies; refilled on every tick spent on the pad.
     */
    private static final int WORK_CONTACT_GRACE_TICKS = 6;
    /**
     * Work needed for one production unit at skill 1; skillSpeed divides it, e.g. skill 3 gives
     * speed 1.8 and ceil(80 / 1.8) = 45.
     */
    private static final int RESOURCE_PRODUCTION_TICKS = 80;
    private static final double SKILL_SPEED_PER_LEVEL = 0.4;
    /**
     * Roles, besides "auto", that canUseStation accepts for crop stations.
     */
    private static final Set<String> CROP_ROLES = Set.of(
            "planting", "watering", "gathering");

    private BaseStationWork() {
    }

    /**
     * Returns IDLE when there is no job or no free slot, WALK while approaching the pad and WORK
     * once standing on it.
     */
    static BaseWorkerLife.Activity tick(
            PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker, PalEntity pal) {
        PalBaseSavedData.Station station = selectJob(
                data, base, level, worker, pal);
        // With no job the slot claim is dropped, so availableContact in other workers stops
        // treating this worker as an occupant (it skips workSlot < 0).
        if (station == null) {
            worker.workSlot = -1;
            worker.workSlotStation = "";
            clearWorkContact(worker);
            return BaseWorkerLife.Activity.IDLE;
        }
        BaseStationAssignments.working(
                worker, station.id, level.m_7654_().m_129921_());
        // A null contact means every slot is taken or unusable; workContact has already set
        // workSlot to -1.
        BaseStructureGeometry.WorkContact contact =
                workContact(base, station, worker, pal);
        if (contact == null) {
            clearWorkContact(worker);
            return BaseWorkerLife.Activity.IDLE;
        }
        var pad = contact.pad();
        // Mining-skill stations show "mining", the logging site shows "logging", crop stations
        // show their phase with "harvesting" shown as "gathering", and anything else shows
        // nothing; e.g. a crop in "watering" shows "watering".
        String visual = "mining".equals(station.kind.skill())
                ? "mining" : station.kind == BaseStationKind.LOGGING_SITE
                ? "logging"
                : station.kind.category() == BaseStationKind.Category.CROP
                ? (station.cropPhase.equals("harvesting")
                ? "gathering" : station.cropPhase) : "";
        // True when the pal touched this station's pad within the last few ticks, so contactTicks
        // is still counting down from WORK_CONTACT_GRACE_TICKS.
        boolean retained = worker.contactStationId.equals(station.id)
                && worker.contactTicks > 0;
        double radius = retained
                ? BaseWorkerMotionRules.RETAINED_WORK_RADIUS
                : BaseWorkerMotionRules.INITIAL_WORK_RADIUS;
        if (!BaseWorkerNavigation.arrivedPhysical(pal, pad, radius)) {
            // Still in grace and settling onto the pad: spend one grace tick and keep facing and
            // visuals, but add no work and report IDLE.
            if (retained
                    && BaseWorkerNavigation.workContactSettling(pal, pad)) {
                worker.contactTicks--;
                worker.visualWork = visual;
                BaseWorkerNavigation.faceWorkContact(pal, contact);
                return BaseWorkerLife.Activity.IDLE;
            }
            // Contact is lost: the pal walks again and any partial production progress is thrown
            // away, with data.m_77762_ called only if workTicks actually changed.
            clearWorkContact(worker);
            BaseWorkerNavigation.approachWorkContact(pal, pad, station);
            if (worker.workTicks != 0.0) {
                worker.workTicks = 0;
                data.m_77762_();
            }
            return BaseWorkerLife.Activity.WALK;
        }
        BaseWorkerNavigation.stopNavigation(pal);
        BaseWorkerNavigation.faceWorkContact(pal, contact);
        worker.contactStationId = station.id;
        // Refilled on each tick on the pad, so up to 6 later ticks off the pad can be spent
        // settling before the pal must walk again.
        worker.contactTicks = WORK_CONTACT_GRACE_TICKS;
        // Production progress lives on the worker; crop progress is kept on station.cropTicks by
        // tickCrop, which only resets workTicks.
        worker.workTicks += BaseWorkerLife.workEfficiency(worker);
        worker.visualWork = visual;
        if (station.kind.category() == BaseStationKind.Category.PRODUCTION) {
            workStroke(level, worker, pal, station, contact);
            int skill = BaseWorkSuitability.level(
                    pal.getSpeciesId().m_135815_(), station.kind.skill());
            if (station.kind == BaseStationKind.LOGGING_SITE) {
                // At the logging site BaseDeerPartner.lumbering may replace the species skill
                // level before the requirement is computed.
                skill = BaseDeerPartner.lumbering(
                        base, level, worker, skill);
            }
            // E.g. skill 2 gives speed 1.4 and ceil(80 / 1.4) = 58 work for one unit.
            int required = (int) Math.ceil(
                    RESOURCE_PRODUCTION_TICKS / skillSpeed(skill));
            // Each completion yields exactly one unit and any work over required is discarded;
            // once buffer reaches STOCK_CAPACITY, productionAvailable stops this station from
            // being picked.
            if (worker.workTicks >= required) {
                worker.workTicks = 0;
                station.buffer++;
            }
        } else {
            tickCrop(station, pal, worker);
        }
        // Called on every working tick, since worker and station fields changed above.
        data.m_77762_();
        return BaseWorkerLife.Activity.WORK;
    }

    /**
     * Used when the pal leaves a pad or has no job; ends the grace window and resets stroke timing
     * but leaves workSlot in place.
     */
    static void clearWorkContact(PalBaseSavedData.Worker worker) {
        worker.contactStationId = "";
        worker.contactTicks = 0;
        worker.strokeClock.reset();
    }

    /** Emits impact particles and, for non-deer species, a hit sound for the stroke contacts of this tick. */
    private static void workStroke(
            ServerLevel level, PalBaseSavedData.Worker worker,
            PalEntity pal, PalBaseSavedData.Station station,
            BaseStructureGeometry.WorkContact contact) {
        BaseWorkRuntime.Stroke stroke = BaseWorkRuntime.stroke(
                pal.getSpeciesId().toString(), station.kind.skill());
        if (stroke == null) {
            return;
        }
        // The clock is keyed by station id and skill, so switching station or skill gives a
        // different key; a result of zero means no stroke lands this tick.
        int strokes = worker.strokeClock.contacts(
                station.id + ":" + station.kind.skill(), level.m_46467_(),
                stroke.seconds(), stroke.contacts());
        if (strokes == 0) {
            return;
        }
        boolean mining = "mining".equals(station.kind.skill());
        String emitter = mining ? "base_stone_chips" : "base_wood_chips";
        var particle = PalCombatParticles.type(emitter, "impact");
        if (particle != null) {
            // The particle count scales with the strokes landing this tick: burst size times
            // strokes.
            level.m_8767_(particle,
                    contact.aim().f_82479_, contact.aim().f_82480_,
                    contact.aim().f_82481_,
                    PalCombatParticles.burst(emitter, "impact", 6) * strokes,
                    0.0, 0.0, 0.0, 0.0);
        }
        // Deer species get particles only, without the hit sound.
        if (!PalDeerRules.species(pal.getSpeciesId().m_135815_())) {
            SoundType sound = mining
                    ? SoundType.f_56742_ : SoundType.f_56736_;
            level.m_6263_(null,
                    contact.aim().f_82479_, contact.aim().f_82480_,
                    contact.aim().f_82481_, sound.m_56778_(),
                    SoundSource.BLOCKS, 0.3F, 1.0F);
        }
    }

    /**
     * A fixed stationId never falls back to other stations: it is returned if usable, otherwise
     * null. Without one, the cached jobStationId is kept while jobReady holds, and only then is a
     * new search run.
     */
    private static PalBaseSavedData.Station selectJob(
            PalBaseSavedData data, PalBaseSavedData.Base base,
            ServerLevel level, PalBaseSavedData.Worker worker,
            PalEntity pal) {
        if (!worker.stationId.isEmpty()) {
            var station = base.stations.get(worker.stationId);
            return productionAvailable(station)
                    && loadedWorkTarget(
                    base, level, worker, pal, station)
                    ? station : null;
        }
        var current = base.stations.get(worker.jobStationId);
        if (jobReady(base, level, worker, pal, current)) {
            return current;
        }
        // A stale cached job is cleared and its production progress reset before searching.
        if (!worker.jobStationId.isEmpty()) {
            worker.jobStationId = "";
            worker.workTicks = 0;
            data.m_77762_();
        }
        PalBaseSavedData.Station best = null;
        int bestRank = Integer.MAX_VALUE;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (var candidate : base.stations.values()) {
            if (!jobReady(base, level, worker, pal, candidate)) {
                continue;
            }
            // Occupancy counts other workers tied to the candidate through either stationId or
            // jobStationId; a station already at maxWorkers is skipped.
            long occupied = base.workers.values().stream()
                    .filter(other -> other != worker
                            && assignedToStation(other, candidate.id))
                    .count();
            if (occupied >= candidate.kind.maxWorkers()) {
                continue;
            }
            // Any ready crop station (rank 0) beats every production station (rank 1) whatever the
            // distance; within a rank the smaller distance wins.
            int rank = candidate.kind.category()
                    == BaseStationKind.Category.CROP ? 0 : 1;
            double distance = candidate.pos.m_123331_(pal.m_20183_());
            if (rank < bestRank || rank == bestRank && distance < bestDistance) {
                best = candidate;
                bestRank = rank;
                bestDistance = distance;
            }
        }
        // The choice is cached in jobStationId so later ticks keep it while jobReady holds.
        if (best != null) {
            worker.jobStationId = best.id;
            data.m_77762_();
        }
        return best;
    }

    private static boolean jobReady(
            PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Worker worker, PalEntity pal,
            PalBaseSavedData.Station station) {
        if (!productionAvailable(station)
                || !BaseStationAssignments.allowed(worker, station.id)) {
            return false;
        }
        // Growing crops need no worker, and a harvest is refused while adding harvestCount would
        // push buffer past STOCK_CAPACITY, e.g. buffer equal to capacity minus one with
        // harvestCount 2.
        if (station.kind.category()
                == BaseStationKind.Category.CROP
                && ("growing".equals(station.cropPhase)
                || "harvesting".equals(station.cropPhase)
                && station.buffer + station.kind.harvestCount() > PalBaseSavedData.STOCK_CAPACITY)) {
            return false;
        }
        return loadedWorkTarget(base, level, worker, pal, station);
    }

    private static boolean productionAvailable(
            PalBaseSavedData.Station station) {
        // Null-safe; production stations stop being available once buffer reaches STOCK_CAPACITY,
        // while other categories only need PalGroveService.canWork.
        return station != null && PalGroveService.canWork(station) && (station.kind.category()
                != BaseStationKind.Category.PRODUCTION
                || station.buffer < PalBaseSavedData.STOCK_CAPACITY);
    }

    private static boolean loadedWorkTarget(
            PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Worker worker, PalEntity pal,
            PalBaseSavedData.Station station) {
        // Any pending transfer, supply or groveSupply blocks work, and the station must also be
        // "active", pass level.m_46805_ for its position and still be intact in the world.
        return station != null && "active".equals(station.state)
                && level.m_46805_(station.pos)
                && station.transfer == null
                && station.supply == null
                && station.groveSupply == null
                && canWorkNow(pal, worker.role, station)
                && BaseStructureWorld.intact(level, base.owner, station.id,
                station.kind.id(), station.facing, station.pos);
    }

    /**
     * Stricter than canUseStation for crops: the station must be seeded, its current phase must
     * need a worker, the role must be "auto" or that phase's skill, and the species needs skill
     * above 0 in that phase's skill.
     */
    private static boolean canWorkNow(
            PalEntity pal, String role, PalBaseSavedData.Station station) {
        if (!canUseStation(pal, role, station.kind)) {
            return false;
        }
        if (!PalGroveService.canWork(station)) {
            return false;
        }
        if (station.kind.category()
                != BaseStationKind.Category.CROP) {
            return true;
        }
        if (!station.seeded) {
            return false;
        }
        var phase = BaseCropPhase.byId(station.cropPhase);
        return phase != null && phase.requiresWorker()
                && ("auto".equals(role) || role.equals(phase.skill()))
                && BaseWorkSuitability.level(
                pal.getSpeciesId().m_135815_(), phase.skill()) > 0;
    }

    /**
     * Progress is stored on the station, so several pals working one crop station add to the same
     * cropTicks.
     */
    private static void tickCrop(
            PalBaseSavedData.Station station, PalEntity pal,
            PalBaseSavedData.Worker worker) {
        var phase = BaseCropPhase.byId(station.cropPhase);
        if (phase == null || !phase.requiresWorker()) {
            return;
        }
        int skill = BaseWorkSuitability.level(
                pal.getSpeciesId().m_135815_(), phase.skill());
        // A pal that cannot do the current phase adds nothing and only has its workTicks reset.
        if (skill <= 0
                || !"auto".equals(worker.role)
                && !worker.role.equals(phase.skill())) {
            worker.workTicks = 0;
            return;
        }
        int required = phase.workTicks();
        // E.g. skill 2 with efficiency 1.0 adds 1.4 per tick.
        station.cropTicks += skillSpeed(skill)
                * BaseWorkerLife.workEfficiency(worker);
        if (station.cropTicks < required) {
            return;
        }
        if (phase == BaseCropPhase.HARVESTING
                && station.buffer + station.kind.harvestCount()
                > PalBaseSavedData.STOCK_CAPACITY) {
            // With no room, cropTicks is held at required, so the harvest completes on the first
            // tick after the buffer has space.
            station.cropTicks = required;
            return;
        }
        if (phase == BaseCropPhase.HARVESTING) {
            station.buffer += station.kind.harvestCount();
        }
        station.cropPhase = phase.next().id();
        station.cropTicks = 0;
        worker.workTicks = 0;
    }

    /**
     * Food stock of 0 or less maps to 0, 1–15 to 1, 16–47 to 2 and 48 or more to 3; other non-crop
     * stations always show 3.
     */
    static int visualStage(PalBaseSavedData.Station station) {
        if (station.kind == BaseStationKind.LOGGING_SITE) {
            return station.grove.visualStage();
        }
        if (station.kind.category()
                == BaseStationKind.Category.FOOD) {
            int stock = station.stock();
            return stock <= 0 ? 0 : stock < 16 ? 1
                    : stock < 48 ? 2 : 3;
        }
        if (station.kind.category()
                != BaseStationKind.Category.CROP) {
            return 3;
        }
        if (!station.seeded
                || "planting".equals(station.cropPhase)) {
            return 0;
        }
        if ("watering".equals(station.cropPhase)) {
            return 1;
        }
        if ("harvesting".equals(station.cropPhase)) {
            return 3;
        }
        // While growing, stage 2 starts at growSeconds * 10 ticks, half of the growSeconds * 20
        // that tickGrowth needs; e.g. growSeconds 30 switches at 300 of 600 ticks.
        return station.cropTicks
                >= station.kind.growSeconds() * 10 ? 2 : 1;
    }

    /**
     * Crop stations accept "auto" or any crop role if the species has any crop skill; production
     * stations need "auto" or the station's own skill plus that skill; every other category is
     * refused.
     */
    static boolean canUseStation(
            PalEntity pal, String role, BaseStationKind kind) {
        String species = pal.getSpeciesId().m_135815_();
        if (kind.category() == BaseStationKind.Category.CROP) {
            return ("auto".equals(role)
                    || CROP_ROLES.contains(role))
                    && (BaseWorkSuitability.level(
                    species, "planting") > 0
                    || BaseWorkSuitability.level(
                    species, "watering") > 0
                    || BaseWorkSuitability.level(
                    species, "gathering") > 0);
        }
        return kind.category()
                == BaseStationKind.Category.PRODUCTION
                && ("auto".equals(role)
                || role.equals(kind.skill()))
                && BaseWorkSuitability.level(
                species, kind.skill()) > 0;
    }

    /**
     * A slot kept from the previous tick at the same station is reused while still available;
     * otherwise each slot up to maxWorkers is tried and the one whose pad gives the smallest
     * m_82557_ from the pal's position wins. workSlotAt is stamped with the pal's f_19797_ so
     * peers can see the claim is fresh.
     */
    static BaseStructureGeometry.WorkContact workContact(
            PalBaseSavedData.Base base,
            PalBaseSavedData.Station station,
            PalBaseSavedData.Worker worker,
            PalEntity pal) {
        // A slot number belongs to one station, so moving to another station drops it.
        if (!station.id.equals(worker.workSlotStation)) {
            worker.workSlot = -1;
        }
        if (worker.workSlot >= 0) {
            var contact = slotContact(station, worker.workSlot, pal);
            if (availableContact(base, worker, pal, station,
                    worker.workSlot, contact)) {
                worker.workSlotAt = pal.f_19797_;
                return contact;
            }
        }
        int best = -1;
        double reach = Double.POSITIVE_INFINITY;
        for (int slot = 0; slot < station.kind.maxWorkers(); slot++) {
            var contact = slotContact(station, slot, pal);
            if (availableContact(base, worker, pal, station, slot,
                    contact) && pal.m_20182_().m_82557_(
                    contact.pad()) < reach) {
                best = slot;
                reach = pal.m_20182_().m_82557_(contact.pad());
            }
        }
        worker.workSlotStation = station.id;
        worker.workSlot = best;
        worker.workSlotAt = pal.f_19797_;
        // On failure workSlot is left at -1, so this worker no longer blocks any slot.
        return best < 0 ? null : slotContact(station, best, pal);
    }

    private static BaseStructureGeometry.WorkContact slotContact(
            PalBaseSavedData.Station station, int slot, PalEntity pal) {
        return BaseStructureGeometry.workContact(
                station.kind.id(), station.facing, station.pos, slot,
                pal.m_20205_(), pal.getSpeciesId().m_135815_());
    }

    private static boolean availableContact(
            PalBaseSavedData.Base base, PalBaseSavedData.Worker worker,
            PalEntity pal, PalBaseSavedData.Station station, int slot,
            BaseStructureGeometry.WorkContact contact) {
        // The pad must pass BaseDefenseService.contains, strictSupport and the level's m_45756_
        // test on the pal's box shifted by the offset from its position to the pad.
        if (contact == null
                || !BaseDefenseService.contains(pal, contact.pad())
                || !BaseWorkerNavigation.strictSupport(
                pal, contact.pad())
                || !pal.m_9236_().m_45756_(pal,
                pal.m_20191_().m_82383_(
                        contact.pad().m_82546_(pal.m_20182_())))) {
            return false;
        }
        for (var other : base.workers.values()) {
            // Only live peer entities count, and only while their workSlotAt lags their f_19797_
            // by at most 4, so an abandoned claim stops blocking after a few ticks.
            if (other == worker || other.workSlot < 0
                    || other.entityId == null
                    || !(pal.m_9236_() instanceof ServerLevel level)
                    || !(level.m_8791_(other.entityId)
                    instanceof PalEntity peer) || !peer.m_6084_()
                    || peer.f_19797_ - other.workSlotAt
                    > 4) {
                continue;
            }
            var peerStation = base.stations.get(
                    other.workSlotStation);
            if (peerStation == null
                    || !assignedToStation(other, peerStation.id)) {
                continue;
            }
            // The identical slot of the same station is taken outright; any other peer pad blocks
            // only if BaseWorkContactRules.overlap finds the two bodies overlapping at their pad
            // offset.
            if (peerStation == station && other.workSlot == slot) {
                return false;
            }
            var peerContact = slotContact(
                    peerStation, other.workSlot, peer);
            if (peerContact != null
                    && BaseWorkContactRules.overlap(
                    contact.pad().f_82479_ - peerContact.pad().f_82479_,
                    contact.pad().f_82480_ - peerContact.pad().f_82480_,
                    contact.pad().f_82481_ - peerContact.pad().f_82481_,
                    pal.m_20205_(), pal.m_20206_(),
                    peer.m_20205_(), peer.m_20206_())) {
                return false;
            }
        }
        return true;
    }

    private static boolean assignedToStation(
            PalBaseSavedData.Worker worker, String stationId) {
        return stationId.equals(worker.stationId)
                || stationId.equals(worker.jobStationId);
    }

    static Vec3 outputPad(PalBaseSavedData.Station station) {
        return BaseStructureGeometry.outputPad(
                station.kind.id(), station.facing, station.pos);
    }

    /**
     * Linear in skill: 1.0 at skill 1 and 0.4 more per level, e.g. skill 4 gives 2.2.
     */
    static double skillSpeed(int skill) {
        return 1.0 + SKILL_SPEED_PER_LEVEL * (skill - 1);
    }

    /**
     * Adds one tick to a seeded crop in GROWING and moves it to the next phase after growSeconds *
     * 20 calls; returns true on each such call, not only when the phase changes.
     */
    static boolean tickGrowth(PalBaseSavedData.Station station) {
        if (station.kind.category()
                == BaseStationKind.Category.CROP
                && station.seeded
                && BaseCropPhase.byId(station.cropPhase)
                == BaseCropPhase.GROWING) {
            station.cropTicks++;
            if (station.cropTicks
                    >= station.kind.growSeconds() * 20) {
                station.cropPhase =
                        BaseCropPhase.GROWING.next().id();
                station.cropTicks = 0;
            }
            return true;
        }
        return false;
    }
}
