/*
 * Exercises MerchantReceiptPlan's receipt protocol with in-memory fakes. Slot holds a mutable
 * state, and Access logs every persist and receipt write and answers receipt checks from a set of
 * slot indexes. apply walks a list of slots and moves each to MARKED. commit runs Ownership.apply
 * only while no receipt exists. The assertions pin both the order of logged calls and the final
 * slot states, including the failures that must leave both untouched.
 */
package com.evbeza.common.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evbeza.common.merchant.MerchantReceiptPlan.SlotState;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class MerchantReceiptPlanTest {
    /**
     * Fake slot whose before() and after() are fixed at 0 and 1; the state setter lets apply's
     * transitions be read back after the call.
     */
    private static final class Slot implements MerchantReceiptPlan.Slot {
        final int index;
        SlotState state;

        Slot(int index, SlotState state) {
            this.index = index;
            this.state = state;
        }

        public int index() { return index; }
        public int before() { return 0; }
        public int after() { return 1; }
        public SlotState state() { return state; }
        public void state(SlotState state) { this.state = state; }
    }

    /**
     * Fake access: matchesBefore answers the same flag for every slot, and matchesReceipt becomes
     * true once the slot's index is in receipts. writeReceipt logs the slot's state at the moment
     * of writing, so the log shows which state was persisted before the receipt existed.
     */
    private static final class Access implements MerchantReceiptPlan.Access {
        final List<String> log = new ArrayList<>();
        final Set<Integer> receipts = new HashSet<>();
        boolean before = true;

        public boolean matchesBefore(MerchantReceiptPlan.Slot slot) { return before; }
        public boolean matchesReceipt(MerchantReceiptPlan.Slot slot) { return receipts.contains(slot.index()); }
        public void writeReceipt(MerchantReceiptPlan.Slot slot) { log.add("write " + slot.index() + " " + slot.state()); receipts.add(slot.index()); }
        public void persist() { log.add("persist"); }
    }

    @Test
    void pendingSlotsArePersistedAsApplyingBeforeTheReceiptThenMarked() {
        Access access = new Access();
        // Slot 2 already has a receipt, and slot 3 gets one below, so neither should need a
        // receipt write.
        access.receipts.add(2);
        Slot pending = new Slot(1, SlotState.PENDING);
        Slot applying = new Slot(2, SlotState.APPLYING);
        Slot marked = new Slot(3, SlotState.MARKED);
        access.receipts.add(3);
        MerchantReceiptPlan.apply(List.of(pending, applying, marked), access);
        // Only slot 1 gets a receipt, written while it is APPLYING and after a persist; three
        // persists occur in all, and no receipt is rewritten for slots 2 or 3.
        assertEquals(List.of("persist", "write 1 APPLYING", "persist", "persist"), access.log);
        assertEquals(List.of(SlotState.MARKED, SlotState.MARKED, SlotState.MARKED),
                List.of(pending.state, applying.state, marked.state));
    }

    @Test
    void changedInventoryOrMissingReceiptStopsWithoutRepeating() {
        Access changed = new Access();
        // A false before check models inventory that changed since the plan was made.
        changed.before = false;
        Slot pending = new Slot(1, SlotState.PENDING);
        assertThrows(IllegalStateException.class, () -> MerchantReceiptPlan.apply(List.of(pending), changed));
        assertEquals(SlotState.PENDING, pending.state);
        // The empty log shows the failure happens before any persist or write, so a retry starts
        // from the same PENDING state.
        assertEquals(List.of(), changed.log);
        // No receipts are recorded here, so an APPLYING slot cannot be confirmed; apply must throw
        // rather than write a second receipt.
        Access lost = new Access();
        Slot applying = new Slot(2, SlotState.APPLYING);
        assertThrows(IllegalStateException.class, () -> MerchantReceiptPlan.apply(List.of(applying), lost));
        assertEquals(SlotState.APPLYING, applying.state);
        assertEquals(List.of(), lost.log);
    }

    @Test
    void commitAppliesOnlyWithoutAReceiptAndRequiresOneAfterwards() {
        // Single-element arrays let the anonymous Ownership instances change counters captured
        // from the test method.
        int[] applied = {0};
        boolean[] receipt = {false};
        MerchantReceiptPlan.Ownership working = new MerchantReceiptPlan.Ownership() {
            public boolean hasReceipt() { return receipt[0]; }
            public void apply() { applied[0]++; receipt[0] = true; }
        };
        MerchantReceiptPlan.commit(working);
        // The second commit sees the receipt left by the first apply, so applied stays at 1.
        MerchantReceiptPlan.commit(working);
        assertEquals(1, applied[0]);
        MerchantReceiptPlan.Ownership broken = new MerchantReceiptPlan.Ownership() {
            public boolean hasReceipt() { return false; }
            public void apply() { applied[0]++; }
        };
        // broken never reports a receipt, so commit runs apply once more (applied becomes 2) and
        // then throws because the receipt is still missing afterwards.
        assertThrows(IllegalStateException.class, () -> MerchantReceiptPlan.commit(broken));
        assertEquals(2, applied[0]);
    }
}
