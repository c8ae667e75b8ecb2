// Stand-in for Minecraft's BlockEntityType (a factory plus the blocks that may carry it).
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST =
            register("chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_));
    public static final BlockEntityType<BarrelBlockEntity> BARREL =
            register("barrel", Builder.m_155273_(BarrelBlockEntity::new, Blocks.f_50618_));
    /**
     * Furnace, blast furnace and smoker share one type here, while Minecraft registers a separate
     * type for each of them.
     */
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE =
            register("furnace", Builder.m_155273_(FurnaceBlockEntity::new, Blocks.FURNACE, Blocks.BLAST_FURNACE, Blocks.SMOKER));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, Builder<T> builder) {
        BlockEntityType<T> type = builder.m_58966_(null);
        BuiltInRegistries.f_257049_.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        /** of */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // Set.of throws when the same block is given twice, while Minecraft's builder copies
            // the blocks into a set that drops duplicates.
            return new Builder<>(factory, Set.of(blocks));
        }

        /** build; the data-fixer type is not used (the mod passes null). */
        public BlockEntityType<T> m_58966_(Object dataFixerType) {
            return new BlockEntityType<>(factory, validBlocks);
        }
    }
}
