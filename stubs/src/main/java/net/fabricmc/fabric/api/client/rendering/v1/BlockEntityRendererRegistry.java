// Stand-in for Fabric's BlockEntityRendererRegistry (block-entity renderer providers into the game's registry).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRendererRegistry {
    private BlockEntityRendererRegistry() {}

    public static <E extends BlockEntity> void register(BlockEntityType<? extends E> blockEntityType, BlockEntityRendererProvider<E> provider) {
        BlockEntityRenderers.register(blockEntityType, provider);
    }
}
