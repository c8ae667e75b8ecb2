/*
 * Draws a square minimap in the top-right of the HUD, centred on the player's interpolated
 * position. render layers its output in a fixed order: the frame, a fog backdrop clipped to the
 * square, native map pages, the raster, the view cone, entities, markers and the player arrow, and
 * then, after the clip is released, the cardinal letters. Entities come from a cached sample that
 * is refreshed after ten player ticks and filtered to the active map layer. Markers that fall
 * outside the square but lie within range become edge pointers. Static fields carry state between
 * frames: the sample, the eased zoom with its timestamp, and the counters that diagnostics
 * reports.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.content.mapraster.PalMapRaster;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.hud.client.PalHudSprites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * In-world minimap HUD: native map pages or the raster around the player, nearby
 * entities, markers, and edge pointers for markers outside the square.
 */
public final class PalMapMinimap {
    /**
     * Gap in GUI pixels between the square and both the top and the right screen edge.
     */
    private static final int HUD_MARGIN = 8;
    /**
     * Width of the rim drawn outside the map area; it also counts toward the shift applied to
     * effect icons.
     */
    private static final int FRAME_BORDER = 3;
    /** Gap between the minimap frame and native effect icons. */
    private static final int EFFECT_GUTTER = 4;
    /**
     * Factor applied to the base pixels-per-block while sneaking; the crouch value is always at
     * least one whole step above the base.
     */
    private static final float CROUCH_ZOOM = 1.5F;
    /**
     * Blocks below the captured surface height that an entity may sit and still count as being on
     * the surface layer.
     */
    private static final int SURFACE_DEPTH_MARGIN = 3;
    /**
     * Vertical distance from the player used on the surface layer when no captured height is known
     * for the entity's column.
     */
    private static final int SURFACE_FALLBACK_RANGE = 16;
    /**
     * Vertical distance from the player used on every non-surface layer.
     */
    private static final int CAVE_RANGE = 12;
    /**
     * Only this many of the nearest pals get portraits; any farther pals are drawn as dots.
     */
    private static final int PORTRAIT_CAP = 16;
    /**
     * Markers outside the square get an edge pointer only within this many blocks of the centre.
     */
    private static final int EDGE_MARKER_RANGE = 384;
    /**
     * Edge pointers are capped at this many, keeping the nearest markers.
     */
    private static final int EDGE_MARKER_CAP = 12;

    /**
     * Category chosen during sampling that selects the draw style; OWN_PAL and WILD_PAL differ
     * only in ring colour.
     */
    private enum Kind {OWN_PAL, WILD_PAL, HOSTILE, PASSIVE, PLAYER}

    /**
     * species holds a pal's species id and is empty for every other kind.
     */
    private record Sample(Entity entity, Kind kind, String species) {}

    /** Cached sample of nearby living entities, refreshed every 10 ticks. */
    private static List<Sample> samples = List.of();
    /**
     * MIN_VALUE marks that no sample has been taken since the last world change.
     */
    private static int sampledTick = Integer.MIN_VALUE;
    /**
     * World the samples were taken from, compared by identity so that a world change drops stale
     * entities.
     */
    private static Object sampledWorld;
    /**
     * This counter and the next three record the last drawn frame and are only read by
     * diagnostics.
     */
    private static int renderedSize;
    private static int renderedMarkers;
    private static int renderedLayer;
    private static int renderedPortraits;
    /**
     * Current zoom multiplier, eased each frame toward 1 or the crouch ratio.
     */
    private static float zoom = 1F;
    /**
     * System.nanoTime of the previous zoom update; 0 means there has been no update yet.
     */
    private static long zoomNanos;
    private static final ResourceLocation BASE = palforge("textures/gui/map/marker_base.png");
    private static final ResourceLocation DEATH = palforge("textures/gui/map/marker_death.png");
    private static final ResourceLocation HOME = palforge("textures/gui/map/marker_home.png");
    private static final ResourceLocation CHEST = palforge("textures/gui/map/marker_chest.png");
    private static final ResourceLocation STAR = palforge("textures/gui/map/marker_star.png");
    private static final ResourceLocation DIAMOND = palforge("textures/gui/map/marker_diamond.png");
    private static final ResourceLocation HEART = palforge("textures/gui/map/marker_heart.png");
    private static final ResourceLocation MARK = palforge("textures/gui/map/marker_mark.png");
    private static final ResourceLocation PLAYER = palforge("textures/gui/map/marker_player.png");
    private static final ResourceLocation STATUE = palforge("textures/gui/map/marker_statue.png");
    /**
     * The nest badge reuses a 32-pixel item texture, which is why drawBadge reads a 32-pixel
     * source for "nest".
     */
    private static final ResourceLocation NEST =
            new ResourceLocation("palforge", "textures/item/common_egg.png");

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private PalMapMinimap() {
    }

