// Stand-in for Minecraft's AbstractContainerMenu (slots, carried stack, vanilla click basics, change broadcast).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> f_38839_ = NonNullList.create();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index >= 0 && index < f_38839_.size();
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack == null ? ItemStack.f_41583_ : stack;
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** Sends the slots that changed since the last broadcast to the listeners. */
    public void m_38946_() {
        // Only slots are compared here; the game's broadcast also syncs data slots and the carried
        // stack.
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) {
                ItemStack copy = now.m_41777_();
                lastSlots.set(i, copy);
                for (ContainerListener listener : listeners) listener.slotChanged(this, i, copy);
            }
        }
    }

    /** Resends every slot to the listeners, whether it changed or not. */
    public void m_150429_() {
        incrementStateId();
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack copy = f_38839_.get(i).m_7993_().m_41777_();
            lastSlots.set(i, copy);
            for (ContainerListener listener : listeners) listener.slotChanged(this, i, copy);
        }
    }

    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        try {
            doClick(slotId, button, clickType, player);
        } catch (RuntimeException failure) {
            // The game wraps the failure in a crash report instead.
            throw new IllegalStateException("Container click failed: slot " + slotId + ", button " + button + ", " + clickType, failure);
        }
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.m_150109_();
        // Drag-splitting clicks have no effect here, unlike the game, which spreads the carried
        // stack over the dragged slots.
        if (clickType == ClickType.QUICK_CRAFT) {
            return;
        }
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.m_41619_()) {
                    if (button == 0) {
                        player.m_36176_(carried, true);
                        setCarried(ItemStack.f_41583_);
                    } else {
                        player.m_36176_(carried.split(1), true);
                    }
                }
                return;
            }
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            if (clickType == ClickType.QUICK_MOVE) {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = m_7648_(player, slotId);
                // Repeats are capped at 64 here; the game loops until the result is empty or no
                // longer matches the slot.
                for (int guard = 0; guard < 64 && !moved.m_41619_() && ItemStack.isSameItem(slot.m_7993_(), moved); guard++) {
                    moved = m_7648_(player, slotId);
                }
                return;
            }
            // The item overrides the game checks first, such as a bundle taking or giving items,
            // are not tried here.
            pickup(slot, button, player);
            return;
        }
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        switch (clickType) {
            case SWAP -> {
                // Any inventory index is accepted here; the game accepts only hotbar slots 0 to 8
                // and the offhand slot 40.
                if (button < 0 || button >= inventory.m_6643_()) return;
                ItemStack other = inventory.m_8020_(button);
                ItemStack here = slot.m_7993_();
                if (other.m_41619_() && here.m_41619_()) return;
                if (other.m_41619_()) {
                    if (slot.mayPickup(player)) {
                        inventory.m_6836_(button, here);
                        slot.set(ItemStack.f_41583_);
                        slot.onTake(player, here);
                    }
                } else if (here.m_41619_()) {
                    if (slot.mayPlace(other)) {
                        int limit = slot.getMaxStackSize(other);
                        if (other.m_41613_() > limit) {
                            slot.set(other.split(limit));
                        } else {
                            inventory.m_6836_(button, ItemStack.f_41583_);
                            slot.set(other);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(other) && other.m_41613_() <= slot.getMaxStackSize(other)) {
                    slot.set(other);
                    inventory.m_6836_(button, here);
                    slot.onTake(player, here);
                }
                inventory.m_6596_();
            }
            case CLONE -> {
                if (player.m_150110_().f_35937_ && carried.m_41619_() && slot.m_6657_()) {
                    ItemStack copy = slot.m_7993_().m_41777_();
                    copy.m_41764_(copy.m_41741_());
                    setCarried(copy);
                }
            }
            case THROW -> {
                if (carried.m_41619_() && slot.m_6657_() && slot.mayPickup(player)) {
                    ItemStack removed = slot.remove(button == 0 ? 1 : slot.m_7993_().m_41613_());
                    slot.onTake(player, removed);
                    player.m_36176_(removed, true);
                }
            }
            case PICKUP_ALL -> {
                if (carried.m_41619_() || slot.m_6657_() && slot.mayPickup(player)) return;
                // Both passes always scan from the first slot; the game scans from the last when
                // the button is 1.
                for (int pass = 0; pass < 2; pass++) {
                    for (Slot other : f_38839_) {
                        if (carried.m_41613_() >= carried.m_41741_()) return;
                        ItemStack found = other.m_7993_();
                        if (found.m_41619_() || !ItemStack.m_150942_(found, carried) || !other.mayPickup(player)) continue;
                        if (pass == 0 && found.m_41613_() == found.m_41741_()) continue;
                        int take = Math.min(found.m_41613_(), carried.m_41741_() - carried.m_41613_());
                        ItemStack taken = other.remove(take);
                        carried.m_41769_(taken.m_41613_());
                        other.onTake(player, taken);
                    }
                }
            }
            default -> {
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack here = slot.m_7993_();
        if (here.m_41619_()) {
            if (!carried.m_41619_() && slot.mayPlace(carried)) {
                int amount = button == 0 ? carried.m_41613_() : 1;
                slot.set(carried.split(Math.min(amount, slot.getMaxStackSize(carried))));
            }
            return;
        }
        if (!slot.mayPickup(player)) return;
        if (carried.m_41619_()) {
            int amount = button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2;
            ItemStack taken = slot.remove(amount);
            setCarried(taken);
            slot.onTake(player, taken);
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.m_150942_(here, carried)) {
                int amount = Math.min(button == 0 ? carried.m_41613_() : 1, slot.getMaxStackSize(carried) - here.m_41613_());
                if (amount > 0) {
                    here.m_41769_(amount);
                    carried.m_41774_(amount);
                    slot.setChanged();
                }
            } else if (carried.m_41613_() <= slot.getMaxStackSize(carried)) {
                ItemStack old = here;
                slot.set(carried);
                setCarried(old);
                slot.onTake(player, old);
            }
        } else if (ItemStack.m_150942_(here, carried)) {
            int amount = Math.min(here.m_41613_(), carried.m_41741_() - carried.m_41613_());
            if (amount > 0) {
                ItemStack taken = slot.remove(amount);
                carried.m_41769_(taken.m_41613_());
                slot.onTake(player, taken);
            }
        }
    }

    /** Moves a stack into the slots [start, end), merging first; returns true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            ItemStack present = slot.m_7993_();
            if (!present.m_41619_() && ItemStack.m_150942_(stack, present)) {
                int amount = Math.min(slot.getMaxStackSize(present) - present.m_41613_(), stack.m_41613_());
                if (amount > 0) {
                    present.m_41769_(amount);
                    stack.m_41774_(amount);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        // This pass may fill several empty slots; the game places into the first suitable empty
        // slot and stops.
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            if (slot.m_7993_().m_41619_() && slot.mayPlace(stack)) {
                slot.set(stack.split(Math.min(stack.m_41613_(), slot.getMaxStackSize(stack))));
                moved = true;
            }
        }
        return moved;
    }

    /** Called when the menu closes: a carried stack goes back to the player's inventory or is dropped. */
    public void removed(Player player) {
        if (!carried.m_41619_()) {
            ItemStack rest = carried;
            setCarried(ItemStack.f_41583_);
            if (!player.m_150109_().m_36054_(rest) && !rest.m_41619_()) player.m_36176_(rest, false);
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
    }
}
