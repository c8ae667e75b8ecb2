/*
 * Raises a kindling worker's effective rank by one when a katress_ignis base worker qualifies as
 * its partner, and turns native versus effective rank into a fuel service interval. A partner must
 * be another loaded entity that passes the life, state, ownership, position and record-identity
 * checks and is confirmed by TrainerData as this base's projection.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import net.minecraft.server.level.ServerLevel;

final class BaseKatressPartner {
    private BaseKatressPartner() {
    }

    static int kindling(PalBaseSavedData.Base base, ServerLevel level, PalBaseSavedData.Worker worker, int nativeRank) {
        if (nativeRank < 1) return 0;
        for (PalBaseSavedData.Worker other : base.workers.values()) {
            if (other == worker || other.entityId == null) continue;
            if (!(level.m_8791_(other.entityId) instanceof PalEntity ignis)
                    || !ignis.m_6084_()
                    || !ignis.isBaseWorker()
                    || ignis.m_20159_()
                    || ignis.hasCarryMarker()
                    || !base.contains(ignis.m_20183_())
                    || !"katress_ignis".equals(ignis.getSpeciesId().m_135815_())
                    || !base.owner.equals(ignis.getOwnerUUID())
                    || !other.palId.equals(ignis.getPalId())
                    || other.generation != ignis.getPalGeneration()) continue;
            // The first confirmed partner returns at once, so extra partners do not stack beyond
            // +1.
            if (TrainerData.get(level.m_7654_()).isBaseProjection(
                    base.owner, other.palId, other.generation, other.entityId)) return nativeRank + 1;
        }
        return nativeRank;
    }

    static int fuelServiceTicks(PalBaseSavedData.Base base, ServerLevel level,
                                PalBaseSavedData.Worker worker, PalEntity pal) {
        int nativeRank = BaseWorkSuitability.level(pal.getSpeciesId().m_135815_(), "kindling");
        // Species without native kindling always get 20 ticks.
        if (nativeRank < 1) return 20;
        int effective = kindling(base, level, worker, nativeRank);
        // Scales 20 by the native rank's speed factor over the effective rank's, floored at 1. For
        // example, native 2 with a partner (effective 3) gives ceil(20 * 1.4 / 1.8) = 16, and with
        // no partner the result stays 20.
        return Math.max(1, (int) Math.ceil(
                20.0 * (1.0 + 0.4 * (nativeRank - 1)) / (1.0 + 0.4 * (effective - 1))));
    }
}