    /** Responsive square size derived from the GUI-scaled window size. */
    private static int hudSize(Minecraft client) {
        int screenWidth = client.m_91268_().m_85445_();
        int screenHeight = client.m_91268_().m_85446_();
        // Clamps the result to 40..56. For example, a 480x270 scaled window gives min(80, 67) - 6
        // = 61, capped to 56; a 240x135 window gives 33 - 6 = 27, raised to 40.
        return Math.max(40, Math.min(56, Math.min(screenWidth / 6, screenHeight / 4) - 6));
    }

    private static boolean canRender(Minecraft client, PalMapClientState.State state, int size) {
        // Needs the first options flag to be false, the minimap setting on, a state, a player and
        // a level; the size check only fails when a caller passes an explicit size below 40.
        return !client.f_91066_.f_92062_ && PalMapClientState.minimapEnabled() && state != null && client.f_91074_ != null && client.f_91073_ != null && size >= 40;
    }

    /** Pixels native effect icons must shift left to avoid this square. */
    public static int nativeEffectsLeftShift() {
        Minecraft client = Minecraft.m_91087_();
        int size = hudSize(client);
        // With size 56 the shift is 56 + 8 + 3 + 4 = 71; it is 0 whenever the square would not be
        // drawn.
        return canRender(client, PalMapClientState.current(), size) ? size + HUD_MARGIN + FRAME_BORDER + EFFECT_GUTTER : 0;
    }

