package com.evbeza.common.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of every statue member; holds no state of its own. It exists so the renderer can
 * draw the member named by the block state, while statue identity lives in PalToolData.
 */
public final class FastTravelBlockEntity extends BlockEntity {
    /**
     * Used by both the anchor and the part blocks, so all seven members of a statue have this one
     * class.
     */
    public FastTravelBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the registry, so FastTravelBlockRegistry.bind must have run before
        // any statue block entity is created.
        super(FastTravelBlockRegistry.type(), pos, state);
    }
}
