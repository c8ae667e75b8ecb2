/*
 * Computes a worker's lumbering rank by letting PalDeerRules raise it when another base worker of
 * species eikthyrdeer_terra supports it. A partner counts only if its loaded entity passes the
 * life and state checks, isBaseWorker is true and hasCarryMarker is false. It must also stand
 * inside the base, belong to the base owner, match its record's pal id and generation, and be
 * confirmed by TrainerData as this base's projection.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalDeerRules;
import com.evbeza.common.entity.PalEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

final class BaseDeerPartner {
    private BaseDeerPartner() {
    }

    static int lumbering(PalBaseSavedData.Base base, ServerLevel level, PalBaseSavedData.Worker worker, int nativeRank) {
        // A native rank of zero or below skips the partner search entirely and yields 0.
        if (nativeRank <= 0) {
            return 0;
        }
        // The worker itself and records with no spawned entity id are skipped, and anyMatch stops
        // at the first qualifying partner.
        boolean supported = base.workers.values().stream().anyMatch(other -> {
            if (other == worker || other.entityId == null) {
                return false;
            }
            Entity found = level.m_8791_(other.entityId);
            if (!(found instanceof PalEntity reindeer)
                    || !reindeer.m_6084_()
                    || !reindeer.isBaseWorker()
                    || reindeer.m_20159_()
                    || reindeer.hasCarryMarker()
                    || !base.contains(reindeer.m_20183_())
                    || !"eikthyrdeer_terra".equals(reindeer.getSpeciesId().m_135815_())
                    || !base.owner.equals(reindeer.getOwnerUUID())
                    || !other.palId.equals(reindeer.getPalId())
                    || other.generation != reindeer.getPalGeneration()) {
                return false;
            }
            return TrainerData.get(level.m_7654_()).isBaseProjection(
                    base.owner, other.palId, other.generation, other.entityId);
        });
        return PalDeerRules.lumbering(nativeRank, supported);
    }
}
