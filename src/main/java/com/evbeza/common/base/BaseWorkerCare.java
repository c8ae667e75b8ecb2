/*
 * Decides, for one base worker on each call, whether eating, sleeping or bathing overrides its
 * other behaviour, and which activity it shows. tick picks a need with BaseWorkerLife.choose and
 * first lets BaseWorkerRest.exitChanged finish leaving a stale rest. It then looks for a station
 * through nearestCareStation and careReady: beds and baths go through BaseWorkerRest.enter, while
 * food is eaten in place at the station's output pad. With no station, the worker naps, relaxes or
 * takes short leisureWalk strolls inside the base. The worker fields needAction, careStationId,
 * careTicks, hungryCycle, leisureGoal and leisureUntil carry state between calls, and a null
 * result means no care activity applies.
 */
package com.evbeza.common.base;

import com.evbeza.common.base.BaseStationKind.Category;
import com.evbeza.common.base.BaseWorkerLife.Need;
import com.evbeza.common.base.PalBaseSavedData.Station;
import com.evbeza.common.entity.PalEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class BaseWorkerCare {
    private BaseWorkerCare() {
    }

    /**
     * The tick argument is compared with leisureUntil and split into 240-tick phases, so it must
     * advance steadily across calls for naps and strolls to alternate.
     */
    static BaseWorkerLife.Activity tick(PalBaseSavedData data, PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Worker worker, PalEntity pal, int tick) {
        // floorMod keeps the time within 0..23,999 even for negative values, and night spans
        // 13,000 to 22,999; for example 37,500 folds to 13,500, which counts as night.
        long time = Math.floorMod(level.m_46468_(), 24_000L);
        boolean night = time >= 13_000L && time < 23_000L;
        Need need = BaseWorkerLife.choose(worker, night, BaseWorkSuitability.nocturnal(pal.getSpeciesId().m_135815_()));
        // An active rest whose need or station no longer holds is walked out first, and while that
        // exit runs its activity wins over everything below.
        BaseWorkerLife.Activity transition = BaseWorkerRest.exitChanged(base, level, worker, pal, need);
        if (transition != null) return transition;
        if (need == null) {
            worker.leisureGoal = null;
            // Fields are cleared and m_77762_ is called only when something was actually set, so a
            // worker with no need does not repeat the call every tick.
            if (!worker.needAction.isEmpty() || !worker.careStationId.isEmpty() || worker.careTicks != 0 || worker.hungryCycle != 0) {
                worker.needAction = "";
                worker.careStationId = "";
                worker.careTicks = 0;
                worker.hungryCycle = 0;
                data.m_77762_();
            }
            return null;
        }
        // Stored in lowercase because choose and the bath-occupancy check in nearestCareStation
        // compare against "eat", "sleep" and "bathe".
        worker.needAction = need.name().toLowerCase(Locale.ROOT);
        Station station = switch (need) {
            case EAT -> nearestCareStation(base, level, pal, worker, Category.FOOD);
            case SLEEP -> nearestCareStation(base, level, pal, worker, Category.BED);
            case BATHE -> nearestCareStation(base, level, pal, worker, Category.BATH);
        };
        if (station != null) {
            worker.leisureGoal = null;
            worker.careStationId = station.id;
            worker.hungryCycle = 0;
            // Beds and baths use the phased walk in BaseWorkerRest; only food is handled inline
            // below.
            if (need != Need.EAT) return BaseWorkerRest.enter(base, level, worker, pal, station, need);
            Vec3 approach = BaseStationWork.outputPad(station);
            if (approach == null) return BaseWorkerLife.Activity.IDLE;
            if (!BaseWorkerNavigation.arrive(pal, approach, station)) return BaseWorkerLife.Activity.WALK;
            // One item is eaten after every 40 calls spent at the pad; careTicks keeps counting
            // across calls until it is reset here, when no station is found, or when no need
            // remains.
            if (++worker.careTicks >= 40) {
                worker.careTicks = 0;
                // Takes the first stocked, supported food in the map's iteration order;
                // unsupported items stay in stock and are never eaten here.
                var food = station.food.entrySet().stream()
                        .filter(entry -> entry.getValue() > 0 && BaseWorkerLife.isSupportedFood(entry.getKey()))
                        .findFirst();
                // Stock drops only when BaseWorkerLife.food accepts the item, so a worker at 85
                // hunger or above uses nothing, and an entry that reaches zero is removed rather
                // than kept at zero.
                if (food.isPresent() && BaseWorkerLife.food(worker, food.get().getKey())) {
                    int amount = station.food.get(food.get().getKey()) - 1;
                    if (amount == 0) station.food.remove(food.get().getKey()); else station.food.put(food.get().getKey(), amount);
                    BaseCoolingData.reconcile(station);
                }
            }
            data.m_77762_();
            return BaseWorkerLife.Activity.EAT;
        }
        worker.careStationId = "";
        worker.careTicks = 0;
        if (need == Need.EAT) {
            // hungryCycle counts from 0 to 439 and then wraps; calls that leave it below 320
            // return null, and the last 120 open nap, relax or a stroll, e.g. 319 becomes 320 and
            // opens that window. A worker that is not on the ground also gets null.
            worker.hungryCycle = (worker.hungryCycle + 1) % 440;
            data.m_77762_();
            if (worker.hungryCycle < 320 || !pal.m_20096_()) return null;
            if (worker.energy < 25D) {
                com.evbeza.common.base.BaseWorkerNavigation.stopNavigation(pal);
                return BaseWorkerLife.Activity.NAP;
            }
            if (worker.sanity < 30D) {
                com.evbeza.common.base.BaseWorkerNavigation.stopNavigation(pal);
                return BaseWorkerLife.Activity.RELAX;
            }
            return leisureWalk(base, level, worker, pal, tick);
        }
        worker.hungryCycle = 0;
        if (pal.m_20096_() && need == Need.SLEEP) {
            // Without a bed, the worker naps for ticks 80..239 of every 240 and strolls during the
            // first 80, or naps throughout once energy drops below 25.
            if (worker.energy < 25D || tick % 240 >= 80) {
                com.evbeza.common.base.BaseWorkerNavigation.stopNavigation(pal);
                return BaseWorkerLife.Activity.NAP;
            }
            return leisureWalk(base, level, worker, pal, tick);
        }
        // A bather with sanity of 10 or less relaxes in place; otherwise it strolls during the
        // first 80 ticks of every 240 and returns null for the rest.
        if (pal.m_20096_() && need == Need.BATHE && worker.sanity <= 10D) {
            com.evbeza.common.base.BaseWorkerNavigation.stopNavigation(pal);
            return BaseWorkerLife.Activity.RELAX;
        }
        if (pal.m_20096_() && need == Need.BATHE && tick % 240 < 80)
            return leisureWalk(base, level, worker, pal, tick);
        return null;
    }

    private static BaseWorkerLife.Activity leisureWalk(PalBaseSavedData.Base base, ServerLevel level,
            PalBaseSavedData.Worker worker, PalEntity pal, int tick) {
        // After reaching a goal or failing a search, the worker idles until leisureUntil before
        // choosing again.
        if (worker.leisureGoal == null && tick < worker.leisureUntil) return BaseWorkerLife.Activity.IDLE;
        // An unreached goal is also dropped and replaced once its 100-tick window ends.
        if (worker.leisureGoal == null || tick >= worker.leisureUntil) {
            worker.leisureGoal = null;
            int[][] offsets = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}, {3, 3}, {-3, 3}, {-3, -3}, {3, -3}};
            // Mixes the worker id's hash with tick / 100, so workers fan out in different
            // directions and the order rotates every 100 ticks; a start of 5 tries (-3,3) first,
            // then (-3,-3).
            int start = Math.floorMod(worker.palId.hashCode() + tick / 100, offsets.length);
            for (int index = 0; index < offsets.length && worker.leisureGoal == null; index++) {
                int[] offset = offsets[(start + index) % offsets.length];
                // Tries the same level first and then one block lower, so a stroll can step down a
                // block but never up.
                for (int dy = 0; dy >= -1 && worker.leisureGoal == null; dy--) {
                    BlockPos goal = pal.m_20183_().m_7918_(offset[0], dy, offset[1]);
                    BlockPos floor = goal.m_7495_();
                    // The goal must lie inside the base, pass m_46805_ together with its floor,
                    // have an empty m_6425_ state, and sit on a floor whose upward face passes
                    // m_60783_.
                    if (!base.contains(goal) || !level.m_46805_(goal) || !level.m_46805_(floor)
                            || !level.m_6425_(goal).m_76178_()
                            || !level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) continue;
                    Vec3 goalCentre = Vec3.m_82539_(goal);
                    // Shifts the pal's bounding box onto the goal centre and requires the level
                    // check to pass there, which skips goals the body does not fit into.
                    if (!level.m_45756_(pal, pal.m_20191_().m_82386_(
                            goalCentre.f_82479_ - pal.m_20185_(), goalCentre.f_82480_ - pal.m_20186_(),
                            goalCentre.f_82481_ - pal.m_20189_()))) continue;
                    Path path = pal.m_21573_().m_7864_(goal, 0);
                    // Only a path accepted by m_77403_ is kept, and the first such goal ends both
                    // loops.
                    if (path != null && path.m_77403_()) worker.leisureGoal = goal;
                }
            }
            // Set whether or not a goal was found, so a failed search waits 100 ticks before
            // retrying.
            worker.leisureUntil = tick + 100;
            if (worker.leisureGoal == null) return BaseWorkerLife.Activity.IDLE;
        }
        Vec3 goalCentre = Vec3.m_82539_(worker.leisureGoal);
        // Within 0.45 blocks the goal counts as reached, and the worker pauses for 40 ticks before
        // picking a new one.
        if (BaseWorkerNavigation.arrivedPhysical(pal, goalCentre, 0.45D)) {
            com.evbeza.common.base.BaseWorkerNavigation.stopNavigation(pal);
            worker.leisureGoal = null;
            worker.leisureUntil = tick + 40;
            return BaseWorkerLife.Activity.IDLE;
        }
        BaseWorkerNavigation.navigate(pal, goalCentre);
        return BaseWorkerLife.Activity.WALK;
    }

    private static Station nearestCareStation(PalBaseSavedData.Base base, ServerLevel level, PalEntity pal,
            PalBaseSavedData.Worker worker, Category category) {
        // The station the worker is already resting at wins while it still qualifies, so a nearer
        // station never pulls a worker out of an ongoing rest.
        if (worker.rest != null && careReady(base, level, worker.rest.station, category)
                && BaseWorkerRest.fits(pal, worker.rest.station)) return worker.rest.station;
        // A bed already claimed through bedId comes next; the scan runs only if that bed is not
        // ready or is too small.
        if (category == Category.BED && !worker.bedId.isEmpty()) {
            Station bed = base.stations.get(worker.bedId);
            if (careReady(base, level, bed, category) && BaseWorkerRest.fits(pal, bed)) return bed;
        }
        Station best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Station candidate : base.stations.values()) {
            // Food stations skip the size check and instead need positive stock.
            if (!careReady(base, level, candidate, category)
                    || category != Category.FOOD && !BaseWorkerRest.fits(pal, candidate)) continue;
            if (category == Category.FOOD && candidate.stock() <= 0) continue;
            // A bed claimed by any other worker is excluded, while a bath is excluded only while
            // another worker is bathing at it.
            if (category == Category.BED && base.workers.values().stream()
                    .anyMatch(other -> other != worker && candidate.id.equals(other.bedId))) continue;
            if (category == Category.BATH && base.workers.values().stream()
                    .anyMatch(other -> other != worker && "bathe".equals(other.needAction)
                            && candidate.id.equals(other.careStationId))) continue;
            // Squared distance keeps the same order as true distance; on a tie, the first station
            // found stays.
            double distance = candidate.pos.m_123331_(pal.m_20183_());
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        // Claiming a new nearest bed rewrites bedId, which makes exitChanged end a sleep rest held
        // in another bed.
        if (best != null && category == Category.BED && !best.id.equals(worker.bedId)) {
            worker.bedId = best.id;
            PalBaseSavedData.get(level.m_7654_()).m_77762_();
        }
        return best;
    }

    private static boolean careReady(PalBaseSavedData.Base base, ServerLevel level, Station station, Category category) {
        // Applies the same checks as BaseWorkerRest.ready plus a null guard and a category match,
        // but does not confirm that the base still maps the id to this same object.
        return station != null && station.kind.category() == category && "active".equals(station.state)
                && station.transfer == null && station.supply == null
                && level.m_46805_(station.pos)
                && com.evbeza.common.base.BaseStructureWorld.intact(
                level, base.owner, station.id, station.kind.id(), station.facing, station.pos);
    }
}
