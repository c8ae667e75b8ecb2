/*
 * Draws the death bag block entity with a GEO model that is loaded lazily from the client resource
 * manager. A static reload listener bumps a shared generation counter on each resource reload.
 * Each renderer keeps the manager and generation it loaded from, and drops its cached model when
 * either changes, so the model is reloaded on the next frame. A load failure is logged and blocks
 * further attempts until the next reload or manager change.
 */
package com.evbeza.common.loot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.base.client.BaseGeoModel;
import com.evbeza.common.loot.LootBagBlockEntity;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LootBagRenderer implements BlockEntityRenderer<LootBagBlockEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LootBagRenderer.class);
    private static final ResourceLocation MODEL = new ResourceLocation("palforge", "models/block/bedrock/death_loot_bag.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("palforge", "textures/block/death_loot_bag.png");
    /**
     * The manager the listener was last added to, so the listener is added only once per manager.
     */
    private static ResourceManager listenerManager;
    private static volatile long generation;
    private static final ResourceManagerReloadListener RELOAD = manager -> generation++;

    /**
     * loadedGeneration starts at -1 while generation starts at 0, so the first render always takes
     * the reset branch.
     */
    private ResourceManager loadedFrom; private long loadedGeneration = -1; private BaseGeoModel model; private boolean failed;
    public LootBagRenderer(BlockEntityRendererProvider.Context context) {}

    @Override public void m_6922_(LootBagBlockEntity bag, float partialTick, PoseStack poses,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        registerReload(resources);
        // A new manager instance or a bumped generation clears both the cached model and the
        // failure flag.
        if (resources != loadedFrom || loadedGeneration != generation) {
            loadedFrom = resources; loadedGeneration = generation; model = null; failed = false;
        }
        if (model == null && !failed) {
            try { model = BaseGeoModel.load(resources, MODEL); }
            catch (IOException | RuntimeException exception) {
                LOGGER.error("Could not load Evbeza death bag GEO", exception); failed = true;
            }
        }
        if (model == null) return;
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        // Moves to the block centre on x and z and mirrors x with a -1 scale. The pop afterwards
        // keeps this transform from leaking into later draws.
        poses.m_85836_(); poses.m_85837_(.5, 0, .5); poses.m_85841_(-1, 1, 1);
        model.render(poses, vertices, packedLight, OverlayTexture.f_118083_);
        poses.m_85849_();
    }

    /**
     * Synchronized so that the check and the update of listenerManager happen as one step.
     */
    private static synchronized void registerReload(ResourceManager manager) {
        if (listenerManager != manager) {
            listenerManager = manager;
            if (manager instanceof ReloadableResourceManager reloadable) reloadable.m_7217_(RELOAD);
        }
    }
}
