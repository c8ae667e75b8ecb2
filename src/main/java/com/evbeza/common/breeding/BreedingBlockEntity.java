/*
 * Stores and advances one breeding block: a nest that hands out its egg when used, or an incubator
 * that holds one egg until it hatches. Each incubator with an egg is mirrored as an entry in
 * BreedingWorldData.incubators, keyed by dimension and position. interact, tick, collect and
 * finish update that entry through changed() and clear(). BreedingWorldData.finishRequests lets
 * other code ask for the current cycle to finish, and tick applies that request. Saved data is
 * checked against BreedingCatalog when loaded, and the sync tag adds the server's incubation speed
 * for the client.
 */
package com.evbeza.common.breeding;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BreedingBlockEntity extends BlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger("EvbezaBreeding");
    /**
     * Empty strings mean no egg or no species chosen yet; ready() and most guards test
     * egg.isEmpty().
     */
    private String egg = "", species = "";
    private double progress, need;
    /**
     * Client-side copy of the incubation speed, read from the sync tag; defaults to 1 until a tag
     * arrives.
     */
    private double syncedSpeed = 1;
    /**
     * Identifies one incubation run; collect rejects requests naming another cycle, and delivery
     * receipts use it.
     */
    private UUID cycle;
    /**
     * Set before this code removes the block itself, so removed() drops nothing extra.
     */
    private boolean suppressed;
    private boolean creativeBreak;

    public BreedingBlockEntity(BlockPos position, BlockState state) { super(BreedingRegistry.type(), position, state); }
    public BreedingBlock kind() { return (BreedingBlock)m_58900_().m_60734_(); }
    public String egg() { return egg; }
    public String species() { return species; }
    public double progress() { return progress; }
    public double need() { return need; }

    /**
     * The server reads the shared world value; any other level falls back to the speed the server
     * last sent.
     */
    public double incubationSpeed() {
        return f_58857_ instanceof ServerLevel serverLevel
                ? BreedingWorldData.get(serverLevel.m_7654_()).incubationSpeed : syncedSpeed;
    }

    public boolean ready() { return !egg.isEmpty() && progress >= need; }
    public void prepareBreak(boolean creative) { creativeBreak = creative; }

    /**
     * Only nests record a species from the placed stack and register with BreedingNests;
     * incubators get their species when an egg is inserted.
     */
    public void placed(ItemStack stack) {
        if (!kind().incubator()) species = BreedingItems.species(stack);
        if (f_58857_ instanceof ServerLevel serverLevel && !kind().incubator()) BreedingNests.registerPlaced(serverLevel, f_58858_);
        changed();
    }

    void discardNest() {
        if (!(f_58857_ instanceof ServerLevel serverLevel) || !kind().nest()) throw new IllegalStateException("Not a server nest");
        suppressed = true;
        serverLevel.m_7471_(f_58858_, false);
    }

    /**
     * A nest gives its egg straight away and removes itself, with suppressed set so removed() does
     * not drop a second egg.
     */
    public InteractionResult interact(ServerPlayer player, InteractionHand hand) {
        if (!kind().incubator()) {
            ItemStack item = BreedingItems.egg(kind().eggKey(), species);
            suppressed = true;
            f_58857_.m_7471_(f_58858_, false);
            PalBreedingService.tell(player, "found_egg", item.m_41786_());
            BreedingItems.give(player, item);
            return InteractionResult.CONSUME;
        }
        // An empty incubator accepts a held egg item; any other case opens the menu.
        String egg = BreedingItems.eggKey(player.m_21120_(hand));
        if (this.egg.isEmpty() && !egg.isEmpty()) {
            BreedingWorldData data = BreedingWorldData.get(player.f_8924_);
            BreedingWorldData.Nest nest = new BreedingWorldData.Nest(f_58857_.m_46472_().m_135782_().toString(), f_58858_, "");
            // A position not yet registered is refused once MAX_INCUBATORS entries exist, but a
            // re-used position is always accepted.
            if (!data.incubators.containsKey(nest.key()) && data.incubators.size() >= BreedingRules.MAX_INCUBATORS) {
                PalBreedingService.tell(player, "incubator_full"); return InteractionResult.FAIL;
            }
            this.egg = egg; species = BreedingItems.species(player.m_21120_(hand));
            need = BreedingCatalog.INSTANCE.eggs.get(this.egg).seconds();
            progress = 0; cycle = UUID.randomUUID();
            if (!player.m_150110_().f_35937_) player.m_21120_(hand).m_41774_(1);
            // Drops any finish request left from an earlier cycle at this position.
            data.finishRequests.remove(nest.key());
            data.incubators.put(nest.key(), new BreedingWorldData.Nest(nest.dimension(), nest.pos(), "", cycle, false));
            data.m_77762_(); changed(); player.f_8924_.m_6846_().m_11302_();
            // Reports whole seconds at the current speed, e.g. need 300 at speed 2 gives ceil(150)
            // = 150.
            PalBreedingService.tell(player, "incubating", (int)Math.ceil(need / data.incubationSpeed));
            return InteractionResult.CONSUME;
        }
        BreedingMenu.open(player, this);
        return InteractionResult.CONSUME;
    }

    public boolean canUse(ServerPlayer player) {
        return f_58857_ == player.m_9236_() && !m_58901_() && player.m_6084_()
                && player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64;
    }

    public void collect(ServerPlayer player, UUID expectedCycle, boolean expectedReady) {
        // expectedCycle and expectedReady must match the current state, so a request made against
        // an older view of the block does nothing.
        if (!canUse(player) || egg.isEmpty() || cycle == null || !cycle.equals(expectedCycle) || ready() != expectedReady) return;
        if (expectedReady) {
            if (player.m_150109_().m_36062_() < 0) { PalBreedingService.tell(player, "inventory_full"); return; }
            selectSpecies();
            // The cycle is captured before clear() nulls it, because it is the receipt for the
            // pending delivery.
            UUID receipt = cycle;
            if (!PalBreedingService.queueDelivery(player, receipt, species)) { clear(); player.m_6915_(); return; }
            clear(); PalBreedingService.deliverPending(player, receipt);
            PalBreedingService.tell(player, "baby_collected");
        } else {
            ItemStack item = contents(); clear(); BreedingItems.give(player, item);
            PalBreedingService.tell(player, expectedReady ? "baby_collected" : "egg_removed");
        }
        player.m_6915_();
    }

    UUID cycle() { return cycle; }

    public void finish() {
        if (f_58857_ instanceof ServerLevel && !egg.isEmpty()) { progress = need; selectSpecies(); changed(); }
    }

    /**
     * Keeps a species already fixed by the egg item; otherwise picks uniformly from the egg's
     * pool, e.g. 3 options gives index 0 to 2.
     */
    private void selectSpecies() {
        if (!species.isEmpty()) return;
        List<String> options = BreedingCatalog.INSTANCE.eggs.get(egg).species();
        species = options.get(f_58857_.f_46441_.m_188503_(options.size()));
    }

    /**
     * An unready egg comes back as an egg item. A ready one becomes a baby item, or nothing once
     * its delivery is committed.
     */
    private ItemStack contents() {
        if (egg.isEmpty()) return ItemStack.f_41583_;
        if (!ready()) return BreedingItems.egg(egg, species);
        selectSpecies();
        if (cycle == null) cycle = UUID.randomUUID();
        if (PalBreedingService.deliveryCommitted(f_58857_.m_7654_(), cycle)) return ItemStack.f_41583_;
        return PalBreedingService.baby(f_58857_.m_7654_(), cycle, species);
    }

    /**
     * Removes the registry entry and any pending finish request before resetting the fields, then
     * syncs through changed().
     */
    private void clear() {
        BreedingWorldData data = BreedingWorldData.get(f_58857_.m_7654_());
        String field = new BreedingWorldData.Nest(f_58857_.m_46472_().m_135782_().toString(), f_58858_, "").key();
        data.incubators.remove(field); data.finishRequests.remove(field); data.m_77762_();
        egg = species = ""; need = progress = 0; cycle = null; changed();
    }

    /**
     * Runs only on the server level. Incubators drop their contents, plus the incubator item
     * unless creativeBreak is set. Nests drop their egg unless suppressed or creativeBreak is set.
     */
    public void removed() {
        Level level = this.f_58857_;
        if (level == null || level.f_46443_) return;
        BreedingWorldData data = BreedingWorldData.get(level.m_7654_());
        String incubator = new BreedingWorldData.Nest(level.m_46472_().m_135782_().toString(), f_58858_, "").key();
        ItemStack item = ItemStack.f_41583_;
        ItemStack block = ItemStack.f_41583_;
        if (!suppressed && kind().incubator()) {
            try {
                item = contents();
                if (!creativeBreak) block = new ItemStack(BreedingItems.item("incubator"));
            } catch (RuntimeException e) {
                item = new ItemStack(BreedingItems.item("incubator"));
                BlockItem.m_186338_(item, BreedingRegistry.type(), m_187482_());
                LOGGER.warn("Incubator extraction deferred at {} {}: contents retained in dropped incubator ({})",
                        level.m_46472_().m_135782_(), f_58858_, e.toString());
            }
        } else if (!suppressed && !creativeBreak) item = BreedingItems.egg(kind().eggKey(), species);
        // All three world-data maps are cleared for this position, whichever kind of block this
        // is.
        data.nests.remove(incubator);
        data.incubators.remove(incubator); data.finishRequests.remove(incubator); data.m_77762_();
        if (!item.m_41619_()) Block.m_49840_(level, f_58858_, item);
        if (!block.m_41619_()) Block.m_49840_(level, f_58858_, block);
        // Setting suppressed makes any later call to removed() drop nothing.
        suppressed = true;
    }

    public static void tick(Level level, BlockPos position, BlockState state, BreedingBlockEntity block) {
        // Work happens only on an incubator holding an egg, and only when m_46467_() is a multiple
        // of 20.
        if (!block.kind().incubator() || block.egg.isEmpty() || level.m_46467_() % 20 != 0) return;
        // A committed delivery means the baby was already handed out, so the leftover egg is
        // cleared here.
        if (block.cycle != null && PalBreedingService.deliveryCommitted(level.m_7654_(), block.cycle)) { block.clear(); return; }
        BreedingWorldData data = BreedingWorldData.get(level.m_7654_());
        // Older saved data may lack a cycle, so one is created before the registry entry is built.
        if (block.cycle == null) { block.cycle = UUID.randomUUID(); block.changed(); }
        BreedingWorldData.Nest nest = new BreedingWorldData.Nest(level.m_46472_().m_135782_().toString(), position.m_7949_(), "",
                block.cycle, block.ready());
        if (!data.incubators.containsKey(nest.key())) {
            // When the registry is full, an unregistered incubator returns early and does not
            // progress at all.
            if (data.incubators.size() >= BreedingRules.MAX_INCUBATORS) return;
            data.incubators.put(nest.key(), nest); data.m_77762_();
        }
        if (!nest.equals(data.incubators.get(nest.key()))) { data.incubators.put(nest.key(), nest); data.m_77762_(); }
        UUID requested = data.finishRequests.remove(nest.key());
        // A finish request applies only to the cycle it names; a request for another cycle is
        // removed and ignored.
        if (requested != null) { data.m_77762_(); if (requested.equals(block.cycle) && !block.ready()) block.finish(); }
        if (block.ready()) return;
        // Progress advances by a step of 1 scaled by the world incubation speed, and
        // step.completed() reports the step that reached need.
        BreedingRules.Step step = BreedingRules.advance(block.progress, block.need, 1, data.incubationSpeed);
        block.progress = step.progress();
        if (step.completed()) {
            block.selectSpecies();
            level.m_5594_(null, position, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.8f, 1.2f);
            ((ServerLevel)level).m_8767_(ParticleTypes.f_123748_, position.m_123341_() + 0.5, position.m_123342_() + 0.7,
                    position.m_123343_() + 0.5, 8, 0.3, 0.3, 0.3, 0.02);
            for (ServerPlayer player : ((ServerLevel)level).m_6907_()) {
                // Only players within 48 blocks are told (48 squared is 2304).
                if (player.m_20275_(position.m_123341_() + 0.5, position.m_123342_() + 0.27, position.m_123343_() + 0.5) <= 2304)
                    PalBreedingService.tell(player, "ready_announce", Component.m_237115_("item.palforge." + block.egg + "_egg"));
            }
        }
        block.changed();
    }

    /**
     * The registry entry is updated only if it changed, and only when it already exists or there
     * is room under MAX_INCUBATORS.
     */
    private void changed() { m_6596_();
        if (f_58857_ instanceof ServerLevel serverLevel && kind().incubator() && !egg.isEmpty() && cycle != null) {
            BreedingWorldData data = BreedingWorldData.get(serverLevel.m_7654_());
            BreedingWorldData.Nest nest = new BreedingWorldData.Nest(f_58857_.m_46472_().m_135782_().toString(), f_58858_.m_7949_(),
                    "", cycle, ready());
            if ((data.incubators.containsKey(nest.key()) || data.incubators.size() < BreedingRules.MAX_INCUBATORS)
                    && !nest.equals(data.incubators.get(nest.key()))) { data.incubators.put(nest.key(), nest); data.m_77762_(); }
        }
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag); tag.m_128359_("egg", egg); tag.m_128359_("species", species);
        tag.m_128347_("progress", progress); tag.m_128347_("need", need);
        if (cycle != null) tag.m_128362_("cycle", cycle);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag); egg = tag.m_128461_("egg"); species = tag.m_128461_("species");
        progress = tag.m_128459_("progress"); need = tag.m_128459_("need");
        cycle = tag.m_128403_("cycle") ? tag.m_128342_("cycle") : null;
        // An out-of-range speed from the sync tag falls back to 1; for example 0, NaN or 5000 all
        // give 1.
        double scale = tag.m_128459_("incubationSpeed");
        syncedSpeed = Double.isFinite(scale) && scale >= 0.1 && scale <= 1000 ? scale : 1;
        // Because && binds before ||, this rejects a stored egg that is unknown or has a bad
        // progress or need, and separately rejects an unknown non-empty species, whatever the egg.
        if (!egg.isEmpty() && (!BreedingCatalog.INSTANCE.eggs.containsKey(egg) || !Double.isFinite(progress) || progress < 0
                || !Double.isFinite(need) || need <= 0 || progress > need) || !species.isEmpty() && !BreedingCatalog.INSTANCE.known(species))
            throw new IllegalArgumentException("Invalid breeding block contents");
    }

    /**
     * Adds incubationSpeed() to the saved fields so m_142466_ on the client can set syncedSpeed.
     */
    @Override public CompoundTag m_5995_() {
        CompoundTag tag = m_187482_(); tag.m_128347_("incubationSpeed", incubationSpeed()); return tag;
    }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    public Packet m_58483_() { return (Packet)getUpdatePacket(); }
}
