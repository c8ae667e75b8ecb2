/*
 * Defines an invisible loot bag block backed by LootBagBlockEntity. On the server, use first
 * checks for a pending claim on the bag's receipt token, then for a sneaking player at an empty
 * bag. Otherwise it opens the bag's own inventory as a menu.
 */
package com.evbeza.common.loot;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible loot container block. Opening it shows the block entity itself
 * as the menu's container.
 */
public final class LootBagBlock extends BaseEntityBlock {
    /**
     * Coordinates are in sixteenths of a block, giving a bag 8.6 wide, 9.5 tall and 7.4 deep. Both
     * shape overrides return this box, so the outline and collision match.
     */
    private static final VoxelShape SHAPE = m_49796_(3.7D, 0.0D, 4.3D, 12.3D, 9.5D, 11.7D);

    public LootBagBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LootBagBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block model draws nothing; only SHAPE gives the block a presence in the world.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client returns SUCCESS without any checks, and every decision is made on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // A non-server player, or a position without a LootBagBlockEntity, passes the interaction
        // on.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.m_7702_(pos) instanceof LootBagBlockEntity bag)) {
            return InteractionResult.PASS;
        }
        // A bag with a pending claim stays locked.
        if (bag.receiptToken() != null
                && LootBagPendingData.get(serverPlayer.f_8924_).hasBagClaim(bag.receiptToken())) {
            serverPlayer.m_213846_(Component.m_237115_("evbeza.runtime.loot.pending"));
            return InteractionResult.CONSUME;
        }
        if (bag.m_7983_() && player.m_6144_()) {
            // Sneak-using an empty bag removes it.
            LootBagService.retireEmptyMarker(bag);
            level.m_7471_(pos, false);
            return InteractionResult.CONSUME;
        }
        // Any other use, including a non-sneaking player at an empty bag, opens the bag's chest
        // menu.
        serverPlayer.m_5893_(bag);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The bag stays in place whatever lies beneath it.
        return true;
    }
}
