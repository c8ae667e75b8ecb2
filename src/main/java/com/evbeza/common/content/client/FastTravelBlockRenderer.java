/*
 * Draws one of seven GEO statue parts for each statue block entity. The part index comes from the
 * block state: 0 for the anchor block, and the PART property for part blocks. The ACTIVE property
 * picks the texture. Parts load lazily into a per-instance cache, which is cleared when the client
 * resource manager changes or when a reload bumps the shared static generation counter that
 * registerReload hooks up. A failed load stops this instance from rendering until the next reset.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.base.client.BaseGeoModel;
import com.evbeza.common.content.FastTravelAnchorBlock;
import com.evbeza.common.content.FastTravelBlockEntity;
import com.evbeza.common.content.FastTravelPartBlock;

import java.io.IOException;
import java.util.Arrays;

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

/** Renders the statue part model for each placed travel statue block. */
public final class FastTravelBlockRenderer implements BlockEntityRenderer<FastTravelBlockEntity> {
  private static final Logger LOGGER = LoggerFactory.getLogger(FastTravelBlockRenderer.class);
  private static final ResourceLocation ACTIVE =
      new ResourceLocation("palforge", "textures/block/fast_travel_statue.png");
  private static final ResourceLocation DORMANT =
      new ResourceLocation(
          "palforge", "textures/block/fast_travel_statue.dormant.png");
  /**
   * Static, so the reload listener is attached once per manager no matter how many renderer
   * instances exist.
   */
  private static ResourceManager listenerManager;
  /**
   * Bumped by RELOAD on every resource reload; volatile so the bump made in the reload callback is
   * visible to later render calls.
   */
  private static volatile long generation;
  private static final ResourceManagerReloadListener RELOAD = manager -> generation++;
  private ResourceManager loadedFrom;
  /**
   * Starts at -1, which never equals the counter (it starts at 0), so the first render always
   * takes the reset branch.
   */
  private long loadedGeneration = -1L;
  /**
   * Indexed directly by part number, so the PART property must stay within 0 to 6 or the lookup
   * throws.
   */
  private final BaseGeoModel[] models = new BaseGeoModel[7];
  /**
   * Once set, every block handled by this instance draws nothing until the manager or generation
   * changes.
   */
  private boolean failed;

  public FastTravelBlockRenderer(BlockEntityRendererProvider.Context context) {}

  @Override
  public void m_6922_(
      FastTravelBlockEntity entity,
      float partialTick,
      PoseStack poses,
      MultiBufferSource buffers,
      int light,
      int overlay) {
    ResourceManager resources = Minecraft.m_91087_().m_91098_();
    registerReload(resources);
    // A new manager or a newer reload generation invalidates every cached part, because the models
    // were read from old resources.
    if (resources != loadedFrom || loadedGeneration != generation) {
      loadedFrom = resources;
      loadedGeneration = generation;
      Arrays.fill(models, null);
      failed = false;
    }
    if (failed) return;
    int part;
    boolean active;
    // Anchor blocks always use part 0; any other block type draws nothing.
    if (entity.m_58900_().m_60734_() instanceof FastTravelAnchorBlock) {
      part = 0;
      active = entity.m_58900_().m_61143_(FastTravelAnchorBlock.ACTIVE);
    } else if (entity.m_58900_().m_60734_() instanceof FastTravelPartBlock) {
      part = entity.m_58900_().m_61143_(FastTravelPartBlock.PART);
      active = entity.m_58900_().m_61143_(FastTravelPartBlock.ACTIVE);
    } else return;
    // Each part is read on first use only, so unused parts are never loaded.
    if (models[part] == null) {
      try {
        models[part] =
            BaseGeoModel.load(
                resources,
                new ResourceLocation(
                    "palforge",
                    "models/block/bedrock/fast_travel_part_" + part + ".geo.json"));
      } catch (IOException | RuntimeException error) {
        LOGGER.error("Could not load Evbeza travel monument GEO part {}", part, error);
        // One bad part disables all parts for this instance, not just the failing one, until the
        // next reset.
        failed = true;
        return;
      }
    }
    VertexConsumer vertices =
        buffers.m_6299_(RenderType.m_110458_(active ? ACTIVE : DORMANT));
    poses.m_85836_();
    // Shifts to the block's horizontal centre before mirroring, so the flip on X happens around
    // the centre rather than the block corner.
    poses.m_85837_(0.5, 0, 0.5);
    poses.m_85841_(-1, 1, 1);
    models[part].render(poses, vertices, light, OverlayTexture.f_118083_);
    poses.m_85849_();
  }

  private static synchronized void registerReload(ResourceManager manager) {
    // Skipping the same manager keeps RELOAD from being added twice, which would double-count
    // every reload.
    if (listenerManager == manager) return;
    listenerManager = manager;
    if (manager instanceof ReloadableResourceManager reloadable)
      reloadable.m_7217_(RELOAD);
  }
}
