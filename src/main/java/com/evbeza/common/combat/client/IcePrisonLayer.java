/*
 * Draws an animated ice model over players whose UUIDs are in a static freeze table. update
 * records each freeze as a window of game ticks, and isFrozen drops an entry once the level's game
 * time passes its end. Both first clear the table whenever the client's level object changes, so
 * freezes never carry across worlds. The render hook loads the model lazily and discards it when
 * the resource manager changes or a resource reload bumps the shared generation counter, then
 * plays the "form" clip timed from the start of the freeze.
 */
package com.evbeza.common.combat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.client.BedrockModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Renders a Bedrock-format ice prison model only for players frozen by Evbeza. */
public final class IcePrisonLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IcePrisonLayer.class);
    private static final ResourceLocation GEO =
            new ResourceLocation("palforge", "freeze/geo/ice_prison.geo.json");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("palforge", "freeze/animations/ice_prison.animation.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("palforge", "freeze/textures/ice_prison.png");
    /**
     * Freeze windows keyed by player UUID, in game ticks; emptied on a level change and pruned
     * lazily by isFrozen.
     */
    private static final Map<UUID, Appearance> FROZEN = new HashMap<>();
    private static ResourceManager listenerManager;
    /**
     * Advanced by the reload listener on each resource reload; each layer compares it with
     * loadedGeneration to tell that its model is stale.
     */
    private static volatile long generation;
    private static final ResourceManagerReloadListener RELOAD = ignored -> generation++;
    private static ClientLevel world;
    private ResourceManager resources;
    private long loadedGeneration = -1;
    private BedrockModel model;

    public IcePrisonLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Duration is in game ticks added to the current game time. An inactive call, a zero or
     * negative duration, or no level removes the entry instead; a null target only triggers the
     * level check.
     */
    public static void update(UUID target, boolean active, int duration) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ != world) {
            world = client.f_91073_;
            FROZEN.clear();
        }
        if (target == null) return;
        if (!active || duration <= 0 || world == null) {
            FROZEN.remove(target);
            return;
        }
        long now = world.m_46467_();
        FROZEN.put(target, new Appearance(now, now + duration));
    }

    public static boolean isFrozen(UUID target) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ != world) {
            world = client.f_91073_;
            FROZEN.clear();
        }
        Appearance state = FROZEN.get(target);
        if (state == null || world == null) return false;
        // The end tick is inclusive: a freeze set at tick 100 for 40 ticks lasts through tick 140,
        // and the entry is removed at tick 141.
        if (world.m_46467_() > state.until) {
            FROZEN.remove(target);
            return false;
        }
        return true;
    }

    @Override
    public void m_6494_(
            PoseStack poses,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        if (!isFrozen(player.m_20148_())) return;

        ResourceManager active = Minecraft.m_91087_().m_91098_();
        registerReload(active);
        // A new manager or a newer generation drops the cached model, so the next block reloads
        // the assets.
        if (resources != active || loadedGeneration != generation) {
            resources = active;
            loadedGeneration = generation;
            model = null;
        }
        if (model == null) {
            try {
                model = BedrockModel.load(active, GEO, ANIMATION, "animation.palforge.ice_prison.");
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Could not load Evbeza ice prison GEO or animation", exception);
                // The empty model caches the failure, so loading is not retried every frame, only
                // after the next reload or manager change.
                model = BedrockModel.EMPTY;
            }
        }
        if (model == BedrockModel.EMPTY) return;

        Appearance state = FROZEN.get(player.m_20148_());
        // Animation time in seconds at 20 ticks per second, smoothed by partialTick. For example,
        // born 100, now 130 and partialTick 0.5 give 30.5 / 20 = 1.525 s; the value is floored at
        // 0 and is 0 if the entry is gone.
        float seconds = state == null || world == null
                ? 0.0F
                : Math.max(0.0F, (world.m_46467_() - state.born + partialTick) / 20.0F);
        poses.m_85836_();
        // Mirrors the model along X; the push and pop around it keep this transform from reaching
        // anything drawn afterwards.
        poses.m_85841_(-1.0F, 1.0F, 1.0F);
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(TEXTURE));
        model.renderClip(
                poses,
                vertices,
                packedLight,
                OverlayTexture.f_118083_,
                "form",
                seconds);
        poses.m_85849_();
    }

    private static synchronized void registerReload(ResourceManager manager) {
        if (manager == listenerManager) return;
        listenerManager = manager;
        if (manager instanceof ReloadableResourceManager reloadable) reloadable.m_7217_(RELOAD);
    }

    private record Appearance(long born, long until) {}
}