    /** Draws the square in the top-right corner unless the map screen is open. */
    public static void render(GuiGraphics graphics) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91080_ instanceof PalMapScreen) {
            return;
        }
        int screenWidth = client.m_91268_().m_85445_();
        int size = hudSize(client);
        // Places the square so its right edge sits HUD_MARGIN from the screen edge.
        render(graphics, screenWidth - size - HUD_MARGIN, HUD_MARGIN, size);
    }

    /**
     * Returns GUI pixels per block. fit is whole physical pixels per block, chosen so the square
     * spans about 96 physical-pixel blocks. With size 56 and GUI scale 2, fit = round(112/96) = 1
     * and crouching = max(2, round(1.5)) = 2. The square therefore shows 112 blocks normally and
     * 56 while sneaking. The method must run once per frame, because each call consumes the
     * elapsed time.
     */
    private static float pixelsPerBlock(Minecraft client, int size, boolean sneaking) {
        float guiScale = PalMapDraw.guiScale();
        int fit = Math.max(1, Math.round(size * guiScale / 96.0F));
        int crouching = Math.max(fit + 1, Math.round(fit * CROUCH_ZOOM));
        long now = System.nanoTime();
        // The first call uses dt 1, so zoom effectively jumps to its target. Capping dt at 0.25 s
        // limits a single step to about 95% of the gap after a stall.
        float dt = zoomNanos == 0L ? 1F : Math.min(0.25F, (now - zoomNanos) / 1e9F);
        zoomNanos = now;
        float desired = sneaking ? (float) crouching / fit : 1F;
        // Exponential easing: each frame covers the fraction 1 - exp(-12 dt) of the remaining
        // distance, independent of frame rate.
        zoom += (desired - zoom) * (1F - (float) Math.exp(-dt * 12F));
        // Snaps the last tiny remainder so zoom settles exactly on 1 or the crouch ratio.
        if (Math.abs(desired - zoom) < 0.002F) {
            zoom = desired;
        }
        // Dividing by the GUI scale keeps one block a whole number of physical pixels at zoom 1.
        return fit * zoom / guiScale;
    }

    /** Main HUD composite centred on the player. */
    public static void render(GuiGraphics graphics, int left, int top, int size) {
        Minecraft client = Minecraft.m_91087_();
        // An explicit size can shrink the square but never grow it past the responsive size.
        size = Math.min(size, hudSize(client));
        PalMapClientState.State state = PalMapClientState.current();
        if (!canRender(client, state, size)) {
            return;
        }
        // Counters are reset before any drawing so diagnostics reflect only this frame.
        renderedSize = size;
        renderedMarkers = 0;
        renderedPortraits = 0;
        renderedLayer = PalMapClientState.activeLayerY();
        boolean rasterMap = PalMapClientState.hasRaster();
        float partial = client.m_91296_();
        // Interpolates between the previous and current position with the partial tick so the map
        // moves smoothly between ticks.
        double centreX = Mth.m_14139_(partial, client.f_91074_.f_19854_, client.f_91074_.m_20185_());
        double centreZ = Mth.m_14139_(partial, client.f_91074_.f_19856_, client.f_91074_.m_20189_());
        float pixelsPerBlock = pixelsPerBlock(client, size, client.f_91074_.m_6047_());
        // World blocks from the centre to each edge of the square.
        double halfBlocks = size / (2D * pixelsPerBlock);
        // Page indices assume 512-block pages whose boundaries fall at -64 + 512k. For example,
        // centreX 500 with halfBlocks 56 gives floorDiv(508, 512) = 0 and floorDiv(620, 512) = 1,
        // so pages 0 and 1 are visited.
        int minX = Math.floorDiv((int) Math.floor(centreX - halfBlocks) + 64, 512);
        int maxX = Math.floorDiv((int) Math.floor(centreX + halfBlocks) + 64, 512);
        int minZ = Math.floorDiv((int) Math.floor(centreZ - halfBlocks) + 64, 512);
        int maxZ = Math.floorDiv((int) Math.floor(centreZ + halfBlocks) + 64, 512);
        drawFrame(graphics, left, top, size);
        // Clips all following drawing to the square until the clip is released near the end of
        // render.
        graphics.m_280588_(left, top, left + size, top + size);
        // Fills the square with the dimension's fog colour so any area without page or raster data
        // shows as fog.
        graphics.m_280509_(left, top, left + size, top + size, PalMapFog.argb(PalMapFog.base(state.dimension())));
        // Native map pages are drawn when there is no raster or the surface layer is active.
        if (!rasterMap || renderedLayer == PalMapRaster.SURFACE) {
        for (int pageX = minX; pageX <= maxX; pageX++) {
            for (int pageZ = minZ; pageZ <= maxZ; pageZ++) {
                PalMapClientState.Page page = PalMapClientState.page(pageX, pageZ);
                if (page == null || page.map() == null) {
                    continue;
                }
                // The map's scale field gives 2^scale blocks per map pixel.
                int blocksPerPixel = 1 << page.map().f_77890_;
                double pageOriginX = PalMapClientState.pageOrigin(pageX, page.scale());
                double pageOriginZ = PalMapClientState.pageOrigin(pageZ, page.scale());
                // Each page is positioned by its origin's offset from the player, converted to
                // pixels and measured from the square's centre.
                float textureLeft = (float) (left + size / 2D + (pageOriginX - centreX) * pixelsPerBlock);
                float textureTop = (float) (top + size / 2D + (pageOriginZ - centreZ) * pixelsPerBlock);
                // The final flag is true once a map pixel covers at least 4 GUI pixels.
                PalMapNativeRenderer.render(graphics, page.mapId(), page.map(), textureLeft, textureTop,
                        blocksPerPixel * pixelsPerBlock, pixelsPerBlock * blocksPerPixel >= 4F);
            }
        }
        }
        if (rasterMap) {
            // Drawn after the pages, so the raster covers them wherever it has data.
            PalMapRasterRenderer.renderArea(graphics, centreX, centreZ, left, top, size, size, pixelsPerBlock, true);
        }
        float centreLeft = left + size / 2F;
        float centreTop = top + size / 2F;
        // The view cone reaches 40% of the square's width.
        float radius = size * 0.40F;
        float playerYaw = client.f_91074_.m_5675_(partial);
        float cone = 36F;
        // The wedge points along yaw plus π in radians and spans 36 degrees, fading from 0x80
        // alpha at the centre to 0x08.
        PalMapDraw.wedge(graphics, centreLeft, centreTop, radius, Math.toRadians(playerYaw) + Math.PI, Math.toRadians(cone), 0x80FFFFFF, 0x08FFFFFF);
        drawEntities(graphics, client, left, top, size, centreX, centreZ, pixelsPerBlock, partial);
        drawMarkers(graphics, left, top, size, centreX, centreZ, pixelsPerBlock);
        // The arrow scales with the square but never drops below 3.2; a size of 56 gives 4.
        PalMapDraw.playerArrow(graphics, centreLeft, centreTop, Math.max(3.2F, size / 14F), playerYaw, 0xFFFFFFFF, 0xFFC9DDE2);
        // The clip is released before the cardinals so they draw on top of everything else.
        graphics.m_280618_();
        drawCardinals(graphics, client, left, top, size);
    }

    /** Outer shadow, rim, inset keyline, dark backing and corner ticks. */
    private static void drawFrame(GuiGraphics graphics, int left, int top, int size) {
        float outerLeft = left - FRAME_BORDER, outerTop = top - FRAME_BORDER;
        float outerRight = left + size + FRAME_BORDER, outerBottom = top + size + FRAME_BORDER, radius = 4F;
        // Offset soft shadow.
        PalMapDraw.roundedRect(graphics, outerLeft - 0.5F, outerTop + 0.5F, outerRight + 0.5F, outerBottom + 1.5F, radius + 0.5F, 0x44000000);
        PalMapDraw.roundedRect(graphics, outerLeft, outerTop, outerRight, outerBottom, radius, 0xE6101C26);
        // Sharper inner keyline around the map area.
        PalMapDraw.roundedRect(graphics, left - 1, top - 1, left + size + 1, top + size + 1, 1.5F, 0xFF5E7C8A);
        graphics.m_280509_(left, top, left + size, top + size, 0xFF0A141B);
        // Corner ticks.
        int arm = Math.max(5, size / 6);
        // Even c values take the left side and odd the right; c below 2 takes the top. Signs point
        // each tick inward, so c = 3 is bottom-right with arms running left and up.
        for (int c = 0; c < 4; c++) {
            float cx = c % 2 == 0 ? outerLeft + 1F : outerRight - 1F;
            float cy = c < 2 ? outerTop + 1F : outerBottom - 1F;
            float sx = c % 2 == 0 ? 1F : -1F;
            float sy = c < 2 ? 1F : -1F;
            PalMapDraw.line(graphics, cx, cy + sy * 0.5F, cx + sx * arm, cy + sy * 0.5F, 1F, 0xFF70D6DC);
            PalMapDraw.line(graphics, cx + sx * 0.5F, cy, cx + sx * 0.5F, cy + sy * arm, 1F, 0xFF70D6DC);
        }
    }

    /** Fixed N/E/S/W labels drawn over the map after the scissor is released. */
    private static void drawCardinals(GuiGraphics graphics, Minecraft client, int left, int top, int size) {
        float scale = PalMapDraw.textScale(0.62F);
        // Half the scaled height of the label backing, used to centre E and W vertically and to
        // offset S and E from the edges.
        float half = 4.5F * scale;
        String[] letters = {"N", "E", "S", "W"};
        // Anchor per letter: N and S are centred horizontally, E is measured from the right edge
        // and W from the left.
        float[][] at = {
                {left + size / 2F, top + 1.5F},
                {left + size - 2.5F - half * 2F, top + size / 2F - half},
                {left + size / 2F, top + size - 1.5F - half * 2F},
                {left + 2.5F, top + size / 2F - half}
        };
        for (int i = 0; i < 4; i++) {
            String letter = letters[i];
            float width = client.f_91062_.m_92895_(letter) * scale;
            // N and S centre on their anchor, E is right-aligned within its slot, and W starts at
            // its anchor.
            float textLeft = i == 0 || i == 2 ? at[i][0] - width / 2F
                    : i == 1 ? at[i][0] + half * 2F - width : at[i][0];
            PalMapDraw.roundedRect(graphics, textLeft - 1.5F, at[i][1] - 0.5F, textLeft + width + 1F,
                    at[i][1] + half * 2F - 0.5F, 1.5F, i == 0 ? 0xCC101C26 : 0x99101C26);
            PalMapDraw.text(graphics, client.f_91062_, letter, textLeft, at[i][1], scale,
                    i == 0 ? 0xFFF2C25A : 0xFFD5E2E5, false);
        }
    }

    private static void drawEntities(GuiGraphics graphics, Minecraft client, int left, int top, int size,
                                     double centreX, double centreZ, float pixelsPerBlock,
                                     float partial) {
        // May re-sample entities; otherwise the cached sample from an earlier tick is reused.
        refreshEntities(client);
        float centreLeft = left + size / 2F;
        float centreTop = top + size / 2F;
        // Pals are drawn farthest first; only the nearest PORTRAIT_CAP get portraits.
        List<Sample> pals = new ArrayList<>();
        for (Sample sample : samples) {
            Entity entity = sample.entity();
            // The sample can be up to ten ticks old, so entities that have died or been removed
            // since then are skipped here.
            if (!entity.m_6084_() || entity.m_213877_()) {
                continue;
            }
            Vec3 position = entity.m_20318_(partial);
            float tileLeft = centreLeft + (float) ((position.f_82479_ - centreX) * pixelsPerBlock);
            float tileTop = centreTop + (float) ((position.f_82481_ - centreZ) * pixelsPerBlock);
            // A 4-pixel slack keeps entities whose icon only partly overlaps the square; the clip
            // trims the overhang.
            if (tileLeft < left - 4 || tileLeft > left + size + 4 || tileTop < top - 4
                    || tileTop > top + size + 4) {
                continue;
            }
            switch (sample.kind()) {
                // Pals are only collected here and drawn after sorting; every other kind is drawn
                // at once.
                case OWN_PAL, WILD_PAL -> pals.add(sample);
                case PLAYER -> PalMapDraw.playerArrow(graphics, tileLeft, tileTop, 2.4F, entity.m_5675_(partial),
                        0xFF9FE7FF, 0xFF6CBFD8);
                case HOSTILE -> dot(graphics, tileLeft, tileTop, 1.6F, 0xFFE5534B);
                default -> dot(graphics, tileLeft, tileTop, 1.3F, 0xFFF2DE9C);
            }
        }
        // Sorts by descending distance to the player, so nearer pals are drawn later and sit on
        // top.
        pals.sort((a, b) -> Double.compare(b.entity().m_20280_(client.f_91074_),
                a.entity().m_20280_(client.f_91074_)));
        // dotCount is how many of the farthest pals are drawn as plain dots. Only the last
        // PORTRAIT_CAP, which are the nearest, get portraits. With 20 pals, the first 4 are dots.
        int dotCount = Math.max(0, pals.size() - PORTRAIT_CAP);
        for (int index = 0; index < pals.size(); index++) {
            Sample sample = pals.get(index);
            Vec3 position = sample.entity().m_20318_(partial);
            float tileLeft = centreLeft + (float) ((position.f_82479_ - centreX) * pixelsPerBlock);
            float tileTop = centreTop + (float) ((position.f_82481_ - centreZ) * pixelsPerBlock);
            int ring = sample.kind() == Kind.OWN_PAL ? 0xFF70D6DC : 0xFFF0A548;
            if (index < dotCount) {
                dot(graphics, tileLeft, tileTop, 1.6F, ring);
            } else {
                portrait(graphics, sample.species(), tileLeft, tileTop, 3.4F, ring);
                renderedPortraits++;
            }
        }
    }

    /**
     * Three stacked discs: a shadow nudged down, a dark outline 0.55 wider, then the coloured
     * fill.
     */
    private static void dot(GuiGraphics graphics, float x, float y, float radius, int color) {
        PalMapDraw.disc(graphics, x, y + 0.35F, radius + 0.7F, 0x70000000);
        PalMapDraw.disc(graphics, x, y, radius + 0.55F, 0xF0102028);
        PalMapDraw.disc(graphics, x, y, radius, color);
    }

    /** Species portrait on a ringed disc at the given point. */
    static void portrait(GuiGraphics graphics, String species, float x, float y, float radius,
                                 int ring) {
        // The shadow disc, coloured ring and dark backing are drawn before the sprite, which is
        // 2.1 times the radius and slightly overflows the backing.
        PalMapDraw.disc(graphics, x, y + 0.4F, radius + 1.3F, 0x66000000);
        PalMapDraw.disc(graphics, x, y, radius + 0.9F, ring);
        PalMapDraw.disc(graphics, x, y, radius, 0xFF1A2C36);
        ResourceLocation texture = PalPortraitRenderer.small(PalHudSprites.portraitTexture(species));
        // Textures under a "textures/" path are cropped from a 128-pixel sheet using the crop from
        // PalPortraitRenderer; any other texture is drawn whole as a 64-pixel image.
        if (texture.m_135815_().startsWith("textures/")) {
            PalPortraitRenderer.Crop crop = PalPortraitRenderer.crop(texture);
            PalMapDraw.sprite(graphics, texture, x, y, radius * 2.1F, crop.u(), crop.v(), crop.size(), crop.size(), 128, 128, 1F);
        } else {
            PalMapDraw.sprite(graphics, texture, x, y, radius * 2.1F, 0, 0, 64, 64, 64, 64, 1F);
        }
    }

    private static void drawMarkers(GuiGraphics graphics, int left, int top, int size,
                                    double centreX, double centreZ, float pixelsPerBlock) {
        float centreLeft = left + size / 2F;
        float centreTop = top + size / 2F;
        float inset = 5.5F;
        List<PalMapClientState.Marker> outside = new ArrayList<>();
        for (PalMapClientState.Marker marker : PalMapClientState.cachedMarkers()) {
            // Adding 0.5 places each marker at its block's centre.
            float x = centreLeft + (float) ((marker.x() + 0.5D - centreX) * pixelsPerBlock), y = centreTop + (float) ((marker.z() + 0.5D - centreZ) * pixelsPerBlock);
            // Markers within 2 pixels of the edge also count as outside, so their badges are not
            // half-clipped.
            if (x < left + 2 || x >= left + size - 2 || y < top + 2 || y >= top + size - 2) {
                // The range check uses the marker's block coordinates without the half-block
                // offset.
                if (Math.hypot(marker.x() - centreX, marker.z() - centreZ) <= EDGE_MARKER_RANGE) {
                    outside.add(marker);
                }
                continue;
            }
            drawBadge(graphics, marker.icon(), x, y, 7F, 1F, false);
            renderedMarkers++;
        }
        // Sorting nearest first makes the cap below keep the closest markers.
        outside.sort((a, b) -> Double.compare(Math.hypot(a.x() - centreX, a.z() - centreZ), Math.hypot(b.x() - centreX, b.z() - centreZ)));
        for (int index = 0; index < Math.min(EDGE_MARKER_CAP, outside.size()); index++) {
            PalMapClientState.Marker marker = outside.get(index);
            double dx = marker.x() + 0.5D - centreX, dz = marker.z() + 0.5D - centreZ;
            // Half-extents are reduced by the inset; the returned pair is used as the badge's
            // offset from the centre.
            double[] edge = PalMapView.edgePoint(size / 2D - inset, size / 2D - inset, dx, dz);
            float x = centreLeft + (float) edge[0], y = centreTop + (float) edge[1];
            // Angle measured clockwise from screen-up (north, negative z). A marker due east (dx >
            // 0, dz = 0) gives π/2, which moves the pointer 3.4 pixels right and 0 vertically.
            double toward = Math.atan2(dx, -dz);
            PalMapDraw.pointer(graphics, x + (float) Math.sin(toward) * 3.4F, y - (float) Math.cos(toward) * 3.4F, toward, 1.6F, markerColor(marker.icon()));
            // Edge badges are drawn smaller and at 0.82 alpha than badges inside the square.
            drawBadge(graphics, marker.icon(), x, y, 5F, 0.82F, false);
        }
    }

    static int markerColor(String icon) {
        // Any icon without its own colour, including home and chest, gets the cream default.
        return switch (icon) {
            case "death" -> 0xFFE0584E;
            case "base" -> 0xFF5FD3E0;
            case "nest" -> 0xFFF2A6CF;
            case "statue" -> 0xFFF2C25A;
            default -> 0xFFF3EEDC;
        };
    }

    private static int fade(int color, float alpha) {
        // Scales only the alpha byte and keeps RGB; for example, alpha 0x70 at 0.82 becomes
        // round(91.84) = 92.
        return (Math.round((color >>> 24) * alpha) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Marker badge: the icon texture on a dark disc ringed in the marker colour.
     * Returns the badge radius.
     */
    static float drawBadge(GuiGraphics graphics, String icon, float x, float y, float requested,
                           float alpha, boolean selected) {
        // The radius grows with the snapped size: if crispSize gives 8, the radius is 8 × 0.375 +
        // 1.7 = 4.7.
        float size = PalMapDraw.crispSize(16, requested);
        float radius = size * 0.375F + 1.7F;
        if (selected) {
            PalMapDraw.ring(graphics, x, y, radius + 3.2F, radius + 1.8F, fade(0xFF70D6DC, alpha));
        }
        PalMapDraw.disc(graphics, x + 0.3F, y + 0.8F, radius + 0.8F, fade(0x70000000, alpha));
        PalMapDraw.disc(graphics, x, y, radius, fade(markerColor(icon), alpha));
        PalMapDraw.disc(graphics, x, y, radius - 1.1F, fade(0xF2142632, alpha));
        // The egg texture is 32 pixels and is drawn at 80% size to fit within the ring.
        boolean nestEgg = icon.equals("nest");
        int source = nestEgg ? 32 : 16;
        PalMapDraw.sprite(graphics, markerTexture(icon), x, y, nestEgg ? size * 0.8F : size,
                0, 0, source, source, source, source, alpha);
        return radius;
    }

    private static void refreshEntities(Minecraft client) {
        // A new world instance discards the old sample and forces an immediate refresh.
        if (sampledWorld != client.f_91073_) {
            sampledWorld = client.f_91073_;
            sampledTick = Integer.MIN_VALUE;
            samples = List.of();
        }
        if (client.f_91074_ == null || client.f_91073_ == null) {
            return;
        }
        int tick = client.f_91074_.f_19797_;
        // Skips while fewer than 10 ticks have passed; for example, a sample at tick 100 is reused
        // through tick 109. A tick lower than the sampled one forces a refresh, and the long
        // subtraction cannot overflow.
        if (sampledTick != Integer.MIN_VALUE && tick >= sampledTick && tick - (long) sampledTick < 10L) {
            return;
        }
        sampledTick = client.f_91074_.f_19797_;
        int layer = PalMapClientState.activeLayerY();
        double playerY = client.f_91074_.m_20186_();
        List<Sample> fresh = new ArrayList<>(48);
        // The box is inflated by 73 horizontally and 64 vertically, then the predicate keeps
        // living, alive entities within 72 blocks on each horizontal axis.
        for (Entity entity : client.f_91073_.m_6249_(client.f_91074_,
                client.f_91074_.m_20191_().m_82377_(73D, 64D, 73D),
                candidate -> candidate.m_6084_() && candidate instanceof LivingEntity
                        && Math.abs(candidate.m_20185_() - client.f_91074_.m_20185_()) <= 72D
                        && Math.abs(candidate.m_20189_() - client.f_91074_.m_20189_()) <= 72D)) {
            // The cap counts only accepted entities, so which 48 are kept depends on the order the
            // level returns them.
            if (fresh.size() >= 48) {
                break;
            }
            if (!onLayer(entity, layer, playerY)) {
                continue;
            }
            Kind kind;
            String species = "";
            if (entity instanceof PalEntity pal) {
                // Equality is checked on the player's UUID, so a pal with a null owner counts as
                // wild.
                kind = client.f_91074_.m_20148_().equals(pal.getOwnerUUID()) ? Kind.OWN_PAL : Kind.WILD_PAL;
                species = pal.getSpeciesId().toString();
            } else if (entity instanceof Player) {
                kind = Kind.PLAYER;
            } else if (entity instanceof Enemy) {
                kind = Kind.HOSTILE;
            } else {
                kind = Kind.PASSIVE;
            }
            fresh.add(new Sample(entity, kind, species));
        }
        // Published as an unmodifiable copy so the draw loop never sees a partly built list.
        samples = List.copyOf(fresh);
    }

    /**
     * Whether an entity belongs on the active layer: below the surface layer by height
     * difference, on the surface layer against the captured raster height when known.
     */
    private static boolean onLayer(Entity entity, int layer, double playerY) {
        if (layer != PalMapRaster.SURFACE) {
            // On non-surface layers only vertical distance from the player matters.
            return Math.abs(entity.m_20186_() - playerY) <= CAVE_RANGE;
        }
        // Block coordinates shifted right by 4 give the chunk, and masking with 15 gives the
        // column within it.
        PalMapClientState.RasterChunk chunk = PalMapClientState.raster(entity.m_146903_() >> 4, entity.m_146907_() >> 4);
        int localX = entity.m_146903_() & 15, localZ = entity.m_146907_() & 15;
        // Heights are read as unsigned bytes, and a missing chunk yields 0; 0 is treated as having
        // no capture.
        int captured = chunk == null ? 0 : chunk.heights()[localZ * 16 + localX] & 0xFF;
        if (captured == 0) {
            return Math.abs(entity.m_20186_() - playerY) <= SURFACE_FALLBACK_RANGE;
        }
        // The stored byte is converted as captured × 2 - 64; for example, 50 gives 36, so with the
        // margin the entity needs a Y of at least 33.
        return entity.m_20186_() >= captured * 2 - 64 - SURFACE_DEPTH_MARGIN;
    }

    /** Maps a marker icon name to its texture. */
    static ResourceLocation markerTexture(String icon) {
        // "mark" and "flag" share one texture, and any unknown icon falls back to it as well.
        return switch (icon) {
            case "home" -> HOME;
            case "chest" -> CHEST;
            case "star" -> STAR;
            case "diamond" -> DIAMOND;
            case "heart" -> HEART;
            case "mark", "flag" -> MARK;
            case "player" -> PLAYER;
            case "statue" -> STATUE;
            case "death" -> DEATH;
            case "base" -> BASE;
            case "nest" -> NEST;
            default -> MARK;
        };
    }

    private static ResourceLocation palforge(String path) {
        return new ResourceLocation("palforge", path);
    }

    /** Counters from the most recent minimap frame and entity sample. */
    public record Diagnostics(int size, int entityDots, int entitySampleTick, int markerCount,
                              int layerY, int portraits, float zoom) {}

    /**
     * entityDots reports the cached sample's size, which includes entities that were skipped or
     * fell outside the square in the last frame.
     */
    public static Diagnostics diagnostics() {
        return new Diagnostics(renderedSize, samples.size(), sampledTick,
                renderedMarkers, renderedLayer, renderedPortraits, zoom);
    }
}
