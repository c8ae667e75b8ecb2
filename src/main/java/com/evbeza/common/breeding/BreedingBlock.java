/*
 * Defines one block class for incubators, egg nests and eggs, with the kind chosen by the id
 * string; hardness, sound and shapes vary by kind, and each state carries a horizontal facing
 * taken from the placement context. The block is not drawn as a normal block model, and all
 * behaviour lives in BreedingBlockEntity. The server-side ticker, placement, right-click, removal
 * and player-break hooks all forward to that entity. On the client there is no ticker, and
 * right-clicks simply succeed.
 */
package com.evbeza.common.breeding;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BreedingBlock extends BaseEntityBlock {
    private final String id;

    /**
     * Hardness is 1.5 for the incubator, 0.6 for any id ending in _nest and 0.4 otherwise; the
     * incubator also gets its own sound.
     */
    public BreedingBlock(String id) {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60978_(id.equals("incubator") ? 1.5f : id.endsWith("_nest") ? .6f : .4f)
                .m_60918_(id.equals("incubator") ? SoundType.f_56743_ : SoundType.f_56740_)
                .m_60955_());
        this.id = id;
        // Default state faces NORTH until placement sets the real facing.
        m_49959_(this.f_49792_.m_61090_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH));
    }

    public String id() { return id; }
    public boolean incubator() { return id.equals("incubator"); }
    public boolean nest() { return id.endsWith("_egg_nest"); }
    /**
     * Strips the suffix to get the egg key, cutting 9 characters for _egg_nest ids and 4
     * otherwise, so "x_egg_nest" and "x_egg" both give "x"; the incubator has an empty key.
     */
    public String eggKey() { return incubator() ? "" : id.substring(0, id.length() - (nest() ? 9 : 4)); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BlockStateProperties.f_61374_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(BlockStateProperties.f_61374_, context.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    // Outline shapes; the collision shapes below are narrower for the incubator and lower for nests.
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Units are sixteenths of a block: the incubator is a full cube, a nest is full width and
        // 14.5 high, and any other kind gets a 10 by 12.5 by 10 box centred in the block.
        return incubator() ? m_49796_(0, 0, 0, 16, 16, 16)
                : nest() ? m_49796_(0, 0, 0, 16, 14.5, 16) : m_49796_(3, 0, 3, 13, 12.5, 13);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For collision the incubator is inset by 2 on every side, a nest is only 9 high, and
        // other kinds reuse their outline shape.
        return incubator() ? m_49796_(2, 0, 2, 14, 16, 14)
                : nest() ? m_49796_(0, 0, 0, 16, 9, 16) : m_5940_(state, level, pos, context);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BreedingBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client level gets no ticker; on the server the ticker casts each ticked entity and
        // forwards it to BreedingBlockEntity.tick.
        return level.f_46443_ ? null : m_152132_(type, BreedingRegistry.type(),
                (ticking, pos, tickedState, blockEntity) ->
                        BreedingBlockEntity.tick(ticking, pos, tickedState, (BreedingBlockEntity) blockEntity));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only on the server, the item stack used for placement is handed to the new entity.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof BreedingBlockEntity breeding) {
            breeding.placed(stack);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                    InteractionHand hand, BlockHitResult hit) {
        // The client reports success without touching any state; the server decides the real
        // outcome.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Only main-hand clicks by server players go on to the entity.
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer owner)) return InteractionResult.FAIL;
        if (!(level.m_7702_(pos) instanceof BreedingBlockEntity breeding)) return InteractionResult.FAIL;
        // Runtime failures from the interaction are reported through PalBreedingService.failure
        // and turned into FAIL rather than propagating.
        try {
            return breeding.interact(owner, hand);
        } catch (RuntimeException exception) {
            PalBreedingService.failure(owner, "incubator interaction", exception);
            return InteractionResult.FAIL;
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // The entity is told it was removed only when the block becomes a different block, not
        // when just its state changes. This runs before the super call, so the entity is looked up
        // first.
        if (!state.m_60713_(replacement.m_60734_()) && !level.f_46443_
                && level.m_7702_(pos) instanceof BreedingBlockEntity breeding) breeding.removed();
        super.m_6810_(state, level, pos, replacement, moved);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof BreedingBlockEntity breeding) {
            // The entity is prepared with a flag read from the breaking player before the normal
            // break handling runs.
            breeding.prepareBreak(player.m_150110_().f_35937_);
        }
        super.m_5707_(level, pos, state, player);
    }
}
