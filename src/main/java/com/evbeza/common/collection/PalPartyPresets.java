/*
 * Stores three team presets per trainer as a versioned compound in the trainer's features, with a
 * revision counter for optimistic concurrency. read parses the book strictly and throws on any
 * malformed field, but returns revision 0 with three empty teams when none is saved. save, clear
 * and apply first go through checked, which rejects a bad slot or a revision other than the stored
 * one. write then rebuilds the whole book with the revision raised by one. Errors are
 * IllegalStateExceptions whose message is an evbeza.presets.error key.
 */
package com.evbeza.common.collection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Versioned team presets stored in a trainer feature. */
public final class PalPartyPresets {
  public static final int SLOTS = 3; private static final String KEY = "partyPresets";
  private PalPartyPresets() {}
  public record Book(long revision, List<List<UUID>> teams) {}

  public static Book read(TrainerData.Trainer trainer) {
    if (!trainer.features.m_128441_(KEY))
      return new Book(0, List.of(List.of(), List.of(), List.of()));
    if (!trainer.features.m_128425_(KEY, 10)) throw invalid();
    CompoundTag book = trainer.features.m_128469_(KEY);
    if (!book.m_128425_("version", 3) || !book.m_128425_("revision", 4)
            || book.m_128451_("version") != 1 || book.m_128454_("revision") < 0 || !book.m_128425_("teams", 9))
        throw invalid();
    ListTag teams = book.m_128437_("teams", 10);
    if (teams.size() != SLOTS) throw invalid();
    List<List<UUID>> out = new ArrayList<>();
    for (int slot = 0; slot < SLOTS; slot++) {
      CompoundTag team = teams.m_128728_(slot);
      if (!team.m_128425_("ids", 9)) throw invalid();
      ListTag ids = team.m_128437_("ids", 10);
      // Comparing the raw tag with the compound-typed read rejects a non-empty ids list whose
      // elements are of another type.
      if (!team.m_128423_("ids").equals(ids)) throw invalid();
      List<UUID> values = new ArrayList<>();
      for (int i = 0; i < ids.size(); i++) {
        if (!ids.m_128728_(i).m_128403_("id")) throw invalid();
        values.add(ids.m_128728_(i).m_128342_("id"));
      }
      // A team holds at most PARTY_CAPACITY pals and no pal twice.
      if (values.size() > TrainerData.PARTY_CAPACITY || new HashSet<>(values).size() != values.size()) throw invalid();
      out.add(List.copyOf(values));
    }
    return new Book(book.m_128454_("revision"), List.copyOf(out));
  }

  public static void save(TrainerData.Trainer trainer, int slot, long revision, List<UUID> expectedParty) {
    // The caller's view of the party must equal the current one, so a request made against an
    // outdated party fails as stale; the party must then be non-empty and hold no missing or
    // reserved pal.
    Book current = checked(trainer, slot, revision); checkParty(trainer, expectedParty);
    if (trainer.party.isEmpty()) throw error("empty_party");
    for (UUID id : trainer.party) {
      TrainerData.PalRecord pal = trainer.pals.get(id);
      if (pal == null) throw error("missing"); if (PalRecoveryJournal.reserved(pal)) throw error("recovery");
    }
    write(trainer, current, slot, List.copyOf(trainer.party));
  }

  public static void clear(TrainerData.Trainer trainer, int slot, long revision) {
    Book current = checked(trainer, slot, revision); write(trainer, current, slot, List.of());
  }

  public static void apply(TrainerData.Trainer trainer, int slot, long revision, List<UUID> expectedParty) {
    Book current = checked(trainer, slot, revision); checkParty(trainer, expectedParty);
    List<UUID> team = current.teams().get(slot); if (team.isEmpty()) throw error("empty_slot");
    for (UUID id : team) available(trainer, id);
    for (UUID id : trainer.party) {
      TrainerData.PalRecord pal = trainer.pals.get(id);
      // An active party pal that the preset would leave out must be recalled first.
      if (pal != null && pal.state == TrainerData.State.ACTIVE && !team.contains(id)) throw error("recall");
    }
    // Storage after the swap is reckoned as storage plus party minus team: 10 + 4 - 3 = 11, which
    // must not exceed STORAGE_CAPACITY.
    int post = trainer.storageCount() + trainer.party.size() - team.size();
    if (post > TrainerData.STORAGE_CAPACITY) throw error("storage_full");
    trainer.party.clear(); trainer.party.addAll(team); PalStorageLayout.resetTeam(trainer);
  }

  private static TrainerData.PalRecord available(TrainerData.Trainer trainer, UUID id) {
    TrainerData.PalRecord pal = trainer.pals.get(id); if (pal == null) throw error("missing");
    if (PalRecoveryJournal.reserved(pal)) throw error("recovery");
    if (pal.assignedToBase || pal.state == TrainerData.State.BASE) throw error("base");
    if (pal.state == TrainerData.State.FAINTED || pal.healthRatio <= 0) throw error("fainted");
    return pal;
  }
  private static void checkParty(TrainerData.Trainer trainer, List<UUID> expected) {
    if (!trainer.party.equals(expected)) throw error("stale");
  }
  private static Book checked(TrainerData.Trainer trainer, int slot, long revision) {
    if (slot < 0 || slot >= SLOTS) throw invalid();
    Book book = read(trainer);
    // Refusing Long.MAX_VALUE keeps the increment in write from overflowing.
    if (book.revision() != revision || revision == Long.MAX_VALUE) throw error("stale");
    return book;
  }
  private static void write(TrainerData.Trainer trainer, Book old, int slot, List<UUID> team) {
    CompoundTag book = new CompoundTag(); book.m_128405_("version", 1); book.m_128356_("revision", old.revision() + 1);
    ListTag teams = new ListTag();
    for (int index = 0; index < SLOTS; index++) {
      CompoundTag entry = new CompoundTag(); ListTag ids = new ListTag();
      // Only the target slot takes the new team; the other two are copied from the old book.
      for (UUID id : index == slot ? team : old.teams().get(index)) {
        CompoundTag value = new CompoundTag(); value.m_128362_("id", id); ids.add(value);
      }
      entry.m_128365_("ids", ids); teams.add(entry);
    }
    book.m_128365_("teams", teams); trainer.features.m_128365_(KEY, book);
  }
  private static IllegalStateException error(String key) {
    return new IllegalStateException("evbeza.presets.error." + key);
  }
  private static IllegalStateException invalid() { return error("invalid"); }
}
