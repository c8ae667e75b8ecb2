/*
 * Keeps, per player, the items and experience taken from them at death as numbered receipts stored
 * in world saved data, and later gives them back either into the inventory or by way of a placed
 * loot bag. stage records a batch and writes the saved data before it empties the player's slots
 * and experience, so a crash leaves a receipt rather than lost items. recover, reconcileBagClaims
 * and settleHeldReceipts compare each batch with what the player or the bag now holds, drop the
 * entries that are accounted for, and retire finished tokens in PalToolData. Most steps that
 * change state write to disk and put the in-memory fields back if that write throws. Restored
 * stacks carry a receipt tag that lets a later pass know they were already returned.
 */
package com.evbeza.common.loot;

import com.evbeza.common.content.PalToolData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

final class LootBagPendingData extends SavedData {
    /**
     * Name of the saved-data entry in get; changing it would leave existing pending batches
     * unread.
     */
    private static final String KEY = "palforge_death_bag_pending_v1";
    /**
     * Tag key placed on restored stacks; it holds the batch token and the original slot so
     * findReceipt can tell a stack was already returned.
     */
    private static final String RECEIPT = "palforge_death_bag_receipt";
    /**
     * Batches per owner in staging order; recover treats the last batch in a list as the newest
     * death.
     */
    private final Map<UUID, List<Batch>> pending = new LinkedHashMap<>();
    /**
     * Rows that failed validation in load, kept as copies and written back by the save method so
     * malformed data is carried along rather than dropped.
     */
    private final ListTag rejected = new ListTag();
    /**
     * Held in memory only and never saved, so each token's ambiguity warning is sent at most once
     * per loaded instance.
     */
    private final Set<UUID> warnedBags = new HashSet<>();

    private LootBagPendingData() {
    }

