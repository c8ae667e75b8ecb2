/*
 * Draws a translucent preview of all seven statue parts at the block the player aims at while
 * holding the statue item. While the player cannot place, each frame hides the preview and clears
 * its state. Otherwise it runs the local admission check, then spreads the probe list over game
 * ticks, at most 32 per tick. Status moves from CHECKING to READY or INVALID, and probing restarts
 * five ticks after a result. A living entity inside the statue volume also makes the placement
 * invalid. Models use the same reload-generation cache as the block renderer. All state is static,
 * and diagnostics() reports it.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.base.client.BaseGeoModel;
import com.evbeza.common.combat.client.PalFreezeClient;
import com.evbeza.common.content.FastTravelStatueItem;
import com.evbeza.common.content.PalTravelPlacementRules;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shows the final meshes before the statue blocks exist. */
public final class FastTravelPlacementPreview {
  private static final Logger LOGGER = LoggerFactory.getLogger(FastTravelPlacementPreview.class);

  /**
   * Block offsets x, y, z from the anchor, indexed like MODELS and the part file numbers; for
   * example, part 5 sits one block east and three up.
   */
  private static final int[][] PARTS = {
    {0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {1, 2, 0}, {-1, 2, 0}, {1, 3, 0}, {-1, 3, 0}
  };

  private static final BaseGeoModel[] MODELS = new BaseGeoModel[7];

  private static final ResourceLocation VALID =
      new ResourceLocation(
          "palforge", "textures/block/preview/fast_travel_statue.valid.png");
  private static final ResourceLocation INVALID =
      new ResourceLocation(
          "palforge", "textures/block/preview/fast_travel_statue.invalid.png");

  private static ResourceManager manager;
  private static ResourceManager listenerManager;
  private static volatile long generation;
  private static long loadedGeneration = -1L;
  /**
   * Long.MIN_VALUE means no probe batch has run for the current anchor yet.
   */
  private static long checkedTick = Long.MIN_VALUE;
  private static final ResourceManagerReloadListener RELOAD = ignored -> generation++;

  private static BlockPos anchor;
  /**
   * Index of the next probe to test, which is also the count already passed.
   */
  private static int checked;
  /**
   * Holds one of CHECKING, READY or INVALID; the code compares these strings with equals.
   */
  private static String status = "CHECKING";

  public record Diagnostics(String status, BlockPos anchor, int probes, long readyFrames, long invalidFrames) {}

  /**
   * Frame counters grow for as long as the client runs; clear() does not reset them.
   */
  private static long readyFrames;
  private static long invalidFrames;

  private FastTravelPlacementPreview() {}

  public static Diagnostics diagnostics() {
    return new Diagnostics(status, anchor, checked, readyFrames, invalidFrames);
  }

  public static void render(PoseStack poses, MultiBufferSource buffers, Vec3 camera, float partialTick) {
    Minecraft client = Minecraft.m_91087_();
    // Any of these conditions hides the preview and drops progress, so a later valid aim starts
    // probing from scratch.
    if (client.f_91073_ == null
        || client.f_91074_ == null
        || client.f_91074_.m_5833_()
        || !client.f_91074_.m_6084_()
        || client.f_91074_.m_5803_()
        || client.f_91074_.m_20159_()
        || PalFreezeClient.frozen()
        || !(client.f_91074_.m_21205_().m_41720_() instanceof FastTravelStatueItem)) {
      clear();
      return;
    }

    BlockPos target = PalTravelPlacementRules.aimed(client.f_91074_, partialTick);
    if (target == null) {
      clear();
    } else {
      // A new target restarts probing from the first probe.
      if (!target.equals(anchor)) {
        anchor = target.m_7949_();
        checked = 0;
        status = "CHECKING";
        checkedTick = Long.MIN_VALUE;
      }
      // A local refusal marks the placement INVALID without running probes; the retry rule below
      // restarts checking once admission passes again.
      if (!PalTravelPlacementRules.localAdmission(client.f_91073_, client.f_91074_, anchor)) status = "INVALID";
      else {
        // Re-run the probes every few ticks once a result is known
        if (!status.equals("CHECKING")
            && (checkedTick == Long.MIN_VALUE || client.f_91073_.m_46467_() - checkedTick >= 5L)) {
          checked = 0;
          status = "CHECKING";
        }
        // Runs at most one batch per game tick, so several frames in the same tick do not repeat
        // work. With 70 probes: tick t checks 0 to 31, tick t+1 checks 32 to 63, and tick t+2
        // checks 64 to 69 and becomes READY.
        if (status.equals("CHECKING") && checkedTick != client.f_91073_.m_46467_()) {
          checkedTick = client.f_91073_.m_46467_();
          List<PalTravelPlacementRules.Probe> probes = PalTravelPlacementRules.probes();
          int stop = Math.min(probes.size(), checked + 32);
          while (checked < stop) {
            if (!PalTravelPlacementRules.fits(client.f_91073_, anchor, probes.get(checked))) {
              status = "INVALID";
              break;
            }
            checked++;
          }
          // The loop breaks early on a failed probe, so checked reaches the full size only when
          // every probe passed.
          if (checked == probes.size()) status = "READY";
        }
        if (!status.equals("INVALID")) {
          // Box 3 blocks wide and deep, reaching 1.5 either side of the anchor's corner
          // coordinates and 4 blocks up from its base.
          AABB space =
              new AABB(
                  anchor.m_123341_() - 1.5,
                  anchor.m_123342_(),
                  anchor.m_123343_() - 1.5,
                  anchor.m_123341_() + 1.5,
                  anchor.m_123342_() + 4,
                  anchor.m_123343_() + 1.5);
          if (!client.f_91073_.m_6249_((Entity) null, space, Entity::m_6084_)
              .isEmpty()) status = "INVALID";
        }
      }

      ResourceManager resources = client.m_91098_();
      registerReload(resources);
      // A new manager or a newer reload generation clears all cached parts.
      if (resources != manager || loadedGeneration != generation) {
        manager = resources;
        loadedGeneration = generation;
        Arrays.fill(MODELS, null);
      }
      // On failure the frame is skipped; the failed entry stays null, so loading is tried again on
      // the next frame.
      try {
        for (int i = 0; i < MODELS.length; i++) {
          if (MODELS[i] == null) {
            MODELS[i] =
                BaseGeoModel.load(
                    resources,
                    new ResourceLocation(
                        "palforge",
                        "models/block/bedrock/fast_travel_part_" + i + ".geo.json"));
          }
        }
      } catch (IOException | RuntimeException failure) {
        LOGGER.error("Could not load travel preview GEO", failure);
        return;
      }

      VertexConsumer vertices =
          buffers.m_6299_(RenderType.m_110473_(status.equals("INVALID") ? INVALID : VALID));
      for (int i = 0; i < MODELS.length; i++) {
        poses.m_85836_();
        // Subtracting the camera position places the part relative to the camera; the 0.5 centres
        // it on its block in x and z.
        poses.m_85837_(
            anchor.m_123341_() + PARTS[i][0] + 0.5 - camera.f_82479_,
            anchor.m_123342_() + PARTS[i][1] - camera.f_82480_,
            anchor.m_123343_() + PARTS[i][2] + 0.5 - camera.f_82481_);
        poses.m_85841_(-1, 1, 1);
        // Parts are fainter (alpha 85) while checking and stronger (160) once a result is known.
        MODELS[i].render(
            poses,
            vertices,
            15728880,
            OverlayTexture.f_118083_,
            255,
            255,
            255,
            status.equals("CHECKING") ? 85 : 160);
        poses.m_85849_();
      }
      if (status.equals("READY")) readyFrames++;
      if (status.equals("INVALID")) invalidFrames++;
    }
  }

  private static synchronized void registerReload(ResourceManager resources) {
    if (resources == listenerManager) return;
    listenerManager = resources;
    if (resources instanceof ReloadableResourceManager reloadable)
      reloadable.m_7217_(RELOAD);
  }

  /**
   * Leaves the frame counters untouched so diagnostics keep their totals.
   */
  private static void clear() {
    anchor = null;
    checked = 0;
    status = "CHECKING";
    checkedTick = Long.MIN_VALUE;
  }
}
