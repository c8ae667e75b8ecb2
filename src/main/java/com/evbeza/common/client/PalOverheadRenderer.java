/*
 * Draws a camera-facing overhead HUD above a pal from textured quads whose positions, sizes and
 * atlas UVs are read once from a JSON layout into ATLAS when the class initialises. render drops
 * hidden or unsuitable entities, then works out a distance fade, a rounded health fraction and a
 * slowly draining damage trail kept per entity in trails. It then walks the species' plane list
 * and emits only the planes that fit the current state: level digits, health band, food and
 * threat. Surviving planes go through quad and vertex into one buffer whose texture depends on
 * tamed and threat state. Focused tamed pals that are still growing also get a line of text.
 */
package com.evbeza.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evbeza.common.PalSpecies;
import com.evbeza.common.breeding.BreedingRules;
import com.evbeza.common.content.client.PalMenuPreview;
import com.evbeza.common.entity.PalEntity;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

final class PalOverheadRenderer
{
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("palforge", "textures/entity/pal_overhead.png");
    private static final ResourceLocation ALLY =
        new ResourceLocation("palforge", "textures/entity/pal_overhead_ally.png");
    private static final ResourceLocation THREAT =
        new ResourceLocation("palforge", "textures/entity/pal_overhead_threat.png");
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Runs during static initialisation, so a missing or malformed layout stops the class from
     * initialising and render can never run without an atlas.
     */
    private static final Atlas ATLAS = load();

    /**
     * Weak keys let an entry go once the entity itself is no longer referenced, so removed pals
     * need no explicit cleanup.
     */
    private final Map<PalEntity, Trail> trails = new WeakHashMap<>();

    void render(PalEntity pal, PoseStack poseStack, MultiBufferSource buffer,
                Quaternionf cameraOrientation, float partialTick, Component ignoredNickname)
    {
        var minecraft = Minecraft.m_91087_();
        // Every early return happens before the pose push, so the PoseStack is left untouched; the
        // HUD also waits until capture scale is above 0.99, and a non-positive max-health value
        // keeps the later health division from dividing by zero.
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null || PalMenuPreview.rendering()
            || !pal.m_6084_() || pal.m_20145_() || pal.m_213877_()
            || pal.getCaptureScale() <= 0.99F || pal.m_21233_() <= 0.0F) return;

        var level = pal.getPalLevel();
        // Levels outside 1..80 draw nothing; the digit planes below can show at most two digits.
        if (level < 1 || level > 80) return;
        var planes = ATLAS.species.get(pal.getSpeciesId().m_135815_());
        if (planes == null) return;
        var camera = minecraft.f_91063_.m_109153_();
        var distance = camera.m_90583_().m_82554_(pal.m_20182_());
        // Fades over the last two blocks before 24: distance 22 or less gives 1, 23 gives 0.5, and
        // 24 or more gives 0 and returns.
        var scale = Mth.m_14036_((float) ((24.0D - distance) / 2.0D), 0.0F, 1.0F);
        if (scale <= 0.0F) return;
        var ratio = Mth.m_14036_(pal.m_21223_() / pal.m_21233_(), 0.0F, 1.0F);
        // Rounded to thousandths, e.g. 0.12345 becomes 0.123.
        var frameHealth = Math.round(ratio * 1000.0F) / 1000.0F;
        var elapsed = pal.f_19797_ + partialTick;
        // A new entry starts with the trail equal to current health, so a newly seen pal shows no
        // trail.
        var trail = trails.computeIfAbsent(pal, ignored -> new Trail(frameHealth, elapsed));
        // Drains at 0.8 per 20 ticks of elapsed time but never below current health, and jumps up
        // at once when health rises; e.g. trail 1.0 and health 0.5, five ticks later max(0.5, 1.0
        // - 0.2) = 0.8. The inner max stops a clock that moves backwards from raising it.
        trail.value = Math.max(frameHealth, trail.value - Math.max(0.0F, elapsed - trail.tick)
            * 0.8F / 20.0F);
        trail.tick = elapsed;
        var tamed = pal.getOwnerUUID() != null;
        var focused = PalFocusClient.current() == pal;
        var growth = pal.getGrowth();
        var growthScale = BreedingRules.scale(growth);
        var food = pal.getHudFood();
        var threat = pal.getHudThreat();
        // Tamed pals and base workers never show a threat state, whatever getHudThreat returns.
        if (tamed || pal.isBaseWorker()) threat = "none";
        // Unfocused pals are drawn only when they have a threat state; focused ones always are.
        if (!focused && threat.equals("none")) return;

