// Stand-in for Fabric's FabricItemGroupEntries (the entries of one creative tab while mods modify it).
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.List;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class FabricItemGroupEntries implements CreativeModeTab.Output {
    private final List<ItemStack> displayStacks;

    public FabricItemGroupEntries(List<ItemStack> displayStacks) {
        this.displayStacks = displayStacks;
    }

    @Override
    public void accept(ItemStack stack) {
        if (stack.m_41619_()) throw new IllegalArgumentException("Cannot add an empty stack to a creative tab");
        displayStacks.add(stack);
    }
}
