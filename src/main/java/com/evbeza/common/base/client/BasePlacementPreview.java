/*
 * Draws a tinted see-through ghost of the structure that the held BasePlacementItem would build,
 * anchored one block above the block the player aims at, after first drawing the fast-travel
 * preview. A three-state check (CHECKING, READY, BLOCKED) tests the structure's parts against the
 * world a batch at a time. Progress carries across frames in static fields, and the check restarts
 * whenever the kind, facing or anchor changes. Once a result is settled it is re-run every 5 game
 * ticks. The tint shows the current state, and the cached GEO models and farm renderer are emptied
 * whenever the resource manager instance changes or a reload bumps the generation counter.
 */
package com.evbeza.common.base.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evbeza.common.base.BasePlacementItem;
import com.evbeza.common.base.BaseStructureGeometry;
import com.evbeza.common.base.PalFarmCrop;
import com.evbeza.common.base.PalFarmPlacementRules;
import com.evbeza.common.content.client.FastTravelPlacementPreview;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BasePlacementPreview {
    /**
     * CHECKING means parts are still being tested, READY means every part fitted, and BLOCKED
     * means the part at index checked failed.
     */
    private enum State { CHECKING, READY, BLOCKED }

    private static final Logger LOGGER = LoggerFactory.getLogger(BasePlacementPreview.class);
    /**
     * Caps the number of fits calls per game tick, so a 100-part structure takes four ticks (32,
     * 32, 32, 4) to reach READY.
     */
    private static final int CELLS_PER_TICK = 32;
    /**
     * Keyed by the resolved structure kind, so each ghost model is loaded once until the next
     * cache reset.
     */
    private static final Map<String, BaseGeoModel> MODELS = new HashMap<>();
    private static final PalFarmRenderer FARMS = new PalFarmRenderer();
    private static ResourceManager manager;
    private static ResourceManager listenerManager;
    /**
     * Bumped by RELOAD on every resource reload and compared with loadedGeneration to detect that
     * cached models are stale.
     */
    private static volatile long generation;
    /**
     * Starts at -1 so it can never equal generation, which starts at 0 and only grows, before the
     * first cache reset.
     */
    private static long loadedGeneration = -1L;
    private static final ResourceManagerReloadListener RELOAD = ignored -> generation++;
    /**
     * kind, facing and target identify the placement being validated, and the empty strings and
     * null set by clear() force a restart on the next valid aim.
     */
    private static String kind = "";
    private static String facing = "";
    private static BlockPos target;
    /**
     * Index of the next part to test in the list from BaseStructureGeometry.parts, kept between
     * frames so a long list is spread over several ticks.
     */
    private static int checked;
    /**
     * Game time of the last check batch, and Long.MIN_VALUE never matches a real tick, so a fresh
     * placement is checked in its first frame.
     */
    private static long checkedTick = Long.MIN_VALUE;
    private static State state = State.CHECKING;

    private BasePlacementPreview() {}

    public static void render(PoseStack poses, MultiBufferSource buffers, Vec3 camera, float partialTick) {
        FastTravelPlacementPreview.render(poses, buffers, camera, partialTick);
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no level or player, or with a held item that is not a BasePlacementItem, tracking
        // is reset and nothing is drawn.
        if (level == null || minecraft.f_91074_ == null || minecraft.f_91074_.m_5833_()
                || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof BasePlacementItem item)) {
            clear();
            return;
        }
        // The pick reaches 8 blocks, and a miss or a hit block that fails either state check also
        // clears tracking.
        HitResult result = minecraft.f_91074_.m_19907_(8.0, partialTick, false);
        if (!(result instanceof BlockHitResult hit)
                || level.m_8055_(hit.m_82425_()).m_60795_()
                || !level.m_6425_(hit.m_82425_()).m_76178_()) {
            clear();
            return;
        }
        BlockPos aimed = hit.m_82425_().m_7494_();
        String placementFacing = BasePlacementItem.facing(
                minecraft.f_91074_.m_21205_(),
                minecraft.f_91074_.m_6350_().m_122433_());
        String modelKind = item.kind();
        // A farm blueprint swaps the item kind for the crop's structure kind and always uses
        // north, so the item's own facing is ignored for farms.
        PalFarmCrop blueprint = PalFarmCrop.blueprint(modelKind);
        if (blueprint != null) {
            modelKind = blueprint.structureKind();
            placementFacing = "north";
        }
        // An empty part list means the geometry knows no such kind and facing, so there is nothing
        // to validate or draw.
        List<BaseStructureGeometry.Part> parts = BaseStructureGeometry.parts(modelKind, placementFacing);
        if (parts.isEmpty()) {
            clear();
            return;
        }
        // Any change of kind, facing or anchor discards earlier progress and restarts validation
        // from part 0.
        if (!modelKind.equals(kind) || !placementFacing.equals(facing) || !aimed.equals(target)) {
            kind = modelKind;
            facing = placementFacing;
            target = aimed.m_7949_();
            checked = 0;
            state = State.CHECKING;
            checkedTick = Long.MIN_VALUE;
        }
        // A settled READY or BLOCKED result is re-validated 5 game ticks after its last batch, so
        // blocks or entities that have since moved change the tint.
        if (state != State.CHECKING && level.m_46467_() - checkedTick >= 5L) {
            checked = 0;
            state = State.CHECKING;
        }
        // At most one batch runs per game tick, however many frames fall inside it, because
        // checkedTick is set before the loop; for example, 40 parts are 32 in tick t and 8 in tick
        // t+1.
        if (checkedTick != level.m_46467_() && state == State.CHECKING) {
            checkedTick = level.m_46467_();
            for (int added = 0; added < CELLS_PER_TICK && checked < parts.size(); added++) {
                // Validation stops at the first part that fails, leaving checked pointing at it
                // until the 5-tick recheck.
                if (!fits(level, target, parts.get(checked))) {
                    state = State.BLOCKED;
                    break;
                }
                checked++;
            }
            if (checked >= parts.size() && state == State.CHECKING) {
                state = State.READY;
            }
        }
        ResourceManager resources = minecraft.m_91098_();
        // Registering before the comparison means a reload of this manager from now on bumps
        // generation and empties the caches on a later frame.
        registerReload(resources);
        if (resources != manager || loadedGeneration != generation) {
            MODELS.clear();
            FARMS.clear();
            manager = resources;
            loadedGeneration = generation;
        }
        // BLOCKED tints red (255, 65, 65), CHECKING blue (140, 195, 255) and READY green (70, 245,
        // 205); all are drawn with alpha 115.
        int red = state == State.BLOCKED ? 255 : state == State.CHECKING ? 140 : 70;
        int green = state == State.BLOCKED ? 65 : state == State.CHECKING ? 195 : 245;
        int blue = state == State.BLOCKED ? 65 : state == State.CHECKING ? 255 : 205;
        if (blueprint != null) {
            poses.m_85836_();
            try {
                // Positions are relative to the camera, and farm previews get no half-block shift
                // because PalFarmRenderer lays out from the block corner.
                poses.m_85837_(target.m_123341_() - camera.f_82479_, target.m_123342_() - camera.f_82480_,
                        target.m_123343_() - camera.f_82481_);
                FARMS.renderPreview(resources, poses, buffers, 15728880, red, green, blue, 115);
            } finally {
                poses.m_85849_();
            }
            return;
        }
        // A failed load is logged and skips this frame without caching anything, so the load is
        // attempted again on every later frame.
        BaseGeoModel model = MODELS.get(modelKind);
        if (model == null) {
            try {
                model = BaseGeoModel.load(resources,
                        new ResourceLocation("palforge", "models/block/bedrock/" + modelKind + ".geo.json"));
                MODELS.put(modelKind, model);
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Could not load construction ghost for {}", modelKind, exception);
                return;
            }
        }
        ResourceLocation texture = new ResourceLocation("palforge", "textures/block/base/" + modelKind + ".png");
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(texture));
        poses.m_85836_();
        // Offsetting by 0.5 centres the model on the block before the facing yaw (east -90, south
        // 180, west 90, anything else 0) and the X mirror, matching BaseStructureRenderer.
        poses.m_85837_(target.m_123341_() - camera.f_82479_ + 0.5, target.m_123342_() - camera.f_82480_,
                target.m_123343_() - camera.f_82481_ + 0.5);
        float yaw = switch (facing) { case "east" -> -90.0f; case "south" -> 180.0f; case "west" -> 90.0f; default -> 0.0f; };
        poses.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poses.m_85841_(-1.0f, 1.0f, 1.0f);
        model.render(poses, vertices, 15728880,
                OverlayTexture.f_118083_, red, green, blue, 115);
        poses.m_85849_();
    }

    /**
     * A part fits only if its cell is in a loaded chunk, and for farm plots its state and
     * PalFarmPlacementRules.supports must also pass. The state and fluid checks must pass with no
     * block entity there. A part whose collision shape is empty then fits at once. Otherwise a
     * ground-level part (offset y 0) needs the block below to pass m_280296_, and no entity
     * matching Entity::m_6084_ may overlap the collision bounds moved to the cell.
     */
    private static boolean fits(ClientLevel level, BlockPos anchor, BaseStructureGeometry.Part part) {
        BlockPos block = anchor.m_121955_(part.offset());
        if (!level.m_46805_(block)) return false;
        BlockState state = level.m_8055_(block);
        if (kind.startsWith("farm_plot_")
                && (!state.m_60795_()
                || !PalFarmPlacementRules.supports(level, block))) {
            return false;
        }
        if (!state.m_247087_() || !state.m_60819_().m_76178_()
                || level.m_7702_(block) != null) {
            return false;
        }
        if (part.collision().m_83281_()) return true;
        if (part.offset().m_123342_() == 0 && !level.m_8055_(block.m_7495_()).m_280296_()) {
            return false;
        }
        AABB box = part.collision().m_83215_().m_82338_(block);
        return level.m_6249_((Entity) null, box, Entity::m_6084_).isEmpty();
    }

    /**
     * Adds RELOAD once for each distinct manager instance, and only managers that are reloadable
     * accept it; listenerManager is kept apart from manager so registering never affects the cache
     * reset.
     */
    private static synchronized void registerReload(ResourceManager resources) {
        if (resources != listenerManager) {
            listenerManager = resources;
            if (resources instanceof ReloadableResourceManager reloadable) reloadable.m_7217_(RELOAD);
        }
    }

    /**
     * checkedTick is left as it is, because any later aim differs from the emptied kind and so
     * goes through the change branch, which resets checkedTick.
     */
    private static void clear() {
        facing = "";
        kind = "";
        target = null;
        checked = 0;
        state = State.CHECKING;
    }
}
