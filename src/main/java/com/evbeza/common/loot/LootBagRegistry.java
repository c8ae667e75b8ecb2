/*
 * Holds the suppliers for the loot bag block and its block entity type. bind must run before
 * block() or type() is called, and before any LootBagBlockEntity is constructed, because that
 * constructor calls type(). A later bind re-points both suppliers.
 */
package com.evbeza.common.loot;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class LootBagRegistry {
    private static Supplier<Block> block;
    private static Supplier<BlockEntityType<LootBagBlockEntity>> type;

    private LootBagRegistry() {}

    public static void bind(Supplier<Block> blockSupplier,
                            Supplier<BlockEntityType<LootBagBlockEntity>> typeSupplier) {
        block = Objects.requireNonNull(blockSupplier);
        type = Objects.requireNonNull(typeSupplier);
    }

    public static Block block() {
        return block.get();
    }

    public static BlockEntityType<LootBagBlockEntity> type() {
        return type.get();
    }
}