    /**
     * Loads the one instance from the server's data storage under KEY, or creates an empty one
     * when none is stored.
     */
    static LootBagPendingData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(LootBagPendingData::load, LootBagPendingData::new, KEY);
    }

    /**
     * Each row is checked on its own; a row that throws is copied into rejected and the load goes
     * on with the next row.
     */
    private static LootBagPendingData load(CompoundTag tag) {
        LootBagPendingData data = new LootBagPendingData();
        ListTag rows = tag.m_128437_("Pending", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag raw = rows.m_128728_(index);
            try {
                if (!raw.m_128403_("Owner") || !raw.m_128403_("Token")) {
                    throw new IllegalArgumentException("missing death receipt identity");
                }
                UUID owner = raw.m_128342_("Owner");
                Batch batch = new Batch(raw.m_128342_("Token"));
                // A row without a Fresh flag counts as fresh, so recover still applies its
                // surviving-slot check to it.
                batch.fresh = !raw.m_128441_("Fresh") || raw.m_128471_("Fresh");
                batch.xpPending = raw.m_128471_("XpPending");
                batch.xpTotal = raw.m_128451_("XpTotal");
                batch.xpLevel = raw.m_128451_("XpLevel");
                batch.xpProgress = raw.m_128457_("XpProgress");
                batch.bagDelivered = raw.m_128471_("BagDelivered");
                // Bag fields are read only when both the dimension string (tag type 8) and the
                // packed position long (type 4) exist; otherwise the batch is a plain item
                // receipt.
                if (raw.m_128425_("BagDimension", 8)
                        && raw.m_128425_("BagPos", 4)) {
                    batch.bagDimension = new ResourceLocation(raw.m_128461_("BagDimension"));
                    batch.bagPos = BlockPos.m_122022_(raw.m_128454_("BagPos"));
                    batch.bagAmbiguous = raw.m_128471_("BagAmbiguous");
                    if (raw.m_128425_("DeferredInventory", 8)) {
                        batch.deferredInventory = raw.m_128461_("DeferredInventory");
                    }
                }
                ListTag items = raw.m_128437_("Items", 10);
                // Since && binds tighter than ||, a row with no items is rejected only when it
                // also has no pending experience; for example zero items with XpPending true
                // passes. Progress must lie in [0, 1).
                if (items.size() > 41 || items.isEmpty() && !batch.xpPending
                        || batch.xpTotal < 0 || batch.xpLevel < 0
                        || !Float.isFinite(batch.xpProgress)
                        || batch.xpProgress < 0.0F || batch.xpProgress >= 1.0F) {
                    throw new IllegalArgumentException("invalid death receipt size");
                }
                // Marks slots already seen so a slot listed twice, or one outside 0 to 40, is
                // rejected.
                boolean[] slots = new boolean[41];
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    CompoundTag item = items.m_128728_(itemIndex);
                    int slot = item.m_128451_("Slot");
                    ItemStack stack = ItemStack.m_41712_(item.m_128469_("Stack"));
                    // stage never records empty stacks, so an empty stack here is treated as bad
                    // data.
                    if (slot < 0 || slot >= slots.length || slots[slot] || stack.m_41619_()) {
                        throw new IllegalArgumentException("invalid death receipt item");
                    }
                    slots[slot] = true;
                    batch.entries.add(new Entry(slot, stack));
                }
                List<Batch> ownerRows =
                        data.pending.computeIfAbsent(owner, ignored -> new ArrayList<>());
                // Tokens are checked for duplicates only within the same owner's list.
                if (ownerRows.stream().anyMatch(old -> old.token.equals(batch.token))) {
                    throw new IllegalArgumentException("duplicate death receipt");
                }
                ownerRows.add(batch);
            } catch (RuntimeException malformed) {
                data.rejected.add(raw.m_6426_());
            }
        }
        // Earlier rejected rows are appended after this load's failures, so the rejected list
        // grows across loads.
        ListTag prior = tag.m_128437_("Rejected", 10);
        for (int index = 0; index < prior.size(); index++) {
            data.rejected.add(prior.m_128728_(index).m_6426_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Schema", 1);
        ListTag rows = new ListTag();
        pending.forEach((owner, batches) -> {
            for (Batch batch : batches) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("Owner", owner);
                row.m_128362_("Token", batch.token);
                row.m_128379_("Fresh", batch.fresh);
                row.m_128379_("XpPending", batch.xpPending);
                row.m_128405_("XpTotal", batch.xpTotal);
                row.m_128405_("XpLevel", batch.xpLevel);
                row.m_128350_("XpProgress", batch.xpProgress);
                row.m_128379_("BagDelivered", batch.bagDelivered);
                if (batch.bagPos != null) {
                    row.m_128359_("BagDimension", batch.bagDimension.toString());
                    row.m_128356_("BagPos", batch.bagPos.m_121878_());
                    row.m_128379_("BagAmbiguous", batch.bagAmbiguous);
                    if (batch.deferredInventory != null) {
                        row.m_128359_("DeferredInventory", batch.deferredInventory);
                    }
                }
                ListTag items = new ListTag();
                for (Entry entry : batch.entries) {
                    CompoundTag item = new CompoundTag();
                    item.m_128405_("Slot", entry.slot);
                    item.m_128365_("Stack", entry.stack.m_41739_(new CompoundTag()));
                    items.add(item);
                }
                row.m_128365_("Items", items);
                rows.add(row);
            }
        });
        tag.m_128365_("Pending", rows);
        tag.m_128365_("Rejected", rejected.m_6426_());
        return tag;
    }

    /**
     * Methods that shrink a list remove the owner key once the list is empty, so a present key
     * normally means unresolved batches.
     */
    boolean hasPending(UUID owner) {
        return pending.containsKey(owner);
    }

    /**
     * True only while the token's batch still has a bag position and undelivered items.
     */
    boolean hasBagClaim(UUID token) {
        for (List<Batch> rows : pending.values()) {
            for (Batch batch : rows) {
                if (batch.token.equals(token) && batch.bagPos != null && !batch.entries.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain receipt without a bag; true means a batch was recorded and written, and the player's
     * items and experience were cleared.
     */
    boolean stage(ServerPlayer player, List<ItemStack> copies, UUID token) {
        return stage(player, copies, null, null, token) != null;
    }

    /**
     * Returns the token and whether the player save worked, or null when there was nothing to
     * record or the saved-data write failed.
     */
    Stage stageForBag(
            ServerPlayer player, List<ItemStack> copies, ServerLevel level,
            BlockPos pos, UUID token) {
        return stage(player, copies, level, pos, token);
    }

    private Stage stage(
            ServerPlayer player, List<ItemStack> copies, ServerLevel bagLevel,
            BlockPos bagPos, UUID token) {
        // Tokens must be unique across all owners; the check runs before the player is touched.
        if (find(token) != null) {
            throw new IllegalStateException("Duplicate death bag receipt");
        }
        Batch batch = new Batch(token);
        batch.xpTotal = player.f_36079_;
        batch.xpLevel = player.f_36078_;
        batch.xpProgress = player.f_36080_;
        // Experience counts as pending when any of the three counters is positive.
        batch.xpPending = batch.xpTotal > 0 || batch.xpLevel > 0 || batch.xpProgress > 0.0F;
        // The list index is the inventory slot; for example a non-empty stack at index 3 becomes
        // Entry(3, stack).
        for (int slot = 0; slot < copies.size(); slot++) {
            ItemStack stack = copies.get(slot);
            if (!stack.m_41619_()) {
                batch.entries.add(new Entry(slot, stack));
            }
        }
        // Nothing to keep, so nothing is recorded and the player is left as they are.
        if (batch.entries.isEmpty() && !batch.xpPending) {
            return null;
        }
        if (bagLevel != null && bagPos != null) {
            batch.bagDimension = bagLevel.m_46472_().m_135782_();
            batch.bagPos = bagPos.m_7949_();
        }
        UUID owner = player.m_20148_();
        List<Batch> rows = pending.computeIfAbsent(owner, ignored -> new ArrayList<>());
        rows.add(batch);
        // The record is marked dirty and written before anything is taken from the player.
        m_77762_();
        try {
            player.f_8924_.m_129783_().m_8895_().m_78151_();
        } catch (RuntimeException failure) {
            // Rollback path: the batch leaves the owner's list, the list goes if empty, and null
            // is returned; the inventory has not been cleared yet.
            player.f_36079_ = batch.xpTotal;
            player.f_36078_ = batch.xpLevel;
            player.f_36080_ = batch.xpProgress;
            rows.remove(batch);
            if (rows.isEmpty()) {
                pending.remove(owner);
            }
            m_77762_();
            return null;
        }
        // Only the recorded slots are emptied; slots that held nothing keep whatever they now
        // contain.
        Inventory inventory = player.m_150109_();
        for (Entry entry : batch.entries) {
            inventory.m_6836_(entry.slot, ItemStack.f_41583_);
        }
        inventory.m_6596_();
        player.f_36079_ = 0;
        player.f_36078_ = 0;
        player.f_36080_ = 0.0F;
        try {
            // A failed player save is reported through playerSaved rather than undone, since the
            // receipt is already on disk.
            player.f_8924_.m_6846_().m_11302_();
        } catch (RuntimeException failedPlayerSave) {
            return new Stage(batch.token, false);
        }
        return new Stage(batch.token, true);
    }

    /**
     * Turns a bag batch back into a plain receipt by clearing the bag fields while keeping the
     * entries, so recover can put the items in the inventory. Returns true when there is no bag
     * plan, and false after restoring the fields if the write fails.
     */
    boolean cancelBagPlan(MinecraftServer server, UUID token) {
        Batch batch = find(token);
        if (batch == null || batch.bagPos == null) {
            return true;
        }
        ResourceLocation dimension = batch.bagDimension;
        BlockPos pos = batch.bagPos;
        String deferred = batch.deferredInventory;
        batch.bagDimension = null;
        batch.bagPos = null;
        batch.deferredInventory = null;
        m_77762_();
        try {
            server.m_129783_().m_8895_().m_78151_();
        } catch (RuntimeException saveFailure) {
            batch.bagDimension = dimension;
            batch.bagPos = pos;
            batch.deferredInventory = deferred;
            m_77762_();
            return false;
        }
        return true;
    }

    /**
     * Hands the batch's items over to the bag: entries are cleared, bagDelivered is set, and the
     * whole batch is dropped unless experience is still pending. Returns false when there is no
     * bag plan or the write fails, after putting every field and the list position back.
     */
    boolean finishBag(MinecraftServer server, UUID token) {
        Batch batch = find(token);
        if (batch == null || batch.bagPos == null) {
            return false;
        }
        UUID owner = findOwner(batch);
        List<Batch> ownerRows = pending.get(owner);
        // Kept so rollback can reinsert at the same place; Math.min handles a shorter list, so
        // index 2 in a rebuilt empty list becomes index 0.
        int originalIndex = ownerRows.indexOf(batch);
        List<Entry> claims = new ArrayList<>(batch.entries);
        boolean wasDelivered = batch.bagDelivered;
        // A kept batch stays flagged delivered, which keeps it out of the retirement lists in
        // settleHeldReceipts and recover.
        batch.bagDelivered = true;
        ResourceLocation dimension = batch.bagDimension;
        BlockPos pos = batch.bagPos;
        batch.entries.clear();
        batch.bagDimension = null;
        batch.bagPos = null;
        String deferred = batch.deferredInventory;
        batch.deferredInventory = null;
        boolean removed = !batch.xpPending;
        if (removed) {
            ownerRows.remove(batch);
            if (ownerRows.isEmpty()) {
                pending.remove(owner);
            }
        }
        m_77762_();
        try {
            server.m_129783_().m_8895_().m_78151_();
        } catch (RuntimeException saveFailure) {
            batch.bagDelivered = wasDelivered;
            batch.entries.addAll(claims);
            batch.bagDimension = dimension;
            batch.bagPos = pos;
            batch.deferredInventory = deferred;
            if (removed) {
                List<Batch> restored =
                        pending.computeIfAbsent(owner, ignored -> new ArrayList<>());
                restored.add(Math.min(originalIndex, restored.size()), batch);
            }
            m_77762_();
            return false;
        }
        return true;
    }

    /**
     * Linear scan over every owner's batches.
     */
    private Batch find(UUID token) {
        for (List<Batch> rows : pending.values()) {
            for (Batch batch : rows) {
                if (batch.token.equals(token)) {
                    return batch;
                }
            }
        }
        return null;
    }

    /**
     * Throws when the batch is in no list; finishBag calls it only after find has located the
     * batch.
     */
    private UUID findOwner(Batch known) {
        for (Map.Entry<UUID, List<Batch>> row : pending.entrySet()) {
            if (row.getValue().contains(known)) {
                return row.getKey();
            }
        }
        throw new IllegalStateException("lost death receipt owner " + known.token);
    }

    /**
     * For non-bag batches, clears pending experience when the player's values match exactly, and
     * drops entries whose marked stack the player holds anywhere. Only if something changed does
     * it prune, write, retire tokens, strip stale receipts and save players.
     */
    void settleHeldReceipts(ServerPlayer player) {
        List<Batch> rows = pending.get(player.m_20148_());
        if (rows == null) {
            return;
        }
        Inventory inventory = player.m_150109_();
        boolean changed = false;
        for (Batch batch : rows) {
            // Bag batches are settled by reconcileBagClaims instead.
            if (batch.bagPos != null) continue;
            if (batch.xpPending && sameXp(player, batch)) {
                batch.xpPending = false;
                changed = true;
            }
            // Walks backwards so remove(index) does not shift entries not yet visited.
            for (int index = batch.entries.size() - 1; index >= 0; index--) {
                Entry entry = batch.entries.get(index);
                ItemStack held = findReceipt(inventory, batch.token, entry.slot);
                if (held != null) {
                    batch.entries.remove(index);
                    changed = true;
                }
            }
        }
        if (!changed) return;
        // Tokens are gathered before removeIf drops the batches; delivered bag batches are not
        // retired here.
        List<UUID> retired = rows.stream()
                .filter(batch -> batch.entries.isEmpty() && !batch.xpPending
                        && !batch.bagDelivered)
                .map(batch -> batch.token).toList();
        // This also drops delivered batches whose experience is settled, even though they were not
        // retired above.
        rows.removeIf(batch -> batch.entries.isEmpty() && !batch.xpPending);
        if (rows.isEmpty()) {
            pending.remove(player.m_20148_());
        }
        m_77762_();
        // If this write throws, the exception leaves the method and the retirement, stripping and
        // player save below do not run.
        player.f_8924_.m_129783_().m_8895_().m_78151_();
        for (UUID token : retired) {
            PalToolData.get(player.f_8924_)
                    .retireDeathBag(player.m_20148_(), token);
        }
        // Runs after pruning, so stacks whose entries were just settled lose their receipt tag.
        stripOrphanReceipts(inventory);
        player.f_8924_.m_6846_().m_11302_();
    }

    /**
     * For each bag batch: an ambiguous batch only warns; a missing level or failed chunk load
     * defers; a bag with the matching token is checked for owner, contents and duplicate items and
     * then finished; no such bag cancels the plan so recover returns the items.
     */
    private void reconcileBagClaims(ServerPlayer player) {
        List<Batch> rows = pending.get(player.m_20148_());
        if (rows == null) return;
        // Iterates a copy because finishBag can remove the batch from rows.
        for (Batch batch : new ArrayList<>(rows)) {
            if (batch.bagPos == null) continue;
            if (batch.bagAmbiguous) {
                warnAmbiguous(player, batch);
                continue;
            }
            ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, batch.bagDimension));
            if (level == null) {
                deferBag(player, batch);
                continue;
            }
            try {
                // Block to chunk coordinates by shifting 4 bits; for example x = -17 gives chunk
                // -2.
                level.m_6325_(batch.bagPos.m_123341_() >> 4, batch.bagPos.m_123343_() >> 4);
            } catch (RuntimeException unavailable) {
                deferBag(player, batch);
                continue;
            }
            // When the bag could not be checked earlier, the inventory fingerprint was stored; if
            // the inventory changed since, handing over is not attempted and the batch is marked
            // ambiguous.
            if (batch.deferredInventory != null
                    && !batch.deferredInventory.equals(
                    inventoryFingerprint(player.m_150109_()))) {
                markBagAmbiguous(player, batch);
                continue;
            }
            if (level.m_7702_(batch.bagPos) instanceof LootBagBlockEntity bag
                    && batch.token.equals(bag.receiptToken())) {
                if (!player.m_20148_().equals(bag.owner())
                        || !bagMatches(batch, bag)) {
                    markBagAmbiguous(player, batch);
                    continue;
                }
                // A recorded stack still sitting in its original slot means the items could be in
                // both places, so the batch is marked ambiguous.
                Inventory inventory = player.m_150109_();
                for (Entry entry : batch.entries) {
                    if (entry.slot < inventory.m_6643_()
                            && ItemStack.m_41728_(
                            inventory.m_8020_(entry.slot), entry.stack)) {
                        markBagAmbiguous(player, batch);
                        break;
                    }
                }
                if (batch.bagAmbiguous) continue;
                try {
                    // Player data is saved before finishBag; if that fails the claim stays and is
                    // retried on a later pass.
                    player.f_8924_.m_6846_().m_11302_();
                } catch (RuntimeException failedPlayerSave) {
                    continue;
                }
                // The result is ignored; a failed write leaves the bag claim in place for the next
                // recover.
                finishBag(player.f_8924_, batch.token);
            } else {
                cancelBagPlan(player.f_8924_, batch.token);
            }
        }
    }

    /**
     * The flag stays true in memory even if the write fails; marking dirty again lets a later save
     * persist it.
     */
    private void markBagAmbiguous(ServerPlayer player, Batch batch) {
        batch.bagAmbiguous = true;
        m_77762_();
        try {
            player.f_8924_.m_129783_().m_8895_().m_78151_();
        } catch (RuntimeException writeFailure) {
            m_77762_();
        }
        warnAmbiguous(player, batch);
    }

    private void warnAmbiguous(ServerPlayer player, Batch batch) {
        // Set.add returns false for a token already warned, so the message is sent once.
        if (!warnedBags.add(batch.token)) return;
        player.m_213846_(Component.m_237110_("evbeza.runtime.loot.conflict",
                batch.bagPos.m_123341_(), batch.bagPos.m_123342_(),
                batch.bagPos.m_123343_(), batch.bagDimension, batch.token.toString()));
    }

    /**
     * The first deferral stores the fingerprint; a later one with a different inventory marks the
     * batch ambiguous.
     */
    private void deferBag(ServerPlayer player, Batch batch) {
        String fingerprint = inventoryFingerprint(player.m_150109_());
        if (batch.deferredInventory == null) {
            batch.deferredInventory = fingerprint;
            m_77762_();
            try {
                player.f_8924_.m_129783_().m_8895_().m_78151_();
            } catch (RuntimeException writeFailure) {
                m_77762_();
            }
        } else if (!batch.deferredInventory.equals(fingerprint)) {
            markBagAmbiguous(player, batch);
        }
    }

    /**
     * Feeds each slot's index byte, the stack's saved tag text and a zero separator into SHA-256
     * and returns 64 hex characters, so any change in any slot changes the result.
     */
    private static String inventoryFingerprint(Inventory inventory) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                digest.update((byte) slot);
                digest.update(inventory.m_8020_(slot)
                        .m_41739_(new CompoundTag()).toString()
                        .getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Expects the bag to equal the entries exactly, with every other slot empty; entry slots must
     * be below LootBagBlockEntity.SIZE to fit the array.
     */
    private static boolean bagMatches(Batch batch, LootBagBlockEntity bag) {
        ItemStack[] expected = new ItemStack[LootBagBlockEntity.SIZE];
        for (Entry entry : batch.entries) {
            expected[entry.slot] = entry.stack;
        }
        for (int slot = 0; slot < expected.length; slot++) {
            ItemStack stack = expected[slot] == null ? ItemStack.f_41583_ : expected[slot];
            if (!ItemStack.m_41728_(stack, bag.m_8020_(slot))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only for a living player: first resolves bag claims, then restores experience and items
     * for each remaining batch, writes state, and strips receipts that no longer match a claim.
     */
    void recover(ServerPlayer player) {
        if (!player.m_6084_()) {
            return;
        }
        reconcileBagClaims(player);
        List<Batch> rows = pending.get(player.m_20148_());
        if (rows == null) {
            if (stripOrphanReceipts(player.m_150109_())) {
                player.f_8924_.m_6846_().m_11302_();
            }
            return;
        }
        Inventory inventory = player.m_150109_();
        // Lists are removed when they empty, so a present list has a last element.
        Batch newest = rows.get(rows.size() - 1);
        Set<Integer> survivedSlots = new HashSet<>();
        // For a fresh newest batch, a slot that already holds a stack equal to the recorded one is
        // treated as still present and not restored again.
        if (newest.fresh) {
            for (Entry entry : newest.entries) {
                if (entry.slot < inventory.m_6643_()
                        && ItemStack.m_41728_(inventory.m_8020_(entry.slot), entry.stack)) {
                    survivedSlots.add(entry.slot);
                }
            }
        }
        // Matches are recorded before any restore, because restoring one batch's experience would
        // make later batches appear to match.
        Map<Batch, Boolean> xpInitiallyMatches = new LinkedHashMap<>();
        for (Batch batch : rows) {
            xpInitiallyMatches.put(batch, sameXp(player, batch));
        }
        // Snapshots of the list and each batch's state, used to undo if the player save fails.
        List<Batch> originalRows = new ArrayList<>(rows);
        Map<Batch, BatchState> before = new LinkedHashMap<>();
        for (Batch batch : rows) {
            before.put(batch, new BatchState(
                    new ArrayList<>(batch.entries), batch.fresh, batch.xpPending));
        }
        boolean stateChanged = false;
        for (Batch batch : rows) {
            List<Entry> accounted = new ArrayList<>();
            // Experience the player already holds counts as recovered; otherwise it is
            // restored only when the player currently has none.
            if (batch.xpPending) {
                if (xpInitiallyMatches.get(batch)) {
                    batch.xpPending = false;
                    stateChanged = true;
                } else if (player.f_36079_ == 0 && player.f_36078_ == 0
                        && player.f_36080_ == 0.0F) {
                    player.f_36079_ = batch.xpTotal;
                    player.f_36078_ = batch.xpLevel;
                    player.f_36080_ = batch.xpProgress;
                    batch.xpPending = false;
                    stateChanged = true;
                }
            }
            // Bag batches keep their items for the bag; only their experience is handled here.
            if (batch.bagPos != null) continue;
            for (Entry entry : batch.entries) {
                if (findReceipt(inventory, batch.token, entry.slot) != null
                        || batch == newest && survivedSlots.contains(entry.slot)) {
                    accounted.add(entry);
                    continue;
                }
                // With no free slot the entry stays pending for a later pass.
                int destination = destination(inventory, entry.slot);
                if (destination < 0) continue;
                ItemStack restored = entry.stack.m_41777_();
                // The tag lets findReceipt recognize this copy later, so it is not restored twice.
                mark(restored, batch.token, entry.slot);
                inventory.m_6836_(destination, restored);
                accounted.add(entry);
            }
            if (!accounted.isEmpty()) {
                batch.entries.removeAll(accounted);
                stateChanged = true;
            }
            if (batch.fresh) {
                batch.fresh = false;
                stateChanged = true;
            }
        }
        rows.removeIf(batch -> batch.entries.isEmpty() && !batch.xpPending);
        if (rows.isEmpty()) {
            pending.remove(player.m_20148_());
        }
        if (stateChanged) {
            inventory.m_6596_();
            // On failure only the batch records are rolled back; stacks already placed keep their
            // receipt tags, so the next pass finds them through findReceipt instead of adding them
            // again.
            try {
                player.f_8924_.m_6846_().m_11302_();
            } catch (RuntimeException failedPlayerSave) {
                for (Map.Entry<Batch, BatchState> old : before.entrySet()) {
                    Batch batch = old.getKey();
                    BatchState snapshot = old.getValue();
                    batch.entries.clear();
                    batch.entries.addAll(snapshot.entries());
                    batch.fresh = snapshot.fresh();
                    batch.xpPending = snapshot.xpPending();
                }
                rows.clear();
                rows.addAll(originalRows);
                pending.put(player.m_20148_(), rows);
                m_77762_();
                return;
            }
            m_77762_();
            player.f_8924_.m_129783_().m_8895_().m_78151_();
            // Retires only batches that were never bag claims, were never delivered and are now
            // fully settled.
            for (Batch batch : originalRows) {
                if (batch.bagPos == null && !batch.bagDelivered
                        && batch.entries.isEmpty() && !batch.xpPending) {
                    PalToolData.get(player.f_8924_)
                            .retireDeathBag(player.m_20148_(), batch.token);
                }
            }
        }
        if (stripOrphanReceipts(inventory)) {
            inventory.m_6596_();
            player.f_8924_.m_6846_().m_11302_();
        }
    }

    /**
     * Takes the recorded slot if it is free, otherwise the first empty slot among the first 36;
     * for example, with slot 38 occupied and slot 5 the first free one, it returns 5, and -1 when
     * all are full.
     */
    private static int destination(Inventory inventory, int preferred) {
        if (preferred < inventory.m_6643_() && inventory.m_8020_(preferred).m_41619_()) {
            return preferred;
        }
        for (int slot = 0; slot < Math.min(36, inventory.m_6643_()); slot++) {
            if (inventory.m_8020_(slot).m_41619_()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Progress is compared by exact bits, so only the identical stored float matches.
     */
    private static boolean sameXp(ServerPlayer player, Batch batch) {
        return player.f_36079_ == batch.xpTotal
                && player.f_36078_ == batch.xpLevel
                && Float.floatToIntBits(player.f_36080_) == Float.floatToIntBits(batch.xpProgress);
    }

    /**
     * Searches the whole inventory and returns the first stack carrying this token and slot.
     */
    private static ItemStack findReceipt(Inventory inventory, UUID token, int slot) {
        for (int index = 0; index < inventory.m_6643_(); index++) {
            ItemStack stack = inventory.m_8020_(index);
            if (!stack.m_41619_() && receiptMatches(stack, token, slot)) {
                return stack;
            }
        }
        return null;
    }

    private static boolean receiptMatches(ItemStack stack, UUID token, int slot) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(RECEIPT, 10)) {
            return false;
        }
        CompoundTag receipt = tag.m_128469_(RECEIPT);
        return receipt.m_128403_("Token") && receipt.m_128342_("Token").equals(token)
                && receipt.m_128451_("Slot") == slot;
    }

    /**
     * An existing receipt is nested under Previous so stripping can restore it, which allows
     * chains of receipts.
     */
    private static void mark(ItemStack stack, UUID token, int slot) {
        CompoundTag tag = stack.m_41784_();
        CompoundTag receipt = new CompoundTag();
        receipt.m_128362_("Token", token);
        receipt.m_128405_("Slot", slot);
        if (tag.m_128441_(RECEIPT)) {
            receipt.m_128365_("Previous", tag.m_128423_(RECEIPT).m_6426_());
        }
        tag.m_128365_(RECEIPT, receipt);
    }

    /**
     * Removes a receipt only when no pending entry claims its token and slot, unwrapping Previous
     * where present and clearing the tag if nothing else is left. Receipts without a Token are
     * left alone. Returns whether any stack changed.
     */
    private boolean stripOrphanReceipts(Inventory inventory) {
        boolean changed = false;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128425_(RECEIPT, 10)) {
                continue;
            }
            CompoundTag receipt = tag.m_128469_(RECEIPT);
            if (!receipt.m_128403_("Token")
                    || hasItemClaim(receipt.m_128342_("Token"), receipt.m_128451_("Slot"))) {
                continue;
            }
            if (receipt.m_128441_("Previous")) {
                tag.m_128365_(RECEIPT, receipt.m_128423_("Previous").m_6426_());
            } else {
                tag.m_128473_(RECEIPT);
            }
            if (tag.m_128456_()) {
                stack.m_41751_(null);
            }
            changed = true;
        }
        return changed;
    }

    private boolean hasItemClaim(UUID token, int slot) {
        for (List<Batch> rows : pending.values()) {
            for (Batch batch : rows) {
                if (batch.token.equals(token)) {
                    for (Entry entry : batch.entries) {
                        if (entry.slot == slot) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Result of stageForBag: the batch token and whether saving player data succeeded.
     */
    record Stage(UUID token, boolean playerSaved) {
    }

    /**
     * One death record: slot entries, recorded experience, and an optional bag location with its
     * ambiguity, delivery and deferred-fingerprint state.
     */
    private static final class Batch {
        final UUID token;
        final List<Entry> entries = new ArrayList<>();
        boolean fresh = true;
        boolean xpPending;
        int xpTotal;
        int xpLevel;
        float xpProgress;
        ResourceLocation bagDimension;
        BlockPos bagPos;
        boolean bagAmbiguous;
        boolean bagDelivered;
        String deferredInventory;

        Batch(UUID token) {
            this.token = token;
        }
    }

    /**
     * Copy of a batch's changeable state taken by recover for rollback.
     */
    private record BatchState(List<Entry> entries, boolean fresh, boolean xpPending) {
    }

    /**
     * The constructor copies the stack, so later changes to the caller's stack do not alter the
     * record.
     */
    private static final class Entry {
        final int slot;
        final ItemStack stack;

        Entry(int slot, ItemStack stack) {
            this.slot = slot;
            this.stack = stack.m_41777_();
        }
    }
}
