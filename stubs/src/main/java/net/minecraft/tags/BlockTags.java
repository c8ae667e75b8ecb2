// Stand-in for Minecraft's BlockTags (block tags the mod reads; members are put in by the block registrations).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create("logs");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");

    private static TagKey<Block> create(String id) {
        return TagKey.create(Registries.f_256747_, new ResourceLocation("minecraft", id));
    }
}
