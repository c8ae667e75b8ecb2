/*
 * Draws a logging site facing one of four horizontal directions, choosing its body model from the
 * block entity's visual stage and, at stage 0 only, adding a sapling model chosen by the wood's
 * index. Models are loaded on first use and cached by asset name until clear(). A load failure is
 * logged and that frame's draw is skipped, and because failures are not recorded the load is tried
 * again on the next frame.
 */
package com.evbeza.common.base.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evbeza.common.base.BaseStructureBlockEntity;
import com.evbeza.common.base.PalGroveVisualData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PalGroveRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PalGroveRenderer.class);
    private static final ResourceLocation SAPLINGS = texture("logging_site.saplings");

    private final Map<String, BaseGeoModel> models = new HashMap<>();

    void clear() {
        models.clear();
    }

    void render(BaseStructureBlockEntity entity, ResourceManager resources, PoseStack poses,
                MultiBufferSource buffers, int packedLight) {
        int stage = entity.visualStage();
        String wood = PalGroveVisualData.normalizedWood(entity.groveWood());
        // Stages 0 to 2 each have their own model, and any stage of 3 or more shares the finished
        // one: stage 1 gives "logging_site.stage1", stage 4 gives "logging_site".
        String bodyAsset = "logging_site" + (stage < 3 ? ".stage" + stage : "");
        BaseGeoModel body;
        BaseGeoModel saplings;
        // Both loads share one try, so if either model fails nothing is drawn, not even the body.
        try {
            body = model(resources, bodyAsset);
            saplings = stage == 0 ? model(resources,
                    "logging_site.stage0w" + PalGroveVisualData.woodIndex(wood) + ".saplings") : null;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load Evbeza logging view {}/{}", wood, stage, exception);
            return;
        }
        poses.m_85836_();
        // The push comes before the try, so the finally block pops exactly once, even if a render
        // call throws.
        try {
            // Moving to the block centre first makes the yaw turn the model about the middle of
            // the block rather than its corner.
            poses.m_85837_(0.5D, 0.0D, 0.5D);
            float yaw = switch (entity.facing()) {
                case "east" -> -90.0F;
                case "south" -> 180.0F;
                case "west" -> 90.0F;
                // North and any facing string other than the three listed get no turn.
                default -> 0.0F;
            };
            poses.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poses.m_85841_(-1.0F, 1.0F, 1.0F);
            // Oak uses the base texture, so "oak" gives logging_site.png and "birch" gives
            // logging_site.birch.png.
            ResourceLocation wood_texture = texture("logging_site" + ("oak".equals(wood) ? "" : "." + wood));
            body.render(poses, buffers.m_6299_(RenderType.m_110458_(wood_texture)),
                    packedLight, OverlayTexture.f_118083_);
            // The sapling model changes with the wood, but it is always drawn with the shared
            // SAPLINGS texture and in the same pose as the body.
            if (saplings != null) {
                saplings.render(poses, buffers.m_6299_(RenderType.m_110458_(SAPLINGS)),
                        packedLight, OverlayTexture.f_118083_);
            }
        } finally {
            poses.m_85849_();
        }
    }

    /**
     * Only models that load are cached; a failure is thrown to render() and leaves nothing cached.
     */
    private BaseGeoModel model(ResourceManager resources, String assetName) throws IOException {
        BaseGeoModel cached = models.get(assetName);
        if (cached != null) {
            return cached;
        }
        BaseGeoModel model = BaseGeoModel.load(resources,
                new ResourceLocation("palforge", "models/block/bedrock/" + assetName + ".geo.json"));
        models.put(assetName, model);
        return model;
    }

    private static ResourceLocation texture(String assetName) {
        return new ResourceLocation("palforge", "textures/block/base/" + assetName + ".png");
    }
}
