package com.evbeza.common.content;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Loader-registered fast-travel statue blocks and their shared block entity type. */
public final class FastTravelBlockRegistry {
    /**
     * The suppliers are stored rather than resolved, so bind can run before the loader has filled
     * them, and each getter resolves them on every call.
     */
    private static Supplier<Block> anchor;
    private static Supplier<Block> part;
    private static Supplier<BlockEntityType<FastTravelBlockEntity>> type;

    private FastTravelBlockRegistry() {
    }

    /**
     * Must run before any statue is built, read or given a block entity; the getters below throw
     * until then.
     */
    public static void bind(Supplier<Block> anchorBlock, Supplier<Block> partBlock,
            Supplier<BlockEntityType<FastTravelBlockEntity>> blockEntityType) {
        // requireNonNull makes a missing supplier fail here at bind rather than at first use.
        // Calling bind again replaces all three.
        anchor = Objects.requireNonNull(anchorBlock);
        part = Objects.requireNonNull(partBlock);
        type = Objects.requireNonNull(blockEntityType);
    }

    public static Block anchor() {
        if (anchor == null) throw new IllegalStateException("Fast travel anchor block not registered");
        return anchor.get();
    }

    public static Block part() {
        if (part == null) throw new IllegalStateException("Fast travel part block not registered");
        return part.get();
    }

    public static BlockEntityType<FastTravelBlockEntity> type() {
        if (type == null) throw new IllegalStateException("Fast travel BE type not registered");
        return type.get();
    }
}
