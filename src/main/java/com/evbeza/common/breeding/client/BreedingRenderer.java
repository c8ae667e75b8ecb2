package com.evbeza.common.breeding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evbeza.common.base.client.BaseGeoModel;
import com.evbeza.common.breeding.BreedingBlockEntity;
import com.evbeza.common.breeding.BreedingCatalog;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws every breeding block from its GEO model, since the blocks themselves render invisibly:
 * eggs and nests by their block id, and the incubator with the egg it holds inside, scaled by
 * the catalog's incubator egg scale.
 */
public final class BreedingRenderer implements BlockEntityRenderer<BreedingBlockEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BreedingRenderer.class);
    /**
     * The last manager the listener was added to; a new manager replaces it.
     */
    private static ResourceManager listenerManager;
    private static volatile long generation;
    /**
     * Each reload bumps the generation, so every renderer drops its cached models on its next
     * frame.
     */
    private static final ResourceManagerReloadListener RELOAD = manager -> generation++;

    private ResourceManager loadedFrom;
    /**
     * -1 never equals the generation, so the first frame always starts with empty caches.
     */
    private long loadedGeneration = -1L;
    private final Map<String, BaseGeoModel> models = new HashMap<>();
    /**
     * Ids whose model failed to load are not tried again until the next reload, so the error is
     * logged once and not every frame.
     */
    private final Set<String> failed = new HashSet<>();

    public BreedingRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(BreedingBlockEntity entity, float partialTick, PoseStack poses,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        // Registered before the comparison below, so a reload of this manager is counted from its
        // first frame.
        registerReload(resources);
        // A new manager or a bumped generation also clears failed, so models that were missing are
        // tried again.
        if (loadedFrom != resources || loadedGeneration != generation) {
            loadedFrom = resources;
            loadedGeneration = generation;
            models.clear();
            failed.clear();
        }
        // The same id names both the model and the texture.
        String id = entity.kind().id();
        BaseGeoModel model = model(resources, id);
        // Without the block model nothing is drawn, including the incubator's egg.
        if (model == null) return;

        poses.m_85836_();
        // Bottom centre of the block, turned by the block's facing and mirrored on X, as the
        // paldium boulder is.
        poses.m_85837_(.5, 0, .5);
        // Any facing outside the three turned cases, north included, keeps angle 0.
        float angle = switch (entity.m_58900_().m_61143_(BlockStateProperties.f_61374_)) {
            case EAST -> -90;
            case SOUTH -> 180;
            case WEST -> 90;
            default -> 0;
        };
        poses.m_252781_(Axis.f_252436_.m_252977_(angle));
        poses.m_85841_(-1, 1, 1);
        model.render(poses, buffers.m_6299_(RenderType.m_110458_(texture(id))), packedLight, OverlayTexture.f_118083_);
        // The incubator shows the egg it holds, using the egg block's model at the catalog scale.
        if (entity.kind().incubator() && !entity.egg().isEmpty()) {
            // The egg uses the egg block's own model and texture names, e.g. egg x loads x_egg.
            String egg = entity.egg() + "_egg";
            BaseGeoModel eggModel = model(resources, egg);
            if (eggModel != null) {
                float scale = BreedingCatalog.INSTANCE.incubatorEggScale;
                // Applied after the turn and mirror, so the egg keeps the block's facing and is
                // scaled about its bottom centre; 0.5 halves it in place on the floor.
                poses.m_85841_(scale, scale, scale);
                eggModel.render(poses, buffers.m_6299_(RenderType.m_110458_(texture(egg))), packedLight,
                        OverlayTexture.f_118083_);
            }
        }
        // The one pop matches the one push, so the egg scale does not leak to other blocks.
        poses.m_85849_();
    }

    private BaseGeoModel model(ResourceManager resources, String id) {
        BaseGeoModel cached = models.get(id);
        if (cached != null || failed.contains(id)) return cached;
        try {
            BaseGeoModel model = BaseGeoModel.load(resources,
                    new ResourceLocation("palforge", "models/block/bedrock/" + id + ".geo.json"));
            models.put(id, model);
            return model;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load Evbeza breeding GEO {}", id, exception);
            failed.add(id);
            return null;
        }
    }

    private static ResourceLocation texture(String id) {
        // Breeding textures sit directly under textures/block, not in the base folder the farm
        // uses.
        return new ResourceLocation("palforge", "textures/block/" + id + ".png");
    }

    /**
     * Synchronized so two renderers never register the listener at once; each manager gets it
     * once, when it is first seen.
     */
    private static synchronized void registerReload(ResourceManager manager) {
        // The same manager is registered only once.
        if (listenerManager == manager) return;
        listenerManager = manager;
        // A manager that is not reloadable gets no listener; caches then reset only when the
        // manager changes.
        if (manager instanceof ReloadableResourceManager reloadable) reloadable.m_7217_(RELOAD);
    }
}
