/*
 * Renders base structures from their anchor block entity only, once it has an owner and a kind.
 * Every call first hands the entity to the stock panel renderer. Farm plots and logging sites are
 * then delegated to their own renderers, while other kinds draw a GEO model and texture picked by
 * kind and visual stage and rotated by facing. A palbox also draws its boundary. Per-instance
 * caches are emptied when the resource manager instance changes or the shared static reload
 * listener bumps the generation counter.
 */
package com.evbeza.common.base.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evbeza.common.base.BaseStructureBlockEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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

public final class BaseStructureRenderer implements BlockEntityRenderer<BaseStructureBlockEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseStructureRenderer.class);
    private static ResourceManager listenerManager;
    /**
     * Shared by all renderer instances; each instance compares it with its own loadedGeneration to
     * decide when to empty its caches.
     */
    private static volatile long generation;
    private static final ResourceManagerReloadListener RELOAD =
            manager -> generation++;
    /**
     * Keyed by the full model location including any stage suffix, so each stage variant is cached
     * on its own.
     */
    private final Map<ResourceLocation, BaseGeoModel> models = new HashMap<>();
    private final BaseBoundaryRenderer boundary = new BaseBoundaryRenderer();
    private final PalFarmRenderer farms = new PalFarmRenderer();
    private final PalGroveRenderer groves = new PalGroveRenderer();
    private final BaseStockRenderer stock = new BaseStockRenderer();
    private ResourceManager loadedManager;
    private long loadedGeneration = -1L;

    public BaseStructureRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(BaseStructureBlockEntity structure, float partialTick, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay) {
        // Non-anchor blocks of a structure return here, so each structure is drawn once, from its
        // anchor.
        if (!structure.isAnchor() || structure.owner() == null || structure.kind().isEmpty()) return;
        stock.render(structure, poses, buffers);
        ResourceManager manager = Minecraft.m_91087_().m_91098_();
        registerReload(manager);
        // The compared fields are per instance while generation is static, so each renderer
        // instance notices a reload on its own.
        if (manager != loadedManager || loadedGeneration != generation) {
            models.clear();
            farms.clear();
            groves.clear();
            loadedManager = manager;
            loadedGeneration = generation;
        }
        if (structure.kind().startsWith("farm_plot_")) {
            farms.render(structure, manager, poses, buffers, light);
            return;
        }
        if ("logging_site".equals(structure.kind())) {
            groves.render(structure, manager, poses, buffers, light);
            return;
        }
        int stage = structure.visualStage();
        // Kinds ending in "_crop" use ".stageN" below stage 3 and the plain model from stage 3,
        // and feed_box uses ".stageN" above stage 0; for example, a crop at stage 1 loads
        // "<kind>.stage1.geo.json".
        String modelSuffix = structure.kind().endsWith("_crop") && stage < 3 ? ".stage" + stage : "feed_box".equals(structure.kind()) && stage > 0 ? ".stage" + stage : "";
        ResourceLocation modelId = new ResourceLocation("palforge", "models/block/bedrock/" + structure.kind() + modelSuffix + ".geo.json");
        BaseGeoModel model = models.get(modelId);
        if (model == null) {
            try {
                model = BaseGeoModel.load(manager, modelId);
                models.put(modelId, model);
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Could not load Evbeza base GEO {}", modelId, exception);
                return;
            }
        }
        // Unlike the model, feed_box uses one ".filled" texture for every stage above 0.
        String textureSuffix = structure.kind().endsWith("_crop") && stage < 3 ? ".stage" + stage : "feed_box".equals(structure.kind()) && stage > 0 ? ".filled" : "";
        ResourceLocation texture = new ResourceLocation("palforge", "textures/block/base/" + structure.kind() + textureSuffix + ".png");
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(texture));
        poses.m_85836_();
        // The block-centre shift, facing yaw and X mirror match the placement preview, so the
        // ghost lines up with the built structure.
        poses.m_85837_(0.5, 0.0, 0.5);
        float yaw = switch (structure.facing()) { case "east" -> -90.0f; case "west" -> 90.0f; case "south" -> 180.0f; default -> 0.0f; };
        poses.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poses.m_85841_(-1.0f, 1.0f, 1.0f);
        model.render(poses, vertices, light, OverlayTexture.f_118083_);
        poses.m_85849_();
        if ("palbox".equals(structure.kind())) {
            boundary.render(structure, poses, buffers);
        }
    }

    @Override
    public boolean m_5932_(BaseStructureBlockEntity structure) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 128;
    }

    /**
     * Adds RELOAD once for each distinct manager instance, and only managers that are reloadable
     * accept it.
     */
    private static synchronized void registerReload(ResourceManager manager) {
        if (listenerManager != manager) {
            listenerManager = manager;
            if (manager instanceof ReloadableResourceManager reloadable) {
                reloadable.m_7217_(RELOAD);
            }
        }
    }
}
