/*
 * Runs gold-coin trades of Pals between a player and a merchant as a journaled transaction that
 * can be resumed. buy and sell check the merchant, the caller's revision numbers and the offer or
 * Pal, plan which of the first 36 inventory indices change, store a journal, then hand off to
 * reconcile. reconcile moves the stored journal through PREPARED, RESERVED and COMMITTED, saving
 * after each step so that a later call picks up where a failure stopped. In those steps it
 * reserves, writes receipt stacks into the planned slots, transfers the Pal, then strips the
 * receipts and clears the journal. Failures come back as a BLOCKED Result instead of propagating.
 */
package com.evbeza.common.merchant;

import com.evbeza.common.collection.PalRecoveryJournal;
import com.evbeza.common.collection.TrainerData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MerchantTradeService {
    /**
     * EMPTY means no journal was pending, COMPLETE means the pending journal ran to the end of
     * reconcile, and BLOCKED carries the failure reason.
     */
    public enum Status {EMPTY, COMPLETE, BLOCKED}
    public record Result(Status status, String reason) {}
    /**
     * Both ids resolve through item(), so a missing registration makes every trade step fail with
     * IllegalStateException.
     */
    private static final ResourceLocation GOLD_ID = new ResourceLocation("palforge", "gold_coin");
    private static final ResourceLocation TOKEN_ID = new ResourceLocation("palforge", "supply_receipt");
    /**
     * The two tag keys written by marked; a receipt stack carries the journal id under the first
     * and its planned slot index under the second.
     */
    private static final String RECEIPT_ID = "palforgeMerchantTrade";
    private static final String RECEIPT_SLOT = "palforgeMerchantSlot";

    private MerchantTradeService() {}

    private static Item item(ResourceLocation id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        // A lookup that yields Items.f_41852_ counts as unregistered and is rejected.
        if (item == Items.f_41852_) throw new IllegalStateException("Falta el objeto " + id);
        return item;
    }

    /**
     * Stacks that fail the m_41782_ check, including receipts marked by this class, are not plain
     * gold, so they are neither counted nor planned over.
     */
    private static boolean plainGold(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(item(GOLD_ID)) && !stack.m_41782_();
    }

    /**
     * Sums the amounts of plain gold over indices 0 to 35 only; other inventory indices are
     * ignored.
     */
    public static int balance(ServerPlayer player) {
        int total = 0;
        for (int index = 0; index < 36; index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (plainGold(stack)) total += stack.m_41613_();
        }
        return total;
    }

    public static boolean canSell(TrainerData.Trainer trainer, TrainerData.PalRecord pal) {
        // A Pal is sellable only if it is owned, outside the party, not reserved by the recovery
        // journal, not assigned to a base, STORED, without an entity, with recoveryEndsAt at zero
        // and with a positive health ratio.
        return pal != null && trainer.pals.containsKey(pal.id) && !trainer.party.contains(pal.id)
            && !PalRecoveryJournal.reserved(pal) && !pal.assignedToBase
            && pal.state == TrainerData.State.STORED && pal.entityId == null && pal.recoveryEndsAt == 0L
            && pal.healthRatio > 0.0F;
    }

    public static boolean canBuy(TrainerData.Trainer trainer) {
        // Both limits must hold: storage below STORAGE_CAPACITY and fewer than 310 Pals in total.
        return trainer.storageCount() < TrainerData.STORAGE_CAPACITY && trainer.pals.size() < 310;
    }

    public static void requireIdle(ServerPlayer player) {
        requireIdle(player.f_8924_, player.m_20148_());
    }

    /**
     * Throws while any merchant journal exists for the owner, whatever its phase.
     */
    public static void requireIdle(MinecraftServer server, UUID owner) {
        if (MerchantData.get(server).journal(owner) != null) {
            throw new IllegalStateException("evbeza.commerce.pending");
        }
    }

    public static Result buy(ServerPlayer player, MerchantEntity merchant, UUID offerId,
                             long stockRevision, long trainerRevision) {
        try {
            requireMerchant(player, merchant);
            MerchantData data = MerchantData.get(player.m_20194_());
            // A pending journal takes precedence: the new request is dropped and the old trade is
            // reconciled, so the Result describes that older trade.
            if (data.journal(player.m_20148_()) != null) return reconcile(player);
            MerchantData.Catalog catalog = data.snapshot(merchant.m_20148_());
            // Stale catalog and trainer revisions are rejected, so a request built from an
            // outdated view never creates a journal.
            if (catalog.revision != stockRevision) throw new IllegalStateException("El catálogo cambió");
            MerchantData.Offer offer = catalog.offers.stream()
                .filter(candidate -> candidate.id.equals(offerId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Oferta ausente"));
            if (offer.sold || offer.reservation != null) throw new IllegalStateException("La oferta ya no está disponible");
            TrainerData.Trainer trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
            if (trainer.revision != trainerRevision) throw new IllegalStateException("La colección cambió");
            if (!canBuy(trainer)) throw new IllegalStateException("La Palbox está llena");
            MerchantData.Journal journal = new MerchantData.Journal();
            journal.id = UUID.randomUUID();
            journal.owner = player.m_20148_();
            journal.merchant = merchant.m_20148_();
            journal.offer = offer.id;
            journal.palId = offer.pal.id;
            // The journal keeps its own copy of the offered Pal.
            journal.pal = offer.pal.copy();
            journal.kind = MerchantData.Kind.BUY;
            journal.price = offer.price;
            journal.stockRevision = stockRevision;
            journal.trainerRevision = trainerRevision;
            // For a BUY the plan removes offer.price coins; plan throws if there are too few,
            // before anything is saved.
            journal.slots.addAll(plan(player.m_150109_(), offer.price, journal.kind));
            // Once the journal is saved, later failures leave it pending and reconcile can retry
            // it.
            data.saveJournal(journal);
            return reconcile(player);
        } catch (RuntimeException error) {
            return blocked(error);
        }
    }

    /**
     * Mirrors buy, but the price comes from MerchantData.priceFor and the plan adds coins, so free
     * space for the whole price is required up front.
     */
    public static Result sell(ServerPlayer player, MerchantEntity merchant, UUID palId, long trainerRevision) {
        try {
            requireMerchant(player, merchant);
            MerchantData data = MerchantData.get(player.m_20194_());
            if (data.journal(player.m_20148_()) != null) return reconcile(player);
            TrainerData.Trainer trainer = TrainerData.get(player.m_20194_()).snapshot(player.m_20148_());
            if (trainer.revision != trainerRevision) throw new IllegalStateException("La colección cambió");
            TrainerData.PalRecord pal = trainer.pals.get(palId);
            if (!canSell(trainer, pal)) throw new IllegalStateException("Sólo puedes vender Pals sanos guardados");
            MerchantData.Journal journal = new MerchantData.Journal();
            journal.id = UUID.randomUUID();
            journal.owner = player.m_20148_();
            journal.merchant = merchant.m_20148_();
            journal.palId = pal.id;
            journal.pal = pal.copy();
            journal.kind = MerchantData.Kind.SELL;
            // The price is fixed here and stored in the journal, so later retries pay the same
            // amount.
            journal.price = MerchantData.priceFor(pal.species, pal.level(), true);
            journal.trainerRevision = trainerRevision;
            journal.slots.addAll(plan(player.m_150109_(), journal.price, journal.kind));
            data.saveJournal(journal);
            return reconcile(player);
        } catch (RuntimeException error) {
            return blocked(error);
        }
    }

    public static Result reconcile(ServerPlayer player) {
        try {
            MerchantData data = MerchantData.get(player.m_20194_());
            MerchantData.Journal journal = data.journal(player.m_20148_());
            if (journal == null) return new Result(Status.EMPTY, "");
            Inventory inventory = player.m_150109_();
            // Each phase block saves the new phase before the next block runs; a failure inside a
            // block leaves the earlier phase stored for a retry.
            if (journal.phase == MerchantData.Phase.PREPARED) {
                data.reserve(journal);
                journal.phase = MerchantData.Phase.RESERVED;
                data.saveJournal(journal);
            }
            if (journal.phase == MerchantData.Phase.RESERVED) {
                // Write the receipts into the inventory before ownership of the Pal is transferred.
                MerchantReceiptPlan.apply(journal.slots, new MerchantReceiptPlan.Access() {
                    @Override
                    public boolean matchesBefore(MerchantReceiptPlan.Slot slot) {
                        // Compares the live slot with the amount recorded at planning time, as
                        // matchesBefore defines it.
                        return MerchantTradeService.matchesBefore(inventory.m_8020_(slot.index()), slot.before());
                    }

                    @Override
                    public boolean matchesReceipt(MerchantReceiptPlan.Slot slot) {
                        // The cast relies on journal.slots holding MerchantData.SlotChange
                        // entries, which plan creates.
                        return MerchantTradeService.matchesReceipt(inventory.m_8020_(slot.index()),
                            journal, (MerchantData.SlotChange) slot);
                    }

                    @Override
                    public void writeReceipt(MerchantReceiptPlan.Slot slot) {
                        inventory.m_6836_(slot.index(), marked(journal, (MerchantData.SlotChange) slot));
                    }

                    @Override
                    public void persist() {
                        data.saveJournal(journal);
                    }
                });
                TrainerData trainers = TrainerData.get(player.m_20194_());
                // hasReceipt lets commit see whether TrainerData already holds this journal id for
                // the owner, so a retry after a partial run can tell the transfer already
                // happened.
                MerchantReceiptPlan.commit(new MerchantReceiptPlan.Ownership() {
                    @Override
                    public boolean hasReceipt() {
                        return trainers.hasMerchantReceipt(journal.owner, journal.id);
                    }

                    @Override
                    public void apply() {
                        TrainerData.Trainer trainer = trainers.snapshot(journal.owner);
                        // A SELL is refused if the stored Pal no longer matches the copy taken
                        // when the journal was created.
                        if (journal.kind == MerchantData.Kind.SELL && !samePal(
                            trainer.pals.get(journal.palId), journal.pal)) {
                            throw new IllegalStateException("El Pal cambió durante un comercio pendiente");
                        }
                        if (journal.kind == MerchantData.Kind.BUY) {
                            // Both transfer calls pass the journal id, which is what hasReceipt
                            // later looks up.
                            trainers.merchantBuy(journal.owner, journal.pal, journal.id, trainer.revision);
                        } else {
                            trainers.merchantSell(journal.owner, journal.palId, journal.id, trainer.revision);
                        }
                    }
                });
                // The offer is marked sold and the phase set to COMMITTED only after commit
                // returns, so a failed transfer keeps the journal RESERVED.
                data.markSold(journal);
                journal.phase = MerchantData.Phase.COMMITTED;
                data.saveJournal(journal);
            }
            if (journal.phase == MerchantData.Phase.COMMITTED) {
                for (int index = 0; index < 36; index++) {
                    ItemStack stack = inventory.m_8020_(index);
                    // Only stacks tagged with this journal's id are touched; other gold and items
                    // stay as they are.
                    if (!isTradeStack(stack, journal.id)) continue;
                    MerchantData.SlotChange original = journal.slots.stream()
                        .filter(slot -> isReceiptFor(stack, journal.id, slot.index)).findFirst()
                        .orElseThrow(() -> new IllegalStateException("Recibo comercial alterado"));
                    // A receipt whose item, amount or tag differs from its planned slot blocks
                    // cleanup, leaving the journal COMMITTED.
                    if (!matchesReceipt(stack, journal, original)) {
                        throw new IllegalStateException("Recibo comercial alterado");
                    }
                    // A token marks a slot planned to end at zero, so it is removed; a gold
                    // receipt keeps its amount and only loses its tag.
                    if (stack.m_150930_(item(TOKEN_ID))) {
                        inventory.m_6836_(index, ItemStack.f_41583_);
                    } else {
                        ItemStack clean = stack.m_41777_();
                        clean.m_41751_(null);
                        inventory.m_6836_(index, clean);
                    }
                }
                // A second pass confirms that no tagged stack of this journal remains before the
                // reservation is released and the journal cleared.
                for (int index = 0; index < 36; index++) {
                    if (isTradeStack(inventory.m_8020_(index), journal.id)) {
                        throw new IllegalStateException("Limpieza comercial pendiente");
                    }
                }
                data.release(journal);
                data.clearJournal(journal.owner, journal.id);
            }
            player.f_36095_.m_38946_();
            player.f_36096_.m_38946_();
            return new Result(Status.COMPLETE, "");
        } catch (RuntimeException error) {
            return blocked(error);
        }
    }

    /**
     * Compares identity, species, xp, IVs, alpha, state, generation, recoveryEndsAt and health
     * ratio with the saved copy; the current record must also have no entity and not be assigned
     * to a base.
     */
    private static boolean samePal(TrainerData.PalRecord current, TrainerData.PalRecord saved) {
        return current != null && current.id.equals(saved.id) && current.species.equals(saved.species)
            && current.xp == saved.xp && current.hpIv == saved.hpIv && current.attackIv == saved.attackIv
            && current.defenseIv == saved.defenseIv && current.alpha == saved.alpha
            && current.state == saved.state && current.generation == saved.generation
            && current.entityId == null && !current.assignedToBase
            && current.recoveryEndsAt == saved.recoveryEndsAt && current.healthRatio == saved.healthRatio;
    }

    private static void requireMerchant(ServerPlayer player, MerchantEntity merchant) {
        // Fails if the merchant is null or either party fails m_6084_, if their m_9236_ values
        // differ, if the merchant fails m_20096_ or isSafeToTrade, or if m_20280_ exceeds 36.0.
        if (merchant == null || !merchant.m_6084_() || !player.m_6084_()
            || merchant.m_9236_() != player.m_9236_() || !merchant.m_20096_()
            || !merchant.isSafeToTrade() || player.m_20280_(merchant) > 36.0D) {
            throw new IllegalStateException("El mercader no está disponible");
        }
    }

    /**
     * Scans indices 0 to 35 in order and fills greedily. Example BUY of 10 with 6 gold at index 0,
     * index 1 empty and 7 gold at index 2: index 0 goes 6 to 0, index 1 is skipped because an
     * empty slot has nothing to give, and index 2 goes 7 to 3.
     */
    private static List<MerchantData.SlotChange> plan(Inventory inventory, int amount,
                                                      MerchantData.Kind kind) {
        List<MerchantData.SlotChange> slots = new ArrayList<>();
        int remaining = amount;
        for (int index = 0; index < 36 && remaining > 0; index++) {
            ItemStack stack = inventory.m_8020_(index);
            if (!stack.m_41619_() && !plainGold(stack)) continue;
            int before = stack.m_41619_() ? 0 : stack.m_41613_();
            // Buying can take at most what a slot holds, while selling can add up to 64 minus the
            // current amount, so a SELL of 100 into empty slots gives 64 and then 36.
            int capacity = kind == MerchantData.Kind.BUY ? before : 64 - before;
            int move = Math.min(capacity, remaining);
            if (move == 0) continue;
            MerchantData.SlotChange slot = new MerchantData.SlotChange();
            slot.index = index;
            slot.before = before;
            slot.after = before + (kind == MerchantData.Kind.BUY ? -move : move);
            slots.add(slot);
            remaining -= move;
        }
        // Any shortfall throws, so no partial plan is returned.
        if (remaining > 0) {
            throw new IllegalStateException(kind == MerchantData.Kind.BUY
                ? "No tienes suficientes monedas de oro" : "No hay espacio para todas las monedas");
        }
        return slots;
    }

    /**
     * A slot counts as untouched only if it is still empty (for zero) or holds exactly the planned amount of
     * plain gold.
     */
    private static boolean matchesBefore(ItemStack stack, int amount) {
        return amount == 0 ? stack.m_41619_() : plainGold(stack) && stack.m_41613_() == amount;
    }

    private static ItemStack marked(MerchantData.Journal journal, MerchantData.SlotChange slot) {
        // A slot planned to end at zero gets one token so that it still carries a receipt;
        // otherwise gold is written with the planned final amount. For example, after 0 gives one
        // token and after 3 gives three gold.
        ItemStack stack = new ItemStack(item(slot.after == 0 ? TOKEN_ID : GOLD_ID), Math.max(1, slot.after));
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(RECEIPT_ID, journal.id);
        tag.m_128405_(RECEIPT_SLOT, slot.index);
        return stack;
    }

    private static boolean isReceiptFor(ItemStack stack, UUID id, int index) {
        CompoundTag tag = stack.m_41783_();
        // The index check ties a receipt to one planned slot, so a receipt moved to another slot
        // no longer matches that slot's change.
        return tag != null && tag.m_128403_(RECEIPT_ID) && id.equals(tag.m_128342_(RECEIPT_ID))
            && tag.m_128451_(RECEIPT_SLOT) == index;
    }

    private static boolean isTradeStack(ItemStack stack, UUID id) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(RECEIPT_ID) && id.equals(tag.m_128342_(RECEIPT_ID));
    }

    private static boolean matchesReceipt(ItemStack stack, MerchantData.Journal journal,
                                          MerchantData.SlotChange slot) {
        // The tag size must equal 2, the number of values marked writes, so extra data added to a
        // receipt makes it fail.
        return isReceiptFor(stack, journal.id, slot.index)
            && stack.m_150930_(item(slot.after == 0 ? TOKEN_ID : GOLD_ID))
            && stack.m_41613_() == Math.max(1, slot.after)
            && stack.m_41783_().m_128431_().size() == 2;
    }

    private static Result blocked(RuntimeException error) {
        // An exception without a message gets a fixed fallback reason, so a BLOCKED Result always
        // has text.
        return new Result(Status.BLOCKED, error.getMessage() == null
            ? "Comercio pendiente" : error.getMessage());
    }
}
