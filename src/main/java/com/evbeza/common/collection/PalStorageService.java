/*
 * Serves viewing and rearranging a player's pal storage on the server. snapshot flattens the
 * layout into an address-to-id map and records revisions, a topology fingerprint and the current
 * terminal. move and reconcileForView act against such a snapshot and refuse with "stale" when the
 * layout revision or topology has changed since. Each mutation checks access, then writes inside
 * TrainerData.update after checking a revision again. All failures are IllegalStateException with
 * an evbeza.storage.error key.
 */
package com.evbeza.common.collection;

import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.base.PalboxManagement;
import com.evbeza.common.merchant.MerchantTradeService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PalStorageService {
    /**
     * addresses is copied so a captured snapshot cannot change afterwards; move compares every
     * field here against live state.
     */
    public record Snapshot(UUID owner, long collectionRevision, PalStorageRules.Layout layout, String topology, Map<Integer, UUID> addresses, PalboxManagement.Terminal terminal) {
        public Snapshot {
            addresses = Map.copyOf(addresses);
        }
    }

    private PalStorageService() {
    }

    /**
     * Returns the trainer untouched when party order already follows row order and the saved
     * layout needs no normalization. Otherwise it rewrites party order and layout in one update
     * and re-reads the trainer. write raises the revision, so earlier snapshots become stale.
     */
    public static TrainerData.Trainer reconcileForView(ServerPlayer player) {
        var data = TrainerData.get(player.f_8924_);
        var before = data.snapshot(player.m_20148_());
        var expected = snapshot(player, before);
        var order = PalStorageRules.order(before.party, expected.layout().rows());
        if (order.equals(before.party) && !PalStorageLayout.needsReconciliation(before)) return before;
        access(player, expected);
        data.update(player.m_20148_(), trainer -> {
            // The trainer is re-read inside the update, so a change since the snapshot aborts
            // here.
            if (!unchanged(trainer, expected)) throw error("stale");
            // One reserved or pending party member blocks the whole reorder.
            for (var id : trainer.party) movable(trainer.pals.get(id));
            trainer.party.clear();
            trainer.party.addAll(order);
            var layout = expected.layout();
            PalStorageLayout.write(trainer, new PalStorageRules.Layout(layout.revision(), layout.cells(), layout.rows(), order));
            return null;
        });
        return data.snapshot(player.m_20148_());
    }

    /**
     * Cell c maps to address c and row r maps to 300 + r. Base workers take 305 onwards in pal
     * iteration order, at most five; any further workers get no address.
     */
    public static Snapshot snapshot(ServerPlayer player, TrainerData.Trainer trainer) {
        var layout = PalStorageLayout.read(trainer);
        var addresses = new LinkedHashMap<Integer, UUID>();
        layout.cells().forEach((id, cell) -> addresses.put(cell, id));
        layout.rows().forEach((id, row) -> addresses.put(PalStorageRules.PARTY + row, id));
        int base = PalStorageRules.BASE;
        for (var pal : trainer.pals.values()) if (pal.assignedToBase && base < PalStorageRules.ADDRESSES) addresses.put(base++, pal.id);
        return new Snapshot(player.m_20148_(), trainer.revision, layout, topology(trainer), addresses, PalboxManagement.current(player));
    }

    /**
     * Fingerprints each pal's id, species, generation, entity id, base flag and recovery
     * reservation, plus the party list. The same contents in another iteration order compare as
     * changed.
     */
    private static String topology(TrainerData.Trainer trainer) {
        var result = new StringBuilder();
        for (var pal : trainer.pals.values()) {
            result.append(pal.id).append(':').append(pal.species).append(':').append(pal.generation).append(':')
                    .append(pal.entityId).append(':').append(pal.assignedToBase).append(':').append(PalRecoveryJournal.reserved(pal)).append(';');
        }
        return result.append('/').append(trainer.party).toString();
    }

    /**
     * Compares the decoded layout revision, not trainer.revision, together with the topology.
     */
    public static boolean unchanged(TrainerData.Trainer trainer, Snapshot expected) {
        return PalStorageLayout.read(trainer).revision() == expected.layout().revision() && topology(trainer).equals(expected.topology());
    }

    /**
     * The pal is taken from the client's snapshot and must still sit at source in a freshly built
     * one. All refusals happen before the first side effect, which is a retire or recall. Access
     * is then checked again, and the layout is written in an update guarded by the trainer
     * revision.
     */
    public static void move(ServerPlayer player, Snapshot expected, int source, int destination) {
        if (!PalStorageRules.address(source) || !PalStorageRules.address(destination)) throw error("target");
        access(player, expected);
        var data = TrainerData.get(player.f_8924_);
        var before = data.snapshot(player.m_20148_());
        if (!unchanged(before, expected)) throw error("stale");
        var id = expected.addresses().get(source);
        var pal = id == null ? null : before.pals.get(id);
        // Revision and topology alone are not enough: the client's address must also agree with a
        // freshly computed map.
        if (pal == null || !Objects.equals(snapshot(player, before).addresses().get(source), id)) throw error("stale");
        movable(pal);
        var target = expected.addresses().get(destination);
        // Any pal at the destination is checked as well, since it will be swapped or displaced.
        if (target != null) movable(before.pals.get(target));
        // Dropping onto the same address or onto itself ends here, after the checks above.
        if (source == destination || Objects.equals(id, target)) return;
        boolean toParty = destination >= PalStorageRules.PARTY && destination < PalStorageRules.BASE;
        boolean toBase = destination >= PalStorageRules.BASE;
        boolean inParty = before.party.contains(id);
        if (toParty && !inParty && before.party.size() >= PalStorageRules.ROWS) throw error("party_full");
        // Pals in FAINTED state or with zero health may not join the party or go to a base; moving
        // within the party is still allowed.
        if ((toParty && !inParty || toBase) && (pal.state == TrainerData.State.FAINTED || pal.healthRatio <= 0.0F)) throw error("fainted");
        // Entering storage from the party or a base is refused once storageCount() has reached
        // 300.
        if (!toBase && !toParty && !PalStorageLayout.stored(before).contains(id) && before.storageCount() >= PalStorageRules.CELLS)
            throw error("storage_full");
        if (toBase) {
            // An existing worker moving between base slots changes nothing, because base addresses
            // come from iteration order, not a saved position.
            if (pal.assignedToBase) return;
            PalBaseService.preflightStoredWorkerAssignment(player, id, "auto");
        }
        if (pal.assignedToBase && !toBase) {
            if (before.storageCount() >= PalStorageRules.CELLS) throw error("storage_full");
            // Leaving a base retires the worker first; an ACTIVE pal heading to storage or a base
            // is recalled instead.
            PalBaseService.retireStoredWorker(player, id);
        } else if (pal.state == TrainerData.State.ACTIVE && !toParty) PalCollectionService.recall(player, id);
        // Checked again so a player who lost access during retire or recall is refused before the
        // final write.
        access(player, expected);
        if (toBase) {
            // After assignment the snapshot's cells and rows are rewritten, and normalize in write
            // drops the new worker from storage.
            PalBaseService.assignStoredWorker(player, id, "auto");
            var live = data.snapshot(player.m_20148_());
            var revision = live.revision;
            data.update(player.m_20148_(), trainer -> {
                // The revision read just before update must still match inside it.
                if (trainer.revision != revision) throw error("stale");
                preserveLayout(trainer, expected.layout());
                return null;
            });
            return;
        }
        var live = data.snapshot(player.m_20148_());
        var revision = live.revision;
        data.update(player.m_20148_(), trainer -> {
            if (trainer.revision != revision) throw error("stale");
            var moving = trainer.pals.get(id);
            movable(moving);
            // A pal that is now a base worker, or still ACTIVE while heading to storage, is
            // refused as stale.
            if (moving.assignedToBase || moving.state == TrainerData.State.BASE || !toParty && moving.state == TrainerData.State.ACTIVE) throw error("stale");
            var cells = new LinkedHashMap<>(expected.layout().cells());
            var rows = new LinkedHashMap<>(expected.layout().rows());
            if (toParty) {
                if (!trainer.party.contains(id)) {
                    if (trainer.party.size() >= PalStorageRules.ROWS) throw error("party_full");
                    if (moving.healthRatio <= 0.0F || moving.state == TrainerData.State.FAINTED) throw error("fainted");
                    trainer.party.add(id);
                }
                cells.remove(id);
                // An occupied target row either swaps with the pal's old row or, for a newcomer,
                // sends the occupant to the lowest free row.
                rows = new LinkedHashMap<>(PalStorageRules.position(rows, id, destination - PalStorageRules.PARTY, PalStorageRules.ROWS));
            } else {
                // storage_full is checked again here only when the pal leaves the party.
                if (trainer.party.contains(id) && trainer.storageCount() >= PalStorageRules.CELLS) throw error("storage_full");
                trainer.party.remove(id);
                rows.remove(id);
                cells = new LinkedHashMap<>(PalStorageRules.position(cells, id, destination, PalStorageRules.CELLS));
            }
            // Normalizing against updated membership drops ids that left and places any without a
            // slot. order then rewrites trainer.party to follow row numbers, so the two agree.
            var layout = PalStorageRules.normalize(new PalStorageRules.Layout(expected.layout().revision(), cells, rows, trainer.party), PalStorageLayout.stored(trainer), trainer.party);
            var ordered = PalStorageRules.order(trainer.party, layout.rows());
            trainer.party.clear();
            trainer.party.addAll(ordered);
            PalStorageLayout.write(trainer, new PalStorageRules.Layout(layout.revision(), layout.cells(), layout.rows(), ordered));
            return null;
        });
    }

    private static void preserveLayout(TrainerData.Trainer trainer, PalStorageRules.Layout previous) {
        // The saved revision becomes the snapshot's plus one, with the current party as the order.
        PalStorageLayout.write(trainer, new PalStorageRules.Layout(previous.revision(), previous.cells(), previous.rows(), trainer.party));
    }

    private static void access(ServerPlayer player, Snapshot expected) {
        // Requires the snapshot's owner, passing m_6084_ and failing m_5833_. The player must also
        // still use the same terminal, have Palbox access, be idle in merchant trades and not be
        // busy in PalCaptureService.
        if (!player.m_20148_().equals(expected.owner()) || !player.m_6084_() || player.m_5833_()) throw error("owner");
        if (expected.terminal() == null || !expected.terminal().equals(PalboxManagement.current(player))) throw error("stale");
        PalBaseService.requirePalboxAccess(player);
        MerchantTradeService.requireIdle(player);
        if (PalCaptureService.isOwnerBusy(player.m_20148_())) throw error("busy");
    }

    private static void movable(TrainerData.PalRecord pal) {
        // Refuses a missing record, a pal reserved by PalRecoveryJournal, and a pal carrying an
        // adminBasePending feature.
        if (pal == null) throw error("stale");
        if (PalRecoveryJournal.reserved(pal)) throw error("recovery");
        if (pal.features.m_128441_("adminBasePending")) throw error("busy");
    }

    private static IllegalStateException error(String key) {
        return new IllegalStateException("evbeza.storage.error." + key);
    }
}
