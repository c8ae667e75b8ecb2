/*
 * Lets workers with the generating_electricity suitability charge lightning-rod stations in the
 * base, and lets other code draw the stored energy. tick picks the first loaded rod below CAPACITY
 * that the worker is allowed to use, walks there, then adds charge at most once per tick per
 * station. spend checks the total across loaded rods before debiting them in iteration order.
 */
package com.evbeza.common.base;

import com.evbeza.common.entity.PalEntity;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

final class BaseElectricity {
    static final double CAPACITY = 1000.0;

    private BaseElectricity() {
    }

    /**
     * A station counts only if it is recorded as a lightning_rod, lies inside the base and the
     * block at its position is still minecraft:lightning_rod.
     */
    static boolean loaded(PalBaseSavedData.Base base, ServerLevel level, PalBaseSavedData.Workshop station) {
        return "lightning_rod".equals(station.kind)
                && base.contains(station.pos)
                && level.m_46805_(station.pos)
                && BuiltInRegistries.f_256975_.m_7981_(
                        level.m_8055_(station.pos).m_60734_()).toString().equals("minecraft:lightning_rod");
    }

    static BaseWorkerLife.Activity tick(
            PalBaseSavedData data, PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Worker worker, PalEntity pal, int tick) {
        int rank = BaseWorkSuitability.level(pal.getSpeciesId().m_135815_(), "generating_electricity");
        // Returns null, meaning no electricity work, when the species lacks the skill, the worker
        // holds cargo, or its role is neither auto nor generating_electricity.
        if (rank < 1 || worker.cargoItem != null
                || !"auto".equals(worker.role) && !"generating_electricity".equals(worker.role)) {
            return null;
        }
        for (PalBaseSavedData.Workshop station : base.workshops.values()) {
            if (!loaded(base, level, station) || station.energy >= CAPACITY
                    || !BaseStationAssignments.allowed(worker, station.id)) {
                continue;
            }
            BaseStationAssignments.working(worker, station.id, tick);
            if (!BaseWorkerNavigation.arrive(pal, Vec3.m_82539_(station.approach))) {
                return BaseWorkerLife.Activity.WALK;
            }
            // lastWorkedTick keeps two workers from charging the same rod twice in one tick.
            if (station.lastWorkedTick == tick) return BaseWorkerLife.Activity.IDLE;
            station.lastWorkedTick = tick;
            // Adds 2^(rank-1) times work efficiency over 20 per tick, so rank 3 at efficiency 1.0
            // adds 4 * 1.0 / 20 = 0.2, capped at CAPACITY.
            station.energy = Math.min(CAPACITY,
                    station.energy + Math.pow(2.0, rank - 1)
                            * BaseWorkerLife.workEfficiency(worker) / 20.0);
            worker.visualWork = "generating_electricity";
            data.m_77762_();
            return BaseWorkerLife.Activity.WORK;
        }
        return null;
    }

    static boolean spend(PalBaseSavedData.Base base, ServerLevel level, double energy) {
        // Non-finite or non-positive requests fail without touching any rod.
        if (!Double.isFinite(energy) || energy <= 0.0) return false;
        List<PalBaseSavedData.Workshop> rods = base.workshops.values().stream()
                .filter(station -> loaded(base, level, station))
                .toList();
        // The tiny tolerance absorbs floating-point drift. If the total still falls short, nothing
        // is debited, so a spend is all or nothing.
        if (rods.stream().mapToDouble(station -> station.energy).sum() + 0.0000001 < energy) {
            return false;
        }
        double remaining = energy;
        for (PalBaseSavedData.Workshop station : rods) {
            double debit = Math.min(station.energy, remaining);
            station.energy = Math.max(0.0, station.energy - debit);
            remaining -= debit;
            if (remaining <= 0.0000001) break;
        }
        return true;
    }
}
