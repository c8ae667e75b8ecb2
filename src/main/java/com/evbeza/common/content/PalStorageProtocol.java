/*
 * Rebuilds a storage move from four button presses in turn: source bank, source cell, target bank,
 * target cell. Each instance holds the snapshot given at construction. The last press calls
 * PalStorageService.move with that snapshot. Any press out of order resets the state and throws
 * evbeza.storage.error.stale.
 */
package com.evbeza.common.content;

import com.evbeza.common.collection.PalStorageService;

import net.minecraft.server.level.ServerPlayer;

public final class PalStorageProtocol {
    public static final int SOURCE_BANK = PalStoragePacketIds.SOURCE_BANK;
    public static final int SOURCE_CELL = PalStoragePacketIds.CELL;
    public static final int TARGET_BANK = PalStoragePacketIds.TARGET_BANK;
    public static final int TARGET_CELL = PalStoragePacketIds.CELL;

    private final PalStorageService.Snapshot snapshot;
    private int sourceBank = -1;
    private int source = -1;
    private int targetBank = -1;
    private long started;

    public PalStorageProtocol(PalStorageService.Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public static int[] buttons(int source, int target) {
        return PalStoragePacketIds.buttons(source, target);
    }

    public static boolean owns(int id) {
        return PalStoragePacketIds.owns(id);
    }

    // Expects source bank, source cell, target bank, target cell within 60 ticks of the source bank.
    public boolean accept(ServerPlayer player, int id) {
        long tick = player.f_8924_.m_129921_();
        // A source bank press always restarts the sequence and the timer, whatever state came
        // before.
        if (id >= SOURCE_BANK && id < SOURCE_BANK + 8) {
            reset(); sourceBank = id - SOURCE_BANK; started = tick; return false;
        }
        // The 60-tick window runs from the source bank press. For example, if it started at tick
        // 1000, any later press at tick 1061 is stale.
        if (sourceBank < 0 || tick < started || tick - started > 60) {
            reset(); throw stale();
        }
        // Source and target cells share ids 24 to 63, so the current state decides which one a
        // press means.
        if (id >= SOURCE_CELL && id < SOURCE_CELL + 40
                && source < 0 && targetBank < 0) {
            // For example, bank 2 with id 29 gives address 2 * 40 + 5 = 85, which must exist in
            // the snapshot.
            source = sourceBank * 40 + id - SOURCE_CELL;
            if (!snapshot.addresses().containsKey(source)) {
                reset(); throw stale();
            }
            return false;
        }
        if (id >= TARGET_BANK && id < TARGET_BANK + 8 && source >= 0 && targetBank < 0) {
            targetBank = id - TARGET_BANK; return false;
        }
        if (id >= TARGET_CELL && id < TARGET_CELL + 40
                && source >= 0 && targetBank >= 0) {
            var committedSource = source;
            var target = targetBank * 40 + id - TARGET_CELL;
            // Reset runs before the move, so a move that throws leaves no partial state.
            // committedSource keeps the value that reset clears.
            reset();
            PalStorageService.move(player, snapshot, committedSource, target);
            return true;
        }
        reset(); throw stale();
    }

    private void reset() {
        sourceBank = source = targetBank = -1;
    }

    private static IllegalStateException stale() {
        return new IllegalStateException("evbeza.storage.error.stale");
    }
}
