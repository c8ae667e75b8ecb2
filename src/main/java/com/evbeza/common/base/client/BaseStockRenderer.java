/*
 * Draws a floating stock panel over a base structure, made of a background chosen by kind, a
 * "stock/capacity" counter built from glyph quads and, for kinds other than farm plots, a resource
 * icon. The panel shows only while the camera is within 12 blocks of the anchor point from
 * BaseStructureGeometry and the player has looked at the structure within the last 12 game ticks.
 * Looks are recorded per block entity in a weak map. All quads are laid out in a 96x28 pixel panel
 * space, scaled by UNIT and turned to face the camera.
 */
package com.evbeza.common.base.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evbeza.common.base.BaseStructureBlockEntity;
import com.evbeza.common.base.BaseStructureGeometry;

import java.util.Locale;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class BaseStockRenderer {
    /**
     * World size of one panel pixel, so the 96-pixel panel is about 1.8 blocks wide.
     */
    private static final float UNIT = 0.018749999F;
    private static final int FULL_BRIGHT = 0x00F000F0;
    // Last game tick at which the player looked at each structure.
    private final WeakHashMap<BaseStructureBlockEntity, Long> seen = new WeakHashMap<>();

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("palforge", "textures/gui/base_stock/" + name + ".png");
    }

    /**
     * Nothing is drawn without a player and level, with a negative stock, with a capacity below 1,
     * or while the f_92062_ option flag is set.
     */
    void render(BaseStructureBlockEntity structure, PoseStack poses, MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || structure.displayedStock() < 0 || structure.displayedCapacity() < 1 || minecraft.f_91066_.f_92062_) {
            return;
        }
        Vec3 panel = BaseStructureGeometry.stockAnchor(
                structure.kind(), structure.facing(), structure.origin());
        if (panel == null) return;
        // 144 is 12 squared, so the panel is skipped when the camera is 12 or more blocks from the
        // anchor point.
        if (minecraft.f_91063_.m_109153_().m_90583_().m_82557_(panel) >= 144.0) return;
        // The panel stays visible for a short while after the player last looked at the structure.
        long gameTime = minecraft.f_91073_.m_46467_();
        // A look counts only if the hit point is within 8 blocks of the eyes (64 is 8 squared) and
        // the block entity hit shares this structure's origin and id, so aiming at any block of
        // the structure refreshes the panel.
        if (minecraft.f_91077_ instanceof BlockHitResult hit
                && hit.m_82450_().m_82557_(minecraft.f_91074_.m_146892_()) <= 64.0
                && minecraft.f_91073_.m_7702_(hit.m_82425_()) instanceof
                    BaseStructureBlockEntity observed
                && observed.origin().equals(structure.origin()) && observed.structureId().equals(structure.structureId())) {
            seen.put(structure, gameTime);
        }
        // A structure that was never seen defaults to 100 ticks ago and fails the 12-tick window.
        if (gameTime - seen.getOrDefault(structure, gameTime - 100L) > 12L) return;
        boolean farmPlot = structure.kind().startsWith("farm_plot_");
        String resource = structure.displayedResource();
        String panelTexture = farmPlot ? "farm_stock_panel" :
                "logging_site".equals(structure.kind()) ? "logging_stock_panel" : "quarry_stock_panel";
        poses.m_85836_();
        // The pose is relative to the block entity's position, so the block position is subtracted
        // from the panel point.
        poses.m_85837_(panel.f_82479_ - structure.m_58899_().m_123341_(), panel.f_82480_ - structure.m_58899_().m_123342_(),
                panel.f_82481_ - structure.m_58899_().m_123343_());
        // Turning to the camera orientation and then 180 degrees about Y makes the panel face the
        // viewer.
        poses.m_252781_(minecraft.m_91290_().m_253208_());
        poses.m_252781_(Axis.f_252436_.m_252977_(180.0f));
        quad(poses.m_85850_(), buffers.m_6299_(RenderType.m_110473_(texture(panelTexture))),
                0, 0, 96, 28, 0.0f, 0, 0, 96, 28, 96, 28);

        // Values up to 9999 give exactly 9 characters, for example 37 and 200 give "  37/ 200",
        // and the loop reads only the first 9.
        String value = String.format(Locale.ROOT, "%4d/%4d",
                structure.displayedStock(), structure.displayedCapacity());
        VertexConsumer digits = buffers.m_6299_(RenderType.m_110473_(texture("quarry_stock_glyph")));
        for (int index = 0; index < 9; index++) {
            char character = value.charAt(index);
            // Spaces use glyph 10, the slash uses 11 and digits use their own value.
            int glyph = character == ' ' ? 10 : character == '/' ? 11 : character - '0';
            // The 1152x252 glyph atlas is 12 panel-sized columns of 96 by 9 rows of 28, one row
            // per character position. For example, '3' at index 2 samples u 324 and v 63. The z of
            // 0.001 lifts digits above the background, and the icon's 0.002 lifts it higher.
            quad(poses.m_85850_(), digits, 20 + index * 8, 7, 8, 14, 0.001f,
                    glyph * 96 + 20 + index * 8, index * 28 + 7, 8, 14, 1152, 252);
        }
        if (!farmPlot) {
            ResourceLocation icon = switch (resource) {
                case "minecraft:diamond" -> new ResourceLocation("minecraft", "textures/item/diamond.png");
                case "minecraft:emerald" -> new ResourceLocation("minecraft", "textures/item/emerald.png");
                case "minecraft:redstone" -> new ResourceLocation("minecraft", "textures/item/redstone.png");
                case "minecraft:lapis_lazuli" -> new ResourceLocation("minecraft", "textures/item/lapis_lazuli.png");
                // Every other resource maps through wood to a per-wood icon texture, with stone as
                // the fallback.
                default -> texture("quarry_stock_icon_" + wood(resource));
            };
            quad(poses.m_85850_(), buffers.m_6299_(RenderType.m_110473_(icon)),
                    3, 6, 16, 16, 0.002f, 0, 0, 16, 16, 16, 16);
        }
        poses.m_85849_();
    }

    /**
     * "minecraft:oak_log" gives "oak" and "minecraft:crimson_stem" gives "crimson", while any
     * other item, including ones outside the minecraft namespace, gives "stone".
     */
    private static String wood(String item) {
        String path = item.startsWith("minecraft:") ? item.substring(10) : "";
        if (path.endsWith("_log")) return path.substring(0, path.length() - 4);
        if (path.endsWith("_stem")) return path.substring(0, path.length() - 5);
        return "stone";
    }

    /**
     * Panel pixels have a top-left origin. Subtracting 48 centres x, and (14 - py - h) flips y
     * about the panel's middle, so the 96x28 background spans -48..48 by -14..14 units. Texture
     * coordinates are divided by the atlas size, and the bottom vertices take v1 because y grows
     * upward.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, float px, float py, float w, float h,
                             float z, int u, int v, int uw, int vh, float atlasWidth, float atlasHeight) {
        float left = (px - 48.0f) * UNIT;
        float top = (14.0f - py - h) * UNIT;
        float u0 = u / atlasWidth;
        float u1 = (u + uw) / atlasWidth;
        float v0 = v / atlasHeight;
        float v1 = (v + vh) / atlasHeight;
        vertex(pose, buffer, left, top, z, u0, v1); vertex(pose, buffer, left + w * UNIT, top, z, u1, v1);
        vertex(pose, buffer, left + w * UNIT, top + h * UNIT, z, u1, v0); vertex(pose, buffer, left, top + h * UNIT, z, u0, v0);
    }

    /**
     * Each vertex is opaque white with the full-bright light value and a fixed +Z normal
     * transformed by the pose's normal matrix.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z, float u, float v) {
        buffer.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
    }
}
