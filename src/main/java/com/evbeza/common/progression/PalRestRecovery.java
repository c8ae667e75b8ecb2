/*
 * Advances rest healing and fainted recovery for one trainer's Pals inside a TrainerData update,
 * then drops that owner's cached attribute projection. tick returns early unless m_129921_() is a
 * multiple of 20, skips the Pal named by the owner's merchant journal, and reports runtime
 * failures instead of rethrowing. advance finishes fainted boxed Pals' recovery timers and passes
 * eligible stored Pals to PalRestRules, keeping each rest start time under REST_SINCE.
 */
package com.evbeza.common.progression;

import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.PalRecoveryErrors;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.merchant.MerchantData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/// Shared resting and fixed fainted-recovery transitions for party and boxed Pals.
public final class PalRestRecovery {
    /**
     * Key in a Pal's features holding the start of its rest window; when absent, no rest is
     * pending.
     */
    private static final String REST_SINCE = "restSince";

    private PalRestRecovery() {
    }

    /// Runs rest health/affection and fainted recovery once every 20 server ticks.
    public static void tick(MinecraftServer server, UUID owner, long now) {
        if (server.m_129921_() % 20 != 0) {
            return;
        }
        try {
            MerchantData.Journal trade = MerchantData.get(server).journal(owner);
            UUID reserved = trade == null ? null : trade.palId;
            TrainerData.get(server).update(owner, trainer -> {
                advance(trainer, reserved, now);
                return null;
            });
        } catch (RuntimeException failure) {
            PalRecoveryErrors.report(server, owner, "rest recovery", failure);
        } finally {
            // Runs even when the update throws, so the next projection rereads stored bonds
            // instead of serving cached ones.
            PalTrainerAttributes.invalidate(server, owner);
        }
    }

    /// Applies rest and recovery timers to a trainer state.
    public static void advance(TrainerData.Trainer trainer, UUID tradeReserved, long now) {
        // Upper bound leaves room to add the recovery delay without overflow.
        if (now < 0L || now > 9223372036854175807L) {
            throw new IllegalArgumentException("Invalid recovery clock");
        }
        for (TrainerData.PalRecord pal : trainer.pals.values()) {
            if (pal.id.equals(tradeReserved)) {
                continue;
            }
            boolean reserved = PalDeathRecovery.reserved(pal);
            boolean party = trainer.party.contains(pal.id);
            // Boxed means outside the party, not assigned to a base and not held by death
            // recovery; only boxed Pals run the fainted-recovery timer.
            boolean box = !party && !pal.assignedToBase && !reserved;
            if (pal.state == TrainerData.State.FAINTED && box) {
                // A non-positive end time means no timer is running, so the first pass that sees
                // the fainted Pal starts a 600000 ms countdown from now.
                if (pal.recoveryEndsAt <= 0L) {
                    pal.recoveryEndsAt = now + PalRestRules.RECOVERY_MILLIS;
                }
                if (now >= pal.recoveryEndsAt) {
                    pal.state = TrainerData.State.STORED;
                    pal.healthRatio = 1.0F;
                    pal.recoveryEndsAt = 0L;
                    pal.entityId = null;
                    PalTrainerAttributes.addAffection(pal, 2);
                }
            }
            // Party Pals rest only while hunger is above 20, the same cut-off PalRestRules uses; a
            // Pal that just recovered at full health fails the health test here.
            boolean eligible = pal.state == TrainerData.State.STORED && pal.entityId == null
                    && !pal.assignedToBase && !reserved && (box || party)
                    && pal.healthRatio < 1.0F && (box || pal.hunger > 20.0);
            if (!eligible) {
                // Clearing the start whenever a Pal stops qualifying makes a later rest begin a
                // fresh window instead of crediting the gap.
                pal.features.m_128473_(REST_SINCE);
                continue;
            }
            long since = pal.features.m_128425_(REST_SINCE, 4)
                    ? pal.features.m_128454_(REST_SINCE) : -1L;
            PalRestRules.Result result = PalRestRules.rest(pal.healthRatio, pal.hunger, box, since, now);
            pal.healthRatio = (float) result.health();
            pal.hunger = result.hunger();
            if (result.since() < 0L) {
                pal.features.m_128473_(REST_SINCE);
            } else {
                pal.features.m_128356_(REST_SINCE, result.since());
            }
            PalTrainerAttributes.addAffection(pal, result.affection());
        }
    }
}
