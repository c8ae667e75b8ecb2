/*
 * Takes one plain item from an inventory slot to change a station's grove, using a receipt kept
 * both in saved data and as a tag on the stack. consume records a Supply, flushes it, stamps the
 * slot with the supply token, then calls resume. resume can run again after a failure: it uses the
 * committed flag to tell which half is done, applies the result, strips the stamp, verifies the
 * player file and retires the supply.
 */
package com.evbeza.common.base;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

/** Two-step receipt protocol for plain items consumed by the grove. */
final class PalGroveInventory {
  static final String RECEIPT = "PalforgeGroveReceipt";

  private PalGroveInventory() {}

  static void consume(
      ServerPlayer player,
      PalBaseSavedData.Station station,
      int slot,
      PalGroveRules.State result,
      boolean fertilizer,
      boolean advanced) {
    ItemStack original = player.m_150109_().m_8020_(slot);
    // Only untagged stacks are accepted, so resume can later require RECEIPT to be the stack's
    // only key.
    if (original.m_41619_() || original.m_41782_())
      throw PalGroveService.error("plain_item");
    // after is the count left once one item is taken: a stack of 5 gives 4, a single item gives 0.
    PalGroveData.Supply supply =
        new PalGroveData.Supply(
            UUID.randomUUID(),
            player.m_20148_(),
            BuiltInRegistries.f_257033_.m_7981_(original.m_41720_()),
            original.m_41613_() - 1,
            station.grove,
            result,
            fertilizer,
            advanced);
    // One pending supply per station; it is flushed to saved data before the slot changes, so a
    // crash leaves a record that resume can match.
    if (station.groveSupply != null) throw PalGroveService.error("receipt");
    station.groveSupply = supply;
    PalBaseSavedData.flushVerified(player.f_8924_);
    // An emptied slot keeps a one-item placeholder that carries the receipt.
    ItemStack marked = supply.after == 0 ? new ItemStack(Items.f_42516_) : original.m_41777_();
    marked.m_41764_(Math.max(1, supply.after));
    marked.m_41784_().m_128362_(RECEIPT, supply.token);
    player.m_150109_().m_6836_(slot, marked);
    if (!resume(player, station)) throw PalGroveService.error("receipt");
  }

  /**
   * Returns true when there is no supply or the supply completes, and false when the receipt or
   * grove state does not match; on false the supply stays recorded.
   */
  static boolean resume(ServerPlayer player, PalBaseSavedData.Station station) {
    PalGroveData.Supply supply = station.groveSupply;
    if (supply == null) return true;
    if (!supply.player.equals(player.m_20148_())) return false;
    List<Integer> slots = receiptSlots(player, supply.token);
    PalFarmReceiptRules.Recovery plan =
        PalFarmReceiptRules.recover(supply.committed, slots.size());
    if (plan == PalFarmReceiptRules.Recovery.BLOCKED) return false;
    // The stamp is already gone but the grove change was committed, so only the saved record is
    // retired, provided the grove still holds the result.
    if (plan == PalFarmReceiptRules.Recovery.RETIRE_COMMITTED) {
      if (!station.grove.equals(supply.result)) return false;
      persistPlayer(player);
      retire(player, station, supply);
      return true;
    }
    ItemStack current = player.m_150109_().m_8020_(slots.get(0));
    Item expected =
        supply.after == 0 ? Items.f_42516_ : BuiltInRegistries.f_257033_.m_7745_(supply.item);
    // The first receipt slot must hold exactly the expected item and count, with RECEIPT as its
    // only tag key.
    if (expected == Items.f_41852_
        || current.m_41720_() != expected
        || current.m_41613_() != Math.max(1, supply.after)
        || !current.m_41783_().m_128431_().equals(Set.of(RECEIPT))) return false;
    // Before commit the grove must still equal the state captured by consume; after commit it must
    // equal the result.
    if (!station.grove.equals(supply.committed ? supply.result : supply.before)) return false;
    if (!supply.committed) {
      persistPlayer(player);
      station.grove = supply.result;
      supply.committed = true;
    }
    PalBaseSavedData.flushVerified(player.f_8924_);
    // witness keeps the stamped stack so the slot can be restored if saving the stripped inventory
    // fails, which leaves the receipt for a later resume.
    ItemStack witness = current.m_41777_();
    // A placeholder is removed entirely; a real stack only loses its tag.
    if (supply.after == 0) player.m_150109_().m_6836_(slots.get(0), ItemStack.f_41583_);
    else current.m_41751_(null);
    try {
      persistPlayer(player);
    } catch (RuntimeException error) {
      player.m_150109_().m_6836_(slots.get(0), witness);
      changed(player);
      throw error;
    }
    retire(player, station, supply);
    changed(player);
    return true;
  }

  private static void retire(
      ServerPlayer player, PalBaseSavedData.Station station, PalGroveData.Supply supply) {
    // If the flush fails the supply is put back, so memory matches saved data and resume can
    // retry.
    station.groveSupply = null;
    try {
      PalBaseSavedData.flushVerified(player.f_8924_);
    } catch (RuntimeException error) {
      station.groveSupply = supply;
      throw error;
    }
  }

  private static List<Integer> receiptSlots(ServerPlayer player, UUID token) {
    List<Integer> result = new ArrayList<>();
    // Only slots 0 to 35 are scanned.
    for (int slot = 0; slot < 36; slot++) {
      CompoundTag tag = player.m_150109_().m_8020_(slot).m_41783_();
      if (tag != null && tag.m_128403_(RECEIPT) && token.equals(tag.m_128342_(RECEIPT)))
        result.add(slot);
    }
    return result;
  }

  private static void changed(ServerPlayer player) {
    player.m_150109_().m_6596_();
    player.f_36096_.m_38946_();
  }

  /**
   * Saves players, reads this player's .dat back and compares its Inventory list with the live
   * inventory; any mismatch or read failure becomes the save_inventory error, with the IOException
   * as its cause.
   */
  private static void persistPlayer(ServerPlayer player) {
    changed(player);
    player.f_8924_.m_6846_().m_11302_();
    Path file =
        player
            .f_8924_
            .m_129843_(LevelResource.f_78176_)
            .resolve(player.m_20148_() + ".dat");
    try {
      CompoundTag saved = NbtIo.m_128937_(file.toFile());
      if (!saved.m_128437_("Inventory", 10)
          .equals(player.m_150109_().m_36026_(new ListTag())))
        throw new IOException("Grove inventory witness differs from player data");
    } catch (IOException error) {
      BaseProgressionException unavailable = PalGroveService.error("save_inventory");
      unavailable.initCause(error);
      throw unavailable;
    }
  }
}
