// Stand-in for Minecraft's CreativeModeTab (only the entry sink the loaders hand to mods).
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    public interface Output {
        /**
         * Minecraft's accept also takes a visibility.
         */
        void accept(ItemStack stack);

        default void m_246326_(ItemLike item) {
            accept(new ItemStack(item));
        }
    }
}
