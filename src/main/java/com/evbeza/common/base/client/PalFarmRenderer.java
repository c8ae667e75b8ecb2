package com.evbeza.common.base.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.base.BaseStructureBlockEntity;
import com.evbeza.common.base.BaseStructureGeometry;
import com.evbeza.common.base.PalFarmLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a farm plot: the 5x5 tray of PalFarmLayout tiles and the crop of each of its 16 cells at
 * the cell's growth stage. Plots always face north, and the pose is at the anchor block's corner.
 */
final class PalFarmRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PalFarmRenderer.class);
    private static final String TILE = "farm_plot";

    private final Map<String, BaseGeoModel> models = new HashMap<>();
    /**
     * A model that failed to load is not tried again until clear(), so a missing file is logged
     * once per reload rather than for every cell in every frame.
     */
    private final Set<String> failed = new HashSet<>();

    void clear() {
        models.clear();
        failed.clear();
    }

    void render(BaseStructureBlockEntity anchor, ResourceManager resources, PoseStack poses,
                MultiBufferSource buffers, int light) {
        tray(resources, poses, buffers.m_6299_(RenderType.m_110458_(texture(TILE))), light, 255, 255, 255, 255);
        // "farm_plot_" is 10 characters, so the rest of the kind is the crop id.
        String crop = anchor.kind().substring(10);
        int[] stages = anchor.farmStages();
        for (int cell = 0; cell < PalFarmLayout.CELL_COUNT && cell < stages.length; cell++) {
            // Stage -1 is an empty cell; 0 to 7 are growth stages, each with its own model.
            if (stages[cell] < 0) continue;
            String asset = anchor.kind() + ".stage" + stages[cell];
            BaseGeoModel model = model(resources, asset);
            if (model == null) continue;
            BlockPos offset = PalFarmLayout.offset(cell);
            poses.m_85836_();
            // The crop stands on the tray, whose tiles are HEIGHT (0.25) high.
            poses.m_85837_(offset.m_123341_() + 0.5D, PalFarmLayout.HEIGHT, offset.m_123343_() + 0.5D);
            poses.m_85841_(-1.0F, 1.0F, 1.0F);
            model.render(poses, buffers.m_6299_(RenderType.m_110458_(texture(asset))), light, OverlayTexture.f_118083_);
            poses.m_85849_();
        }
    }

    /** Draws the empty tray as a tinted ghost at the pose. */
    void renderPreview(ResourceManager resources, PoseStack poses, MultiBufferSource buffers, int light,
                       int red, int green, int blue, int alpha) {
        tray(resources, poses, buffers.m_6299_(RenderType.m_110473_(texture(TILE))), light, red, green, blue, alpha);
    }

    private void tray(ResourceManager resources, PoseStack poses, VertexConsumer vertices, int light,
                      int red, int green, int blue, int alpha) {
        BaseGeoModel tile = model(resources, TILE);
        if (tile == null) return;
        for (BaseStructureGeometry.Part part : PalFarmLayout.tiles()) {
            poses.m_85836_();
            poses.m_85837_(part.offset().m_123341_() + 0.5D, part.offset().m_123342_(), part.offset().m_123343_() + 0.5D);
            poses.m_85841_(-1.0F, 1.0F, 1.0F);
            tile.render(poses, vertices, light, OverlayTexture.f_118083_, red, green, blue, alpha);
            poses.m_85849_();
        }
    }

    /**
     * Returns null when the model cannot be loaded, because BaseStructureRenderer does not catch
     * errors from this renderer.
     */
    private BaseGeoModel model(ResourceManager resources, String assetName) {
        BaseGeoModel cached = models.get(assetName);
        if (cached != null || failed.contains(assetName)) {
            return cached;
        }
        try {
            BaseGeoModel model = BaseGeoModel.load(resources,
                    new ResourceLocation("palforge", "models/block/bedrock/" + assetName + ".geo.json"));
            models.put(assetName, model);
            return model;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load Evbeza farm GEO {}", assetName, exception);
            failed.add(assetName);
            return null;
        }
    }

    private static ResourceLocation texture(String assetName) {
        return new ResourceLocation("palforge", "textures/block/base/" + assetName + ".png");
    }
}
