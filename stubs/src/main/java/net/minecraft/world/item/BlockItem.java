// Stand-in for Minecraft's BlockItem (an item that places its block; carries BlockEntityTag data).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    public static final String BLOCK_ENTITY_TAG = "BlockEntityTag";
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    @Override
    public String m_5524_() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Puts the block where the context points, applies BlockEntityTag data and uses up one item. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        // Unlike Minecraft's BlockItem, no placement sound plays here.
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        BlockState placed = level.m_8055_(pos);
        updateCustomBlockEntityTag(level, pos, stack);
        placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    private static void updateCustomBlockEntityTag(Level level, BlockPos pos, ItemStack stack) {
        CompoundTag data = m_186336_(stack);
        if (data == null || level.f_46443_) return;
        // No operator check comes before this merge, while Minecraft's version drops the data for
        // operator-only block entities when the player is not an operator.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return;
        CompoundTag merged = blockEntity.m_187482_();
        for (String key : data.m_128431_()) {
            if (!key.equals("x") && !key.equals("y") && !key.equals("z") && !key.equals("id")) {
                merged.m_128365_(key, data.m_128423_(key).m_6426_());
            }
        }
        blockEntity.m_142466_(merged);
        blockEntity.m_6596_();
    }

    public static CompoundTag m_186336_(ItemStack stack) {
        return stack.m_41737_(BLOCK_ENTITY_TAG);
    }

    /**
     * The type argument is ignored here, while Minecraft's version writes the block entity type id
     * into the data.
     */
    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag data) {
        CompoundTag copy = data.m_6426_();
        copy.m_128473_("x");
        copy.m_128473_("y");
        copy.m_128473_("z");
        stack.m_41784_().m_128365_(BLOCK_ENTITY_TAG, copy);
    }
}
