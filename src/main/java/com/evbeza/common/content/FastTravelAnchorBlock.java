package com.evbeza.common.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Base member (part 0) of a fast-travel statue, the position a statue is registered at. Drawn by
 * FastTravelBlockRenderer through its block entity. It has no use handler, so a click with the
 * world map passes on to WorldMapItem.
 */
public final class FastTravelAnchorBlock extends BaseEntityBlock {
    /** Lit once the statue is discovered; set on all seven members by PalToolTravel. */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    /**
     * The constructor sets the default state, which has to use a property declared in m_7926_.
     */
    public FastTravelAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Statues are placed unlit until PalToolTravel lights them.
        m_49959_(this.f_49792_.m_61090_().m_61124_(ACTIVE, false));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each member gets its own block entity, and all of them share the one type from
        // FastTravelBlockRegistry.
        return new FastTravelBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Invisible to the block model pass because the block entity renderer draws the statue.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps the invisible member from hiding neighbouring faces or
        // blocking light.
        return Shapes.m_83040_();
    }

    /**
     * ACTIVE must be declared here, or the default state set in the constructor would have no such
     * property to set.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(ACTIVE);
    }
}
