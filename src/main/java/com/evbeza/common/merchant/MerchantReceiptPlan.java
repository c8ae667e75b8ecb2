/*
 * Applies a trade's slot changes as a resumable sequence in which each slot moves through PENDING,
 * APPLYING and MARKED, with `persist` called after each state change. A per-slot receipt lets a
 * retry after an interruption go on without applying a slot twice. `commit` then makes sure an
 * ownership receipt exists.
 */
package com.evbeza.common.merchant;

import java.util.List;

public final class MerchantReceiptPlan {
    public enum SlotState { PENDING, APPLYING, MARKED }

    public interface Slot {
        int index(); int before(); int after(); SlotState state(); void state(SlotState state);
    }

    public interface Access {
        boolean matchesBefore(Slot slot); boolean matchesReceipt(Slot slot);
        void writeReceipt(Slot slot); void persist();
    }

    public interface Ownership {
        boolean hasReceipt(); void apply();
    }

    private MerchantReceiptPlan() {}

    /**
     * A slot that is already APPLYING or MARKED skips the before-check and the write, and only its
     * receipt is verified.
     */
    public static void apply(List<? extends Slot> slots, Access access) {
        for (Slot slot : slots) {
            if (slot.state() == SlotState.PENDING) {
                if (!access.matchesBefore(slot))
                    throw new IllegalStateException("El inventario cambió; comercio pendiente conservado");
                // APPLYING is persisted before the receipt is written. If the run stops in
                // between, the retry finds no receipt and throws instead of writing it again.
                slot.state(SlotState.APPLYING);
                access.persist();
                access.writeReceipt(slot);
            }
            if (!access.matchesReceipt(slot))
                throw new IllegalStateException("Recibo comercial ausente; no se repite el cobro o pago");
            if (slot.state() != SlotState.MARKED) {
                slot.state(SlotState.MARKED);
                access.persist();
            }
        }
    }

    public static void commit(Ownership ownership) {
        // Ownership is applied only when no receipt exists, and a receipt is still required
        // afterwards.
        if (!ownership.hasReceipt()) ownership.apply();
        if (!ownership.hasReceipt())
            throw new IllegalStateException("Falta el recibo de propiedad comercial");
    }
}
