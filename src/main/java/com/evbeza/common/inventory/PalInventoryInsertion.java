/*
 * Moves items from a standalone stack into the player's first 36 inventory slots on the server
 * thread. It first tops up matching stacks, then fills empty slots, and shrinks the given stack by
 * whatever was placed.
 */
package com.evbeza.common.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class PalInventoryInsertion {
    private static final int BAG_SLOTS = 36;

    private PalInventoryInsertion() {}

    /**
     * Merges the stack into matching stacks of the first 36 inventory slots,
     * then into empty ones. The given stack shrinks by what was placed.
     */
    public static void insert(ServerPlayer player, ItemStack remainder) {
        if (player == null || remainder == null || !player.f_8924_.m_18695_()) {
            throw new IllegalArgumentException("Bag insertion requires the server thread and a standalone stack");
        }
        if (remainder.m_41619_()) {
            return;
        }
        Inventory inventory = player.m_150109_();
        // Rejects a stack that is itself held in any inventory slot, because shrinking it would
        // also change that slot.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot) == remainder) {
                throw new IllegalArgumentException("Bag insertion cannot consume an aliased inventory stack");
            }
        }
        // The per-slot cap is the smaller of the inventory's and the item's stack limits; for
        // example, 64 and 16 give 16.
        int limit = Math.min(inventory.m_6893_(), remainder.m_41741_());
        if (limit <= 0) {
            return;
        }

        int before = remainder.m_41613_();
        for (int slot = 0; slot < BAG_SLOTS && !remainder.m_41619_(); slot++) {
            ItemStack present = inventory.m_8020_(slot);
            if (!present.m_41619_() && ItemStack.m_150942_(present, remainder)) {
                // Room is min(limit, present's own limit) minus its count, floored at 0. Present
                // 60 with limit 64 and 10 remaining moves 4 and leaves 6.
                int moved = Math.min(remainder.m_41613_(), Math.max(0,
                        Math.min(limit, present.m_41741_()) - present.m_41613_()));
                if (moved > 0) {
                    present.m_41769_(moved);
                    remainder.m_41774_(moved);
                }
            }
        }
        for (int slot = 0; slot < BAG_SLOTS && !remainder.m_41619_(); slot++) {
            if (inventory.m_8020_(slot).m_41619_()) {
                int moved = Math.min(remainder.m_41613_(), limit);
                // Each empty slot receives a separate stack of at most limit items, taken from the
                // remainder.
                ItemStack inserted = remainder.m_41777_();
                inserted.m_41764_(moved);
                inventory.m_6836_(slot, inserted);
                remainder.m_41774_(moved);
            }
        }
        // The inventory is marked changed only when something was actually placed.
        if (remainder.m_41613_() != before) {
            inventory.m_6596_();
        }
    }
}
