// Stand-in for Minecraft's EntityRenderDispatcher (renderers per entity type, built from the registered providers; camera facing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, this.minecraft.m_91098_(), this.minecraft.f_91062_);
    }

    /** Builds the renderers of every registered provider and the player skins (onResourceManagerReload). */
    public void reload() {
        this.renderers.clear();
        EntityRendererProvider.Context context = this.context();
        EntityRenderers.providers().forEach((type, provider) -> {
            try {
                this.renderers.put(type, provider.create(context));
            } catch (RuntimeException | LinkageError e) {
                System.err.println("[client] could not build the renderer of " + type + ": " + e);
            }
        });
        this.playerRenderers.put("default", new PlayerRenderer(context, false));
        this.playerRenderers.put("slim", new PlayerRenderer(context, true));
    }

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() { return this.playerRenderers; }

    public Map<EntityType<?>, EntityRenderer<?>> renderers() { return this.renderers; }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Every player gets the wide renderer in this stub; the game picks the default or slim
        // renderer from the player's skin model.
        if (entity instanceof Player) return (EntityRenderer<? super T>) this.playerRenderers.get("default");
        return (EntityRenderer<? super T>) this.renderers.get(entity.m_6095_());
    }

    /** cameraOrientation */
    public Quaternionf m_253208_() { return this.minecraft.f_91063_.m_109153_().m_253121_(); }

    /** getPackedLightCoords */
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        return LevelRenderer.m_109541_(entity.m_9236_(), entity.m_20183_());
    }

    /** render(entity, x, y, z, yaw, partialTick, poseStack, buffers, light) */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = this.m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }
}
