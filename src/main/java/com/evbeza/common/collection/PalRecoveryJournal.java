/*
 * Keeps each reservation as a version-1 compound under the deathRecovery feature of a pal record,
 * holding a random ticket, the dimension and x, y, z. reserve writes one for every party pal,
 * empties the party and re-runs validate over the whole trainer, so a bad field or more than 20
 * pending reservations throws. recover resolves a sphere's ticket: a missing pal, no reservation
 * or another ticket yields RETIRED; a full party yields FULL and keeps the reservation; otherwise
 * the pal rejoins the party.
 */
package com.evbeza.common.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.nbt.CompoundTag;

/**
 * Death-recovery reservations for party pals. Reserving a pal bumps its generation,
 * revoking its former actor. Item recovery adds the pal back to the party and clears
 * this exact reservation in one trainer update.
 */
public final class PalRecoveryJournal {
  public static final String KEY = "deathRecovery";
  public static final int MAX_PENDING = 20;
  public enum Recovery { RECOVERED, FULL, RETIRED }

  public record Retired(UUID palId, UUID actorId, int generation) {}

  private PalRecoveryJournal() {}
  public static boolean reserved(TrainerData.PalRecord pal) { return pal.features.m_128441_(KEY); }

  /** Throws on any malformed saved reservation instead of trusting it. */
  public static void validate(TrainerData.Trainer trainer) {
    int validReservations = 0;
    for (TrainerData.PalRecord pal : trainer.pals.values()) {
      if (!reserved(pal)) continue;
      if (!pal.features.m_128425_(KEY, 10)) throw new IllegalStateException("Invalid death reservation");
      CompoundTag death = pal.features.m_128469_(KEY);
      // The type checks back up the finiteness checks, since a missing coordinate reads as 0. A
      // reserved pal must also have no entity, no base assignment, no party slot, and a state
      // other than ACTIVE or BASE.
      if (++validReservations > MAX_PENDING || death.m_128451_("version") != 1 || !death.m_128403_("ticket")
              || death.m_128461_("dimension").isEmpty() || death.m_128461_("dimension").length() > 256
              || !Double.isFinite(death.m_128459_("x")) || !Double.isFinite(death.m_128459_("y"))
              || !Double.isFinite(death.m_128459_("z"))
              || !death.m_128425_("x", 6) || !death.m_128425_("y", 6)
              || !death.m_128425_("z", 6)
              || pal.entityId != null || pal.assignedToBase || trainer.party.contains(pal.id)
              || pal.state == TrainerData.State.ACTIVE || pal.state == TrainerData.State.BASE) {
        throw new IllegalStateException("Invalid death reservation; journal preserved");
      }
    }
  }

  /** Reserves every party pal at the death location; throws on any invalid pal or health value. */
  public static List<Retired> reserve(TrainerData.Trainer trainer, String dimension, double x, double y, double z,
                                      ToDoubleFunction<TrainerData.PalRecord> health) {
    if (dimension == null || dimension.isBlank() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
      throw new IllegalArgumentException("Invalid death location");
    List<Retired> committed = new ArrayList<>();
    for (UUID id : trainer.party) {
      TrainerData.PalRecord pal = trainer.pals.get(id);
      // Refusing generation Integer.MAX_VALUE keeps the increment below from overflowing.
      if (pal == null || pal.assignedToBase || reserved(pal) || pal.generation == Integer.MAX_VALUE)
        throw new IllegalStateException("Invalid death party; preserved");
      double ratio = health.applyAsDouble(pal);
      if (!Double.isFinite(ratio) || ratio < 0 || ratio > 1)
        throw new IllegalArgumentException("Invalid death health");
      // The entity id and generation are captured before being reset, so callers can still find
      // and remove the old actor.
      committed.add(new PalRecoveryJournal.Retired(pal.id, pal.entityId, pal.generation));
      pal.healthRatio = (float)ratio;
      // A ratio of 0 reserves the pal as FAINTED; any positive ratio reserves it as STORED.
      pal.state = ratio > 0 ? TrainerData.State.STORED : TrainerData.State.FAINTED;
      pal.generation++; pal.entityId = null; pal.recoveryEndsAt = 0L; pal.healPending = false;
      pal.features.m_128473_("restSince");
      CompoundTag death = new CompoundTag();
      death.m_128405_("version", 1); death.m_128362_("ticket", UUID.randomUUID());
      death.m_128359_("dimension", dimension); death.m_128347_("x", x);
      death.m_128347_("y", y); death.m_128347_("z", z);
      pal.features.m_128365_(KEY, death);
    }
    trainer.party.clear();
    validate(trainer);
    return List.copyOf(committed);
  }

  public static Recovery recover(TrainerData.Trainer trainer, UUID pal, UUID ticket) {
    TrainerData.PalRecord record = trainer.pals.get(pal);
    // A sphere from an earlier death carries an older ticket, so it cannot restore a pal that has
    // since been reserved again.
    if (record == null || !reserved(record) || !ticket.equals(record.features.m_128469_(KEY).m_128342_("ticket")))
      return Recovery.RETIRED;
    if (trainer.party.size() >= TrainerData.PARTY_CAPACITY) return Recovery.FULL;
    record.features.m_128473_(KEY); trainer.party.add(pal); return Recovery.RECOVERED;
  }

}
