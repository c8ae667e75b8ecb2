// Stand-in for Minecraft's Slot (one menu slot backed by a container index).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack m_7993_() {
        return container.m_8020_(slot);
    }

    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    public void set(ItemStack stack) {
        container.m_6836_(slot, stack);
        setChanged();
    }

    public void setChanged() {
        container.m_6596_();
    }

    public boolean mayPlace(ItemStack stack) {
        // Defers to the container here, whereas Minecraft's base Slot.mayPlace accepts any stack
        // and leaves placement rules to subclasses.
        return container.m_7013_(slot, stack);
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public int getMaxStackSize() {
        return container.m_6893_();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.m_41741_());
    }

    public ItemStack remove(int amount) {
        return container.m_7407_(slot, amount);
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    @Override
    public String toString() {
        return "Slot[" + index + "]=" + m_7993_();
    }
}
