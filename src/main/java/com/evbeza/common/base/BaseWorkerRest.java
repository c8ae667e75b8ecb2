/*
 * Moves a worker into and out of a bed or bath station in phases, keeping its progress in
 * worker.rest. enter creates a State for the station and need, walks to the approach point, then
 * to the anchor, and returns SLEEP or BATHE once there. exitChanged runs before any care decision
 * and, when the need, readiness, fit or claimed bed changes, walks the worker back to the approach
 * point before clearing the state. fits and ready are the checks shared by both directions.
 */
package com.evbeza.common.base;

import com.evbeza.common.entity.PalEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

final class BaseWorkerRest {
    /**
     * APPROACH and ENTER are walking phases and REST means at the anchor; EXIT ends only when
     * worker.rest is cleared.
     */
    enum Phase {APPROACH, ENTER, REST, EXIT}

    static final class State {
        final PalBaseSavedData.Station station;
        final BaseWorkerLife.Need need;
        Phase phase = Phase.APPROACH;

        State(PalBaseSavedData.Station station, BaseWorkerLife.Need need) {
            this.station = station;
            this.need = need;
        }
    }

    private BaseWorkerRest() {
    }

    static boolean fits(PalEntity pal, PalBaseSavedData.Station station) {
        return BaseRestRules.fits(station.kind.id(), pal.m_20205_());
    }

    static boolean ready(PalBaseSavedData.Base base, ServerLevel level, PalBaseSavedData.Station station) {
        // The identity comparison rejects a station object that was replaced or removed from the
        // base, even if an equal one is now registered.
        return base.stations.get(station.id) == station && station.state.equals("active")
                && station.transfer == null && station.supply == null && level.m_46805_(station.pos)
                && com.evbeza.common.base.BaseStructureWorld.intact(
                level, base.owner, station.id, station.kind.id(), station.facing, station.pos);
    }

    static BaseWorkerLife.Activity exitChanged(PalBaseSavedData.Base base, ServerLevel level,
                                               PalBaseSavedData.Worker worker, PalEntity pal, BaseWorkerLife.Need need) {
        State rest = worker.rest;
        if (rest == null) return null;
        // Any single mismatch switches the phase to EXIT, including a sleeper whose bedId now
        // names another bed; once set, EXIT stays even if conditions recover.
        if (need != rest.need || !ready(base, level, rest.station) || !fits(pal, rest.station)
                || (rest.need == BaseWorkerLife.Need.SLEEP && !rest.station.id.equals(worker.bedId))) {
            rest.phase = Phase.EXIT;
        }
        if (rest.phase != Phase.EXIT) return null;
        Vec3 exit = BaseStructureGeometry.restApproach(rest.station.kind.id(), rest.station.facing, rest.station.pos);
        // A missing exit point, or one outside the base, leaves the worker idle and still in EXIT,
        // to retry on the next call.
        if (exit == null || !base.contains(BlockPos.m_274446_(exit))) return BaseWorkerLife.Activity.IDLE;
        if (!BaseWorkerNavigation.arrive(pal, exit, rest.station)) return BaseWorkerLife.Activity.WALK;
        // The rest state is cleared only after the worker has physically reached the exit point.
        worker.rest = null;
        worker.careStationId = "";
        worker.careTicks = 0;
        return BaseWorkerLife.Activity.IDLE;
    }

    static BaseWorkerLife.Activity enter(PalBaseSavedData.Base base, ServerLevel level, PalBaseSavedData.Worker worker,
                                         PalEntity pal, PalBaseSavedData.Station station,
                                         BaseWorkerLife.Need need) {
        if (!fits(pal, station) || !ready(base, level, station)) return BaseWorkerLife.Activity.IDLE;
        State rest = worker.rest;
        // A fresh State at APPROACH replaces the old one whenever the station object or the need
        // changes.
        if (rest == null || rest.station != station || rest.need != need) {
            rest = new State(station, need);
            worker.rest = rest;
        }
        Vec3 approach = BaseStructureGeometry.restApproach(station.kind.id(), station.facing, station.pos);
        Vec3 anchor = BaseStructureGeometry.restAnchor(station.kind.id(), station.facing, station.pos);
        if (approach == null || anchor == null) return BaseWorkerLife.Activity.IDLE;
        if (rest.phase == Phase.APPROACH) {
            // A worker already settled on the anchor skips the approach and rests at once;
            // otherwise reaching the approach point only moves the phase to ENTER, taking effect
            // on the next call.
            if (!BaseWorkerNavigation.arrivedPhysical(pal, anchor, BaseWorkerMotionRules.RETAINED_WORK_RADIUS)) {
                if (BaseWorkerNavigation.arrive(pal, approach, station)) rest.phase = Phase.ENTER;
                return BaseWorkerLife.Activity.WALK;
            }
            rest.phase = Phase.REST;
        }
        // Runs for ENTER and REST; drifting off the anchor drops back to ENTER and walks again.
        if (!BaseWorkerNavigation.arrive(pal, anchor, station)) {
            rest.phase = Phase.ENTER;
            return BaseWorkerLife.Activity.WALK;
        }
        rest.phase = Phase.REST;
        // Faces a point one block past the anchor along the approach-to-anchor direction, which
        // points into the station.
        BaseWorkerNavigation.faceWorkContact(pal, anchor.m_82549_(anchor.m_82546_(approach).m_82541_()));
        return need == BaseWorkerLife.Need.SLEEP ? BaseWorkerLife.Activity.SLEEP : BaseWorkerLife.Activity.BATHE;
    }
}
