/*
 * Draws a block entity from a GEO model that is loaded lazily from the client resource manager and
 * cached per renderer instance. A static reload listener bumps a shared generation counter. Each
 * render compares the current manager and generation with those the cache was loaded from, and
 * drops the cache when either differs. A failed load is logged once and not retried until the next
 * reload or manager change, and nothing is drawn while no model is available.
 */
package com.evbeza.common.block.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evbeza.common.base.client.BaseGeoModel;
import com.evbeza.common.block.PaldiumBoulderBlock;
import com.evbeza.common.block.PaldiumBoulderBlockEntity;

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

public final class PaldiumBoulderRenderer implements BlockEntityRenderer<PaldiumBoulderBlockEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PaldiumBoulderRenderer.class);
    private static final ResourceLocation MODEL = new ResourceLocation("palforge", "models/block/bedrock/paldium_boulder.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("palforge", "textures/block/paldium_boulder.png");
    private static ResourceManager listenerManager;
    /**
     * Shared by every renderer instance; each reload of a registered manager increments it, so
     * each instance sees its cached model as stale on its next render.
     */
    private static volatile long generation;
    private static final ResourceManagerReloadListener RELOAD = manager -> generation++;

    private ResourceManager loadedFrom;
    /**
     * Starts at -1 so it differs from generation, which begins at 0 and only grows, forcing a load
     * on the first render.
     */
    private long loadedGeneration = -1L;
    private BaseGeoModel model;
    /**
     * Set after a failed load so loading is not retried every frame; cleared when the manager or
     * generation changes.
     */
    private boolean failed;

    public PaldiumBoulderRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(PaldiumBoulderBlockEntity entity, float partialTick, PoseStack poses,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        // Registration happens before the staleness check, so any later reload of this manager
        // invalidates the cache below.
        registerReload(resources);
        // Example: after one reload generation is 1 while loadedGeneration is still 0, so the
        // cache and failure flag are reset and the load below runs again.
        if (loadedFrom != resources || loadedGeneration != generation) {
            loadedFrom = resources;
            loadedGeneration = generation;
            model = null;
            failed = false;
        }
        if (model == null && !failed) {
            try {
                model = BaseGeoModel.load(resources, MODEL);
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Could not load Evbeza paldium GEO", exception);
                failed = true;
            }
        }
        if (model == null) return;

        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        poses.m_85836_();
        poses.m_85837_(.5, 0, .5);
        // Rotation angle comes from the block's FACING: EAST gives -90, SOUTH 180, WEST 90, and
        // NORTH or any other value 0.
        float angle = switch (entity.m_58900_().m_61143_(PaldiumBoulderBlock.FACING)) {
            case EAST -> -90;
            case SOUTH -> 180;
            case WEST -> 90;
            default -> 0;
        };
        poses.m_252781_(Axis.f_252436_.m_252977_(angle));
        poses.m_85841_(-1, 1, 1);
        model.render(poses, vertices, packedLight, OverlayTexture.f_118083_);
        poses.m_85849_();
    }

    /**
     * Synchronized so concurrent callers compare and set listenerManager together. It returns
     * early for a manager already seen, and only a ReloadableResourceManager gets the listener. A
     * new manager replaces the remembered one, so switching back to an earlier manager registers
     * it again.
     */
    private static synchronized void registerReload(ResourceManager manager) {
        if (listenerManager == manager) return;
        listenerManager = manager;
        if (manager instanceof ReloadableResourceManager reloadable) reloadable.m_7217_(RELOAD);
    }
}
