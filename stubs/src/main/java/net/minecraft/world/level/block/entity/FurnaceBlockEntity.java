// Stand-in for Minecraft's furnace block entities (furnace, blast furnace, smoker): 3 slots
// (0 input, 1 fuel, 2 result); no smelting runs.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends BaseContainerBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.FURNACE, pos, state, 3);
    }
}
