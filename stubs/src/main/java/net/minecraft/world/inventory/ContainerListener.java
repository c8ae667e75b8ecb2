// Stand-in for Minecraft's ContainerListener (told when a menu slot changes on broadcast).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks Minecraft's dataChanged callback.
 */
public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);
}
