/*
 * Moves seeds from the player's held stack into a farm, and seeds or harvested product from the
 * farm into the player's inventory. An inventory stack tagged with a receipt token serves as a
 * witness, so an interrupted move can be finished later. Each move first records a pending Supply
 * or Transfer on the farm and flushes it, then writes the tagged stack. resumeSupply or
 * resumeCollect then checks that stack, saves player data, commits the farm counters once, strips
 * the tag and drops the record. Both entry points first finish any leftover pending move for the
 * same player before starting a new one.
 */
package com.evbeza.common.base;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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

final class PalFarmInventory {
    /**
     * NBT key holding the token UUID on the witness stack; it must match the pending record's
     * token.
     */
    private static final String RECEIPT = "PalforgeFarmReceipt";
    /**
     * Only inventory indices 0 to 35 are searched for target or witness stacks.
     */
    private static final int PLAYER_SLOTS = 36;
    /**
     * Each collect call moves at most four stacks, each as its own recorded transfer.
     */
    private static final int MAX_COLLECTION_STACKS = 4;

    private PalFarmInventory() {}

    /**
     * Returns how many seeds went in. If a supply is already pending, finishing it is the whole
     * call and its count is returned.
     */
    static int supply(ServerPlayer player, PalFarmData farm, int limit) {
        if (farm.transfer != null && !resumeCollect(player, farm)) {
            throw PalFarmService.error("evbeza.farm.error.collect_receipt_bag");
        }
        if (farm.supply != null) {
            PalBaseSavedData.Supply pending = farm.supply;
            if (!resumeSupply(player, farm)) {
                throw PalFarmService.error("evbeza.farm.error.supply_receipt");
            }
            return pending.count;
        }
        ItemStack held = player.m_21205_();
        // The held stack must be non-empty, carry no tag data, and be this crop's seed item.
        if (held.m_41619_() || held.m_41782_() || !farm.crop.seed().equals(BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()))) {
            throw PalFarmService.error("evbeza.farm.error.hold_seeds", PalFarmService.cropName(farm.crop.id()));
        }
        // Example: 64 held, limit 32, farm at 240 of 256 seeds gives min(64, 32, 16) = 16 moved.
        int count = Math.min(Math.min(held.m_41613_(), limit), PalFarmData.SEED_CAPACITY - farm.seeds);
        if (count <= 0) {
            return 0;
        }
        // Here after = 64 - 16 = 48 seeds stay in hand.
        PalBaseSavedData.Supply supply = new PalBaseSavedData.Supply(
                UUID.randomUUID(),
                player.m_20148_(),
                farm.crop.seed(),
                count,
                held.m_41613_() - count,
                true);
        farm.supply = supply;
        // The record is flushed before the inventory changes, so a crash after this point leaves a
        // supply that resumeSupply can match against the tagged stack.
        PalFarmService.flush(player.f_8924_);
        // When no seeds remain, a single item of another fixed kind carries the token instead, and
        // resumeSupply then expects a count of 1.
        ItemStack marked = supply.after == 0 ? new ItemStack(Items.f_42516_) : new ItemStack(held.m_41720_(), supply.after);
        marked.m_41784_().m_128362_(RECEIPT, supply.token);
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, marked);
        if (!resumeSupply(player, farm)) {
            throw PalFarmService.error("evbeza.farm.error.supply_receipt");
        }
        changed(player);
        return count;
    }

    /**
     * Returns the total moved, which is 0 when the farm is empty or no slot fits.
     */
    static int collect(ServerPlayer player, PalFarmData farm, boolean seeds) {
        if (farm.supply != null && !resumeSupply(player, farm)) {
            throw PalFarmService.error("evbeza.farm.error.supply_receipt");
        }
        if (farm.transfer != null && !resumeCollect(player, farm)) {
            throw PalFarmService.error("evbeza.farm.error.collect_receipt");
        }
        int moved = 0;
        Item item = BuiltInRegistries.f_257033_.m_7745_(seeds ? farm.crop.seed() : farm.crop.product());
        if (item == Items.f_41852_) {
            throw PalFarmService.error("evbeza.farm.error.product_missing");
        }
        for (int step = 0; step < MAX_COLLECTION_STACKS; step++) {
            int available = seeds ? farm.seeds : farm.stock;
            if (available == 0) {
                break;
            }
            int slot = fitSlot(player, item);
            if (slot < 0) {
                break;
            }
            ItemStack before = player.m_150109_().m_8020_(slot);
            // Example: stock 100 and a slot holding 40 of a 64-item stack gives 24 this pass; the
            // next pass picks another slot.
            int count = Math.min(available, item.m_41459_() - before.m_41613_());
            if (count <= 0) {
                break;
            }
            PalBaseSavedData.Transfer transfer = new PalBaseSavedData.Transfer(
                    UUID.randomUUID(),
                    player.m_20148_(),
                    seeds ? farm.crop.seed() : farm.crop.product(),
                    slot,
                    count,
                    before.m_41613_());
            farm.transfer = transfer;
            farm.transferSeeds = seeds;
            PalFarmService.flush(player.f_8924_);
            // The witness holds exactly before + count, which resumeCollect requires before
            // committing.
            ItemStack marked = new ItemStack(item, transfer.before + count);
            marked.m_41784_().m_128362_(RECEIPT, transfer.token);
            player.m_150109_().m_6836_(slot, marked);
            if (!resumeCollect(player, farm)) {
                throw PalFarmService.error("evbeza.farm.error.collect_receipt");
            }
            moved += count;
        }
        changed(player);
        return moved;
    }

    /**
     * Returns false and changes nothing when the record belongs to another player, recovery is
     * blocked, the witness doesn't match, or seeds would exceed capacity. Recovery is chosen from
     * the committed flag and the number of tagged slots; outcomes other than BLOCKED and
     * RETIRE_COMMITTED use the first tagged slot.
     */
    private static boolean resumeSupply(ServerPlayer player, PalFarmData farm) {
        PalBaseSavedData.Supply supply = farm.supply;
        if (supply == null || !supply.player.equals(player.m_20148_())) {
            return false;
        }
        List<Integer> slots = receiptSlots(player, supply.token);
        PalFarmReceiptRules.Recovery recovery = PalFarmReceiptRules.recover(supply.committed, slots.size());
        if (recovery == PalFarmReceiptRules.Recovery.BLOCKED) {
            return false;
        }
        if (recovery == PalFarmReceiptRules.Recovery.RETIRE_COMMITTED) {
            persistPlayer(player);
            retireSupply(player, farm, supply);
            return true;
        }
        ItemStack stack = player.m_150109_().m_8020_(slots.get(0));
        Item expected = supply.after == 0 ? Items.f_42516_ : BuiltInRegistries.f_257033_.m_7745_(supply.item);
        if (stack.m_41720_() != expected || stack.m_41613_() != Math.max(1, supply.after)) {
            return false;
        }
        // Player data is saved before the seeds are credited and committed is set, so a retry
        // after a later failure skips the credit rather than adding twice.
        if (!supply.committed) {
            if (farm.seeds + supply.count > PalFarmData.SEED_CAPACITY) {
                return false;
            }
            persistPlayer(player);
            farm.seeds += supply.count;
            supply.committed = true;
        }
        // The committed counters are flushed before the witness is cleared, so the record survives
        // if stripping the tag fails.
        PalFarmService.flush(player.f_8924_);
        cleanWitness(player, slots.get(0), stack, supply.after == 0);
        retireSupply(player, farm, supply);
        return true;
    }

    private static boolean resumeCollect(ServerPlayer player, PalFarmData farm) {
        PalBaseSavedData.Transfer transfer = farm.transfer;
        if (transfer == null || !transfer.player.equals(player.m_20148_())) {
            return false;
        }
        List<Integer> slots = receiptSlots(player, transfer.token);
        PalFarmReceiptRules.Recovery recovery = PalFarmReceiptRules.recover(transfer.committed, slots.size());
        if (recovery == PalFarmReceiptRules.Recovery.BLOCKED) {
            return false;
        }
        if (recovery == PalFarmReceiptRules.Recovery.RETIRE_COMMITTED) {
            persistPlayer(player);
            retireTransfer(player, farm, transfer);
            return true;
        }
        ItemStack stack = player.m_150109_().m_8020_(slots.get(0));
        // The witness must be the transfer item at exactly before + count.
        if (!BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(transfer.item)
                || stack.m_41613_() != transfer.before + transfer.count) {
            return false;
        }
        if (!transfer.committed) {
            // The farm must still hold enough, or nothing is deducted.
            int stock = farm.transferSeeds ? farm.seeds : farm.stock;
            if (stock < transfer.count) {
                return false;
            }
            persistPlayer(player);
            if (farm.transferSeeds) {
                farm.seeds -= transfer.count;
            } else {
                farm.stock -= transfer.count;
            }
            transfer.committed = true;
        }
        PalFarmService.flush(player.f_8924_);
        cleanWitness(player, slots.get(0), stack, false);
        retireTransfer(player, farm, transfer);
        return true;
    }

    /**
     * Clears the record and flushes; if the flush throws, the record is put back so the farm still
     * matches what was last saved.
     */
    private static void retireSupply(ServerPlayer player, PalFarmData farm, PalBaseSavedData.Supply supply) {
        farm.supply = null;
        try {
            PalFarmService.flush(player.f_8924_);
        } catch (RuntimeException failure) {
            farm.supply = supply;
            throw failure;
        }
    }

    private static void retireTransfer(ServerPlayer player, PalFarmData farm, PalBaseSavedData.Transfer transfer) {
        boolean seeds = farm.transferSeeds;
        farm.transfer = null;
        farm.transferSeeds = false;
        try {
            PalFarmService.flush(player.f_8924_);
        } catch (RuntimeException failure) {
            farm.transfer = transfer;
            farm.transferSeeds = seeds;
            throw failure;
        }
    }

    /**
     * An empty witness is removed entirely, and any other has its tag stripped. The copy restores
     * the tagged stack if the save fails, so the receipt stays available for a later resume.
     */
    private static void cleanWitness(ServerPlayer player, int slot, ItemStack stack, boolean empty) {
        ItemStack witness = stack.m_41777_();
        if (empty) {
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        } else {
            clearReceipt(stack);
        }
        try {
            persistPlayer(player);
        } catch (RuntimeException failure) {
            player.m_150109_().m_6836_(slot, witness);
            changed(player);
            throw failure;
        }
    }

    /**
     * Picks the first empty slot, or the first untagged stack of the item below its max size;
     * returns -1 when none fits.
     */
    private static int fitSlot(ServerPlayer player, Item item) {
        for (int i = 0; i < PLAYER_SLOTS; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41619_()
                    || (stack.m_41720_() == item && !stack.m_41782_() && stack.m_41613_() < item.m_41459_())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every tagged slot is returned, because recovery depends on how many carry the token, not
     * just whether one does.
     */
    private static List<Integer> receiptSlots(ServerPlayer player, UUID token) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < PLAYER_SLOTS; i++) {
            CompoundTag tag = player.m_150109_().m_8020_(i).m_41783_();
            if (tag != null && tag.m_128403_(RECEIPT) && token.equals(tag.m_128342_(RECEIPT))) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Dropping an emptied tag lets the stack merge with plain items again, since fitSlot skips
     * tagged stacks.
     */
    private static void clearReceipt(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        tag.m_128473_(RECEIPT);
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    private static void changed(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Saves all players, then reads this player's data file back and requires its saved inventory
     * to equal the live one. A mismatch or read failure becomes a save_inventory error with the
     * cause attached.
     */
    private static void persistPlayer(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_8924_.m_6846_().m_11302_();
        Path file = player.f_8924_.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat");
        try {
            CompoundTag saved = NbtIo.m_128937_(file.toFile());
            if (!saved.m_128437_("Inventory", 10).equals(player.m_150109_().m_36026_(new ListTag()))) {
                throw new IOException("Inventory witness differs from saved player data");
            }
        } catch (IOException failure) {
            BaseProgressionException unavailable = PalFarmService.error("evbeza.farm.error.save_inventory");
            unavailable.initCause(failure);
            throw unavailable;
        }
    }
}
