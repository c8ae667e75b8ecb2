/*
 * Holds one loot bag's 54 item slots plus its owner, owner name, death position and optional
 * receipt token. It serves as both the container and the menu provider for a chest-style menu.
 * Container edits mark the entity changed, save and load round-trip every field through NBT, and
 * the update tag sends the full saved data to clients. Closing the menu hands the bag to
 * LootBagService.retireEmptyMarker.
 */
package com.evbeza.common.loot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Inventory and identity of one loot bag marker.
 */
public final class LootBagBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * 54 slots fill the six-row chest grid that m_7208_ builds.
     */
    public static final int SIZE = 54;

    private NonNullList<ItemStack> items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
    /**
     * owner and receiptToken stay null until identify or a load supplies them, and save omits them
     * while null.
     */
    private UUID owner;
    private UUID receiptToken;
    private String ownerName = "";
    private BlockPos death = BlockPos.f_121853_;

    public LootBagBlockEntity(BlockPos pos, BlockState state) {
        super(LootBagRegistry.type(), pos, state);
    }

    /**
     * Replaces all identity fields together and marks the entity changed so the new identity is
     * saved.
     */
    public void identify(UUID owner, String ownerName, BlockPos death, UUID receiptToken) {
        this.owner = owner;
        this.receiptToken = receiptToken;
        this.ownerName = ownerName;
        this.death = death.m_7949_();
        m_6596_();
    }

    public UUID owner() {
        return owner;
    }

    public UUID receiptToken() {
        return receiptToken;
    }

    public BlockPos death() {
        return death;
    }

    @Override
    public int m_6643_() {
        return SIZE;
    }

    @Override
    public boolean m_7983_() {
        // Returns true only when every slot is empty; LootBagBlock relies on this to allow sneak
        // removal.
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int index) {
        return items.get(index);
    }

    @Override
    public ItemStack m_7407_(int index, int count) {
        // The entity is marked changed only when something was actually taken.
        ItemStack removed = ContainerHelper.m_18969_(items, index, count);
        if (!removed.m_41619_()) {
            m_6596_();
        }
        return removed;
    }

    @Override
    public ItemStack m_8016_(int index) {
        // Unlike the removal above, this does not mark the entity changed.
        return ContainerHelper.m_18966_(items, index);
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        items.set(index, stack);
        // The stack is trimmed in place to the container's maximum after it is stored, so the slot
        // holds the trimmed stack.
        if (stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        // Usable only while this entity is still the one at its position and the player is within
        // 8 blocks of the block centre (squared distance 64).
        return f_58857_ != null
                && f_58857_.m_7702_(f_58858_) == this
                && player.m_20275_(f_58858_.m_123341_() + 0.5D,
                f_58858_.m_123342_() + 0.5D,
                f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < items.size(); i++) {
            items.set(i, ItemStack.f_41583_);
        }
        m_6596_();
    }

    @Override
    public void m_5785_(Player player) {
        // Runs on every close, whether or not the bag was emptied.
        LootBagService.retireEmptyMarker(this);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("evbeza.runtime.loot.title");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // The block entity itself is the container.
        return ChestMenu.m_39246_(id, inventory, this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        if (receiptToken != null) {
            tag.m_128362_("ReceiptToken", receiptToken);
        }
        tag.m_128359_("OwnerName", ownerName);
        tag.m_128356_("Death", death.m_121878_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A fresh list is built before reading, so slots absent from the tag end up empty rather
        // than keeping their old items.
        items = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);
        // Missing keys load as null, matching save, which writes them only when set.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        receiptToken = tag.m_128403_("ReceiptToken") ? tag.m_128342_("ReceiptToken") : null;
        ownerName = tag.m_128461_("OwnerName");
        death = BlockPos.m_122022_(tag.m_128454_("Death"));
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full saved data, including items, owner and receipt token, so
        // clients receive all of it.
        return m_187482_();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
