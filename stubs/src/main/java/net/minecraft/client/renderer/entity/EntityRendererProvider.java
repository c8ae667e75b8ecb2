// Stand-in for Minecraft's EntityRendererProvider (builds an entity renderer from the shared context).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * This context lacks the game's model set, item and block renderers, and its resource-manager
     * getter.
     */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ResourceManager resourceManager;
        private final Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ResourceManager resourceManager, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.resourceManager = resourceManager;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return this.entityRenderDispatcher; }

        public Font getFont() { return this.font; }
    }
}
