// Stand-in for Minecraft's BlockEntityRendererProvider (builds a block-entity renderer from the shared context).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /**
     * This context keeps only a dispatcher and font and has none of the game's getters.
     */
    class Context {
        private final EntityRenderDispatcher entityRenderer;
        private final Font font;

        public Context(EntityRenderDispatcher entityRenderer, Font font) {
            this.entityRenderer = entityRenderer;
            this.font = font;
        }
    }
}