        poseStack.m_85836_();
        // Translation is scaled by growth so the HUD's height follows the model's size.
        var pivotY = ATLAS.pivots.get(pal.getSpeciesId().m_135815_()) - 0.5F;
        poseStack.m_252880_(0.0F, pivotY * growthScale, 0.0F);
        poseStack.m_252781_(cameraOrientation);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // Only places the growth text; orElseThrow fails if a species layout has no pc_hud_name
        // plane.
        var centerY = planes.stream().filter(plane -> plane.name.equals("pc_hud_name"))
            .findFirst().orElseThrow().y - pivotY;
        poseStack.m_85841_(scale, scale, scale);
        // Tamed pals always use the ally sheet; untamed ones use the threat sheet unless threat is
        // none.
        var texture = tamed ? ALLY : threat.equals("none") ? TEXTURE : THREAT;
        // All planes share this one buffer and one atlas size, so every plane's UVs must come from
        // the same sheet layout.
        var consumer = buffer.m_6299_(RenderType.m_110458_(texture));
        for (var plane : planes)
        {
            var name = plane.name;
            // Unfocused pals only ever draw the notice and hostility planes.
            if (!focused && !name.equals("pc_hud_notice") && !name.equals("pc_hud_hostility")) continue;
            var fillScale = 1.0F;
            var xOffset = 0.0F;
            var foodPlane = name.equals("pc_hud_meter_food") || name.equals("pc_hud_fill_food");
            if (foodPlane && (!tamed || food < 0.0F)) continue;
            // Food fills in steps of 1/20: food 37 gives round(7.4) = 7, so 0.35 of the bar width.
            if (name.equals("pc_hud_fill_food")) fillScale = Math.round(food / 5.0F) / 20.0F;
            if (name.equals("pc_hud_trail")) fillScale = trail.value;
            if (name.equals("pc_hud_fill_red"))
            {
                // At or below 0.25 the normal red fill is swapped for the low fill; e.g. 0.2 draws
                // only the low fill, at 20% width.
                if (frameHealth <= 0.25F) continue;
                fillScale = frameHealth;
            }
            if (name.equals("pc_hud_low_red"))
            {
                if (frameHealth > 0.25F) continue;
                fillScale = frameHealth;
            }
            if (name.startsWith("pc_hud_tens_"))
            {
                // For level 47 only pc_hud_tens_4 passes; below 10 no tens plane is drawn.
                if (level < 10 || digit(name) != level / 10) continue;
            }
            if (name.startsWith("pc_hud_ones_"))
            {
                if (digit(name) != level % 10) continue;
                // Single-digit levels shift the ones digit and the closing plane left by 0.0625,
                // one layout pixel after the /16 in load.
                if (level < 10) xOffset = -0.0625F;
            }
            if (name.equals("pc_hud_close") && level < 10) xOffset = -0.0625F;
            // Stage, growth-digit and percent planes are never drawn here; notice needs threat
            // "notice" and hostility needs any threat, with && binding tighter than || so each
            // name pairs with its own threat test.
            if (name.startsWith("pc_hud_stage_") || name.startsWith("pc_hud_gtens_")
                || name.startsWith("pc_hud_gones_") || name.equals("pc_hud_percent")
                || name.equals("pc_hud_notice") && !threat.equals("notice")
                || name.equals("pc_hud_hostility") && threat.equals("none")) continue;
            // Untamed pals drop their non-food planes by 0.09375, 1.5 layout pixels.
            var yOffset = tamed || foodPlane ? 0.0F : -0.09375F;
            // Width shrinks by the fill fraction from a fixed left edge x while the UV span stays
            // full, so the texture is squeezed rather than cropped.
            quad(poseStack.m_85850_(), consumer, plane.x + xOffset, plane.y - pivotY + yOffset,
                plane.z, plane.width * fillScale, plane.height, plane.u, plane.v, plane.uw, plane.vh);
        }
        if (focused && tamed && growth < 1.0F)
        {
            // Translation key picks the growth stage; the argument is growth as a floored percent,
            // e.g. 0.456 gives 45.
            var message = Component.m_237110_("evbeza.hud.growth." + BreedingRules.stage(growth),
                (int) Math.floor(growth * 100.0F));
            var font = minecraft.f_91062_;
            poseStack.m_85836_();
            poseStack.m_252880_(-5.0F / 12.0F, centerY + 7.0F / 48.0F, 0.04F);
            // Negative y scale flips the font's downward y into the HUD's upward y, at 96 text
            // units per block.
            poseStack.m_85841_(1.0F / 96.0F, -1.0F / 96.0F, -1.0F / 96.0F);
            font.m_272077_(message, 0.0F, 0.0F, 0xFFE8EFEF, false, poseStack.m_85850_().m_252922_(),
                buffer, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    /**
     * Reads the last character as a digit, e.g. "pc_hud_ones_7" gives 7.
     */
    private static int digit(String name)
    {
        return name.charAt(name.length() - 1) - '0';
    }

    /**
     * Maps the atlas pixel rectangle (u, v, uw, vh) to normalised UVs over a quad from (x, y) to
     * (x + width, y + height); the bottom edge takes maxV because texture v grows downward, and
     * fills of zero width emit nothing.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z,
                             float width, float height, int u, int v, int uw, int vh)
    {
        if (width <= 0.0F) return;
        var minU = (float) u / ATLAS.width;
        var maxU = (float) (u + uw) / ATLAS.width;
        var minV = (float) v / ATLAS.height;
        var maxV = (float) (v + vh) / ATLAS.height;
        vertex(pose, consumer, x, y, z, minU, maxV);
        vertex(pose, consumer, x + width, y, z, maxU, maxV);
        vertex(pose, consumer, x + width, y + height, z, maxU, minV);
        vertex(pose, consumer, x, y + height, z, minU, minV);
    }

    /**
     * Opaque white keeps the texture uncoloured, FULL_BRIGHT is the packed light, and a fixed +Z
     * normal goes through the pose's normal matrix.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y,
                               float z, float u, float v)
    {
        consumer.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255)
            .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
            .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
    }

    /**
     * Requires schema 2 and converts planes from 1/16-block layout units: x and size divided by
     * 16, y also lowered by 0.5, z negated and pushed back by 1. Any failure surfaces as
     * ExceptionInInitializerError, because this runs from the static initialiser.
     */
    private static Atlas load()
    {
        try (var stream = PalOverheadRenderer.class
            .getResourceAsStream("/assets/palforge/overhead/positions.json"))
        {
            if (stream == null) throw new IllegalStateException("Missing overhead planes");
            var json = JsonParser.parseReader(new InputStreamReader(stream,
                StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.get("schema").getAsInt() != 2)
                throw new IllegalStateException("Unsupported overhead layout");
            var species = new HashMap<String, List<Plane>>();
            var pivots = new HashMap<String, Float>();
            // Pivots are kept as read, without the /16 applied to plane coordinates.
            for (var pivot : json.getAsJsonObject("frameY").entrySet())
                pivots.put(pivot.getKey(), pivot.getValue().getAsFloat());
            for (var model : json.getAsJsonObject("planes").entrySet())
            {
                var planes = new ArrayList<Plane>();
                for (var raw : model.getValue().getAsJsonArray())
                {
                    var plane = raw.getAsJsonObject();
                    var origin = plane.getAsJsonArray("origin");
                    var size = plane.getAsJsonArray("size");
                    var uv = plane.getAsJsonArray("uv");
                    var uvSize = plane.getAsJsonArray("uvSize");
                    planes.add(new Plane(plane.get("name").getAsString(),
                        origin.get(0).getAsFloat() / 16.0F,
                        origin.get(1).getAsFloat() / 16.0F - 0.5F,
                        -origin.get(2).getAsFloat() / 16.0F - 1.0F,
                        size.get(0).getAsFloat() / 16.0F,
                        size.get(1).getAsFloat() / 16.0F, uv.get(0).getAsInt(),
                        uv.get(1).getAsInt(), uvSize.get(0).getAsInt(), uvSize.get(1).getAsInt()));
                }
                species.put(model.getKey(), List.copyOf(planes));
            }
            // Same count as PalSpecies.ALL plus every id present means no species is missing or
            // extra.
            if (species.size() != PalSpecies.ALL.size() || PalSpecies.ALL.stream()
                .anyMatch(definition -> !species.containsKey(definition.id())))
                throw new IllegalStateException("Overhead roster mismatch");
            var texture = json.getAsJsonArray("textureSize");
            return new Atlas(texture.get(0).getAsInt(), texture.get(1).getAsInt(),
                Map.copyOf(species), Map.copyOf(pivots));
        }
        catch (Exception exception)
        {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Position and size in blocks after load's conversion; UV rectangle in atlas pixels.
     */
    private record Plane(String name, float x, float y, float z, float width, float height, int u, int v, int uw, int vh) {}
    private record Atlas(int width, int height, Map<String, List<Plane>> species, Map<String, Float> pivots) {}
    /**
     * Last trail value and the elapsed tick time it was computed at, updated on each render of
     * that entity.
     */
    private static final class Trail
    {
        float value;
        float tick;

        Trail(float value, float tick)
        {
            this.value = value;
            this.tick = tick;
        }
    }
}
