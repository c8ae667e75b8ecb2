// Stand-in for Minecraft's PickaxeItem (plain: the right tool for blocks in #minecraft:mineable/pickaxe; no tiers, no mining speed).
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class PickaxeItem extends Item {
    public PickaxeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isCorrectToolForDrops(BlockState state) {
        // Ignores tier, unlike the game.
        return state.m_204336_(BlockTags.MINEABLE_WITH_PICKAXE);
    }
}
