/*
 * Works out a base's level progression: it gathers facts from active stations, farms and the
 * trainer's pals, and asks BaseProgressionRules for objectives, capacities and upgrades. get and
 * upgrade both find the caller's base by player UUID and use a trainer snapshot, and both return
 * the same kind of View. upgrade changes and marks the saved data only after the rules accept the
 * level change.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.TrainerData;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Base level progression and the facts its objectives are checked against. */
public final class PalBaseProgression {
    public final record View(UUID baseId, int level, int productionCapacity, int nextCapacity,
            List<BaseProgressionRules.Objective> objectives, boolean canUpgrade) {}

    private PalBaseProgression() {}

    private static BaseProgressionRules.Facts facts(PalBaseSavedData.Base base,
            TrainerData.Trainer trainer) {
        // Only stations in the "active" state count toward any fact.
        List<PalBaseSavedData.Station> live = base.stations.values().stream()
                .filter(station -> "active".equals(station.state)).toList();
        // Pals reserved by death recovery count neither as workers nor toward the highest level.
        int assigned = (int) trainer.pals.values().stream()
                .filter(pal -> pal.assignedToBase && !PalDeathRecovery.reserved(pal)
                        && base.workers.containsKey(pal.id)).count();
        // With no unreserved pals the highest level defaults to 1.
        int highest = trainer.pals.values().stream()
                .filter(pal -> !PalDeathRecovery.reserved(pal))
                .mapToInt(TrainerData.PalRecord::level).max().orElse(1);
        // Crop facts are met either by an active crop station or by any active farm.
        return new BaseProgressionRules.Facts(
                live.stream().anyMatch(station -> station.kind.category() == BaseStationKind.Category.FOOD),
                live.stream().anyMatch(station -> station.kind.category() == BaseStationKind.Category.BED),
                live.stream().anyMatch(station -> station.kind.category() == BaseStationKind.Category.PRODUCTION),
                live.stream().anyMatch(station -> station.kind.category() == BaseStationKind.Category.BATH),
                live.stream().anyMatch(station -> station.kind == BaseStationKind.LOGGING_SITE),
                live.stream().anyMatch(station -> "mining".equals(station.kind.skill())),
                live.stream().anyMatch(station -> station.kind.category() == BaseStationKind.Category.CROP)
                        || base.farms.values().stream().anyMatch(farm -> "active".equals(farm.state)),
                assigned, highest);
    }

    private static View view(PalBaseSavedData.Base base, TrainerData.Trainer trainer) {
        var objectives = BaseProgressionRules.objectives(base.level, facts(base, trainer));
        // At MAX_LEVEL, next capacity is reported as 0 and upgrading is never offered.
        boolean hasNext = base.level < BaseProgressionRules.MAX_LEVEL;
        return new View(base.id, base.level, BaseProgressionRules.productionCapacity(base.level),
                hasNext ? BaseProgressionRules.productionCapacity(base.level + 1) : 0,
                objectives, hasNext && objectives.stream().allMatch(BaseProgressionRules.Objective::met));
    }

    public static View get(ServerPlayer player) {
        var base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        // Returns null for a player with no base, while upgrade throws instead.
        return base == null ? null : view(base, TrainerData.get(player.f_8924_).snapshot(player.m_20148_()));
    }

    /** Upgrades the caller's base; fails as stale unless it is the expected base and the Palbox is accessible. */
    public static View upgrade(ServerPlayer player, UUID expectedBase, int expectedLevel) {
        var state = PalBaseSavedData.get(player.f_8924_);
        var base = state.bases.get(player.m_20148_());
        // The caller-supplied base id guards against acting on a menu opened for a base that has
        // since changed; expectedLevel is handed to the rules for the same kind of check.
        if (!PalBaseService.canAccessPalbox(player) || base == null || !base.id.equals(expectedBase)) {
            throw new BaseProgressionException("evbeza.base.error.stale");
        }
        var trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
        try {
            // A refusal from the rules is rethrown with its message unchanged, and the level and
            // saved data stay as they were.
            base.level = BaseProgressionRules.upgrade(base.level, expectedLevel, facts(base, trainer));
        } catch (IllegalStateException refused) {
            throw new BaseProgressionException(refused.getMessage());
        }
        state.m_77762_();
        return view(base, trainer);
    }
}
