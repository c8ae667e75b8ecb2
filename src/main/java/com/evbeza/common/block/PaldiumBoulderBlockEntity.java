package com.evbeza.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the Paldium boulder; holds no state of its own. */
public final class PaldiumBoulderBlockEntity extends BlockEntity {
    public PaldiumBoulderBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the registry, so PaldiumBoulderRegistry.bind must have run before
        // any boulder entity is created.
        super(PaldiumBoulderRegistry.type(), pos, state);
    }
}
