// Stand-in for Minecraft's RenderLayerParent (a renderer that owns layers over its model).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    ResourceLocation getTextureLocation(T entity);
}
