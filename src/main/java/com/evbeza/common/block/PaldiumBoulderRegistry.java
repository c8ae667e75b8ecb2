/*
 * Holds the block entity type supplier for the boulder, set once by bind() and read on each type()
 * call. If type() runs before bind(), it throws a NullPointerException.
 */
package com.evbeza.common.block;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** Holds the loader-supplied block entity type of the Paldium boulder. */
public final class PaldiumBoulderRegistry {
    private static Supplier<BlockEntityType<PaldiumBoulderBlockEntity>> type;

    private PaldiumBoulderRegistry() {
    }

    public static void bind(
            Supplier<BlockEntityType<PaldiumBoulderBlockEntity>> supplier) {
        type = Objects.requireNonNull(supplier);
    }

    public static BlockEntityType<PaldiumBoulderBlockEntity> type() {
        // The supplier is called each time rather than cached, so the type only has to exist once
        // a block entity is built.
        return type.get();
    }
}
