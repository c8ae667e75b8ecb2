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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Upper members (parts 1 to 6) of a fast-travel statue. PART names the member, whose offset from
 * the anchor PalToolTravel.MEMBERS gives, so a clicked part maps back to its anchor.
 */
public final class FastTravelPartBlock extends BaseEntityBlock {
    /** Part 0 is the anchor block, so part blocks carry 1 to 6. */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 1, 6);
    /**
     * This is the same property object as the anchor's, so one constant sets ACTIVE on both block
     * kinds.
     */
    public static final BooleanProperty ACTIVE = FastTravelAnchorBlock.ACTIVE;

    public FastTravelPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Statues are placed unlit; PalToolTravel sets the part of each member it places.
        m_49959_(this.f_49792_.m_61090_().m_61124_(PART, 1).m_61124_(ACTIVE, false));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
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

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here for the default state set in the constructor to
        // accept them.
        builder.m_61104_(PART, ACTIVE);
    }
}
