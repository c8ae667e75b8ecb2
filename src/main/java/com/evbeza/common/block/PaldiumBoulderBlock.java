/*
 * Defines a boulder block with a horizontal facing, drawn only through its block entity's
 * renderer. Placement sets the facing, rotation and mirroring update it, and the facing selects
 * one of four precomputed outline shapes.
 */
package com.evbeza.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Surface Paldium deposit, drawn through its block entity. */
public final class PaldiumBoulderBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * Shapes are in pixels of a 16-unit block. Each of the other three is NORTH turned about the
     * block centre, so NORTH's z range 0.6875 to 15.9375 becomes EAST's x range 16 - 15.9375 =
     * 0.0625 to 16 - 0.6875 = 15.3125.
     */
    private static final VoxelShape NORTH = m_49796_(1.0625D, 0.0D, 0.6875D, 15.3125D, 13.0625D, 15.9375D);
    private static final VoxelShape EAST = m_49796_(0.0625D, 0.0D, 1.0625D, 15.3125D, 13.0625D, 15.3125D);
    private static final VoxelShape SOUTH = m_49796_(0.6875D, 0.0D, 0.0625D, 14.9375D, 13.0625D, 15.3125D);
    private static final VoxelShape WEST = m_49796_(0.6875D, 0.0D, 0.6875D, 15.9375D, 13.0625D, 14.9375D);

    public PaldiumBoulderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north, and it can only set FACING because m_7926_ has added that
        // property.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PaldiumBoulderBlockEntity(pos, state);
    }

    // No baked block model; the block entity renderer draws the boulder.
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(FACING)) {
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            // NORTH and any other value fall through to the north shape.
            default -> NORTH;
        };
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The new block takes the opposite of the direction the placement context reports.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation of the current facing, which is then applied to the whole
        // state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this, FACING would not exist on the block's states, and the constructor and
        // placement would fail when they set it.
        builder.m_61104_(FACING);
    }
}
