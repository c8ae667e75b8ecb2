/*
 * Turns one particle_effect JSON object into a mutable set of public fields whose numeric values
 * are compiled Expr objects. parse reads the identifier, texture and material from the
 * description, collects the named events, then runs parseEmitter, parseParticle and
 * parseAppearance on the components object. Each field starts with a default, and mostly only
 * components that are present overwrite it. The small helpers vec, names, color4 and colorOf turn
 * JSON arrays, strings and hex colors into Expr arrays or name lists for those three passes.
 */
package com.evbeza.common.client.vfx;

import static com.evbeza.common.client.vfx.PalMolang.ZERO;
import static com.evbeza.common.client.vfx.PalMolang.compile;
import static com.evbeza.common.client.vfx.PalMolang.constant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbeza.common.client.vfx.PalMolang.Expr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * One Bedrock {@code particle_effect} definition, lowered from JSON to a flat
 * component list whose values are pre-compiled {@link PalMolang} expressions.
 */
public final class PalVfxDefinition {
    /**
     * parseEmitter sets this from the first shape component it finds, checking point, sphere, disc
     * and box in that order. POINT stays when none is present.
     */
    public enum Shape { POINT, SPHERE, DISC, BOX }
    public final String id;
    /**
     * Always points under textures/bedrock_vfx/ in the namespace taken from the identifier, with a
     * .png suffix.
     */
    public final ResourceLocation texture;
    /**
     * Only the exact material "particles_add" sets this, and only "particles_alpha" sets
     * alphaTest. Any other material leaves both false.
     */
    public final boolean additive;
    public final boolean alphaTest;

    // -- emitter ------------------------------------------------------------
    public PalMolang.Expr active = constant(0.05); // emitter_lifetime_once: active_time
    /**
     * This and the two steady fields stay null unless their emitter_rate component is present.
     */
    public Expr instantCount;
    public Expr steadyRate;
    public Expr steadyMax;
    public boolean localPosition;
    /**
     * Event names from creation_event, in JSON order; a single string gives a one-element list.
     */
    public final List<String> creation = new ArrayList<>();
    /**
     * Pairs of timeline time and the event names fired then, sorted by ascending time after
     * parsing.
     */
    public final List<Map.Entry<Double, List<String>>> timeline = new ArrayList<>();
    /**
     * Event name to the effect identifier of its particle_effect, kept in JSON order; events
     * without a particle_effect are left out.
     */
    public final Map<String, String> events = new LinkedHashMap<>();

    public Shape shape = Shape.POINT;
    public Expr[] offset = new Expr[]{ZERO, ZERO, ZERO};
    public Expr radius = ZERO;
    /**
     * Set only for the BOX shape, otherwise null.
     */
    public Expr[] boxHalf;
    public boolean surface;
    /** 0 outwards, 1 inwards, 2 custom vector, 3 point shape without a direction. */
    public int direction;
    /**
     * Set only when direction is 2.
     */
    public Expr[] directionVector;

    // -- particle -----------------------------------------------------------
    public Expr life = constant(1);
    public Expr speed = ZERO;
    public Expr[] acceleration = new Expr[]{ZERO, ZERO, ZERO};
    public Expr drag = ZERO;
    /**
     * Null unless particle_motion_parametric gives a relative_position.
     */
    public Expr[] parametric; // relative_position
    public Expr rotation = ZERO;
    public Expr rotationRate = ZERO;
    public boolean collision; // minecraft:particle_motion_collision is present at all
    public Expr restitution = ZERO; // coefficient_of_restitution
    public Expr collisionDrag = ZERO;
    public boolean expireOnContact; // expire_on_contact

    // -- appearance ---------------------------------------------------------
    public Expr width = constant(0.1), height = constant(0.1);
    public Facing facing = Facing.LOOKAT_XYZ;
    /**
     * Null unless the billboard direction mode is "custom" and supplies custom_direction.
     */
    public Expr[] customDirection;
    public int textureWidth = 1, textureHeight = 1;
    public Expr[] uv = new Expr[]{ZERO, ZERO};
    public Expr[] uvSize = new Expr[]{constant(1), constant(1)};
    public boolean flipbook;
    /**
     * Plain numbers per frame step in u and v, not Molang, read from the first two step_UV
     * entries.
     */
    public double[] flipStep = new double[]{0, 0};
    public double flipFps = 1;
    public int flipFrames = 1;
    public boolean flipStretch, flipLoop;
    /**
     * RGBA, opaque white by default; tinting with a color array overwrites these entries in place.
     */
    public Expr[] color = new Expr[]{constant(1), constant(1), constant(1), constant(1)};
    /**
     * This, gradientKeys and gradientColors are set only for an object-valued tint.
     * gradientKeys[i] is the ascending position of the stop gradientColors[i].
     */
    public Expr gradientInterpolant;
    public double[] gradientKeys;
    public Expr[][] gradientColors;
    public boolean lit;

    /**
     * Private, so parse is the only way to build a definition.
     */
    private PalVfxDefinition(String id, ResourceLocation texture, boolean additive, boolean alpha) {
        this.id = id;
        this.texture = texture;
        this.additive = additive;
        this.alphaTest = alpha;
    }

    public enum Facing { LOOKAT_XYZ, LOOKAT_Y, ROTATE_Y, LOOKAT_DIRECTION, DIRECTION_X, DIRECTION_Y, DIRECTION_Z, FLAT_XZ, FLAT_XY, FLAT_YZ }

    /**
     * The description, basic_render_parameters, identifier, material, texture and components keys
     * are read without checks, so JSON lacking any of them ends in an exception.
     */
    public static PalVfxDefinition parse(JsonObject root) {
        JsonObject effect = root.getAsJsonObject("particle_effect");
        JsonObject description = effect.getAsJsonObject("description");
        JsonObject render = description.getAsJsonObject("basic_render_parameters");

        String id = description.get("identifier").getAsString();
        String material = render.get("material").getAsString();
        String texturePath = render.get("texture").getAsString();
        // The namespace is the text before the first colon, so "demo:spark" gives "demo"; an
        // identifier with no colon falls back to "palforge".
        String namespace = id.contains(":") ? id.substring(0, id.indexOf(':')) : "palforge";
        // "textures/particle/spark" becomes "particle/spark.png", so the location is
        // textures/bedrock_vfx/particle/spark.png.
        String path = texturePath.startsWith("textures/") ? texturePath.substring("textures/".length()) : texturePath;
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }

        PalVfxDefinition definition = new PalVfxDefinition(
                id,
                new ResourceLocation(namespace, "textures/bedrock_vfx/" + path),
                material.equals("particles_add"),
                material.equals("particles_alpha"));

        JsonObject components = effect.getAsJsonObject("components");
        if (effect.has("events")) {
            for (Map.Entry<String, JsonElement> entry : effect.getAsJsonObject("events").entrySet()) {
                JsonObject event = entry.getValue().getAsJsonObject();
                // Only events carrying a particle_effect object are recorded, mapped to its effect
                // string.
                if (event.has("particle_effect")) {
                    definition.events.put(entry.getKey(),
                            event.getAsJsonObject("particle_effect").get("effect").getAsString());
                }
            }
        }
        // The three passes write disjoint fields, so their order does not change the result.
        definition.parseEmitter(components);
        definition.parseParticle(components);
        definition.parseAppearance(components);
        return definition;
    }

    // The n components of a Molang-valued JSON array, padded with zero.
    private static Expr[] vec(JsonElement element, int n) {
        // Entries past n are ignored and missing ones become ZERO, so [1, 2] with n = 3 gives {1,
        // 2, 0}.
        Expr[] out = new Expr[n];
        JsonArray array = element.getAsJsonArray();
        for (int i = 0; i < n; i++) {
            out[i] = i < array.size() ? compile(array.get(i)) : ZERO;
        }
        return out;
    }

    private void parseEmitter(JsonObject components) {
        if (components.has("minecraft:emitter_rate_instant")) {
            instantCount = compile(components.getAsJsonObject("minecraft:emitter_rate_instant").get("num_particles"));
        }
        if (components.has("minecraft:emitter_rate_steady")) {
            JsonObject steady = components.getAsJsonObject("minecraft:emitter_rate_steady");
            steadyRate = compile(steady.get("spawn_rate"));
            steadyMax = compile(steady.get("max_particles"));
        }
        if (components.has("minecraft:emitter_lifetime_once")) {
            active = compile(components.getAsJsonObject("minecraft:emitter_lifetime_once").get("active_time"));
        }
        if (components.has("minecraft:emitter_local_space")) {
            // True only when position is present and true; the component alone leaves it false.
            localPosition = components.getAsJsonObject("minecraft:emitter_local_space").has("position")
                    && components.getAsJsonObject("minecraft:emitter_local_space").get("position").getAsBoolean();
        }
        if (components.has("minecraft:emitter_lifetime_events")) {
            JsonObject events = components.getAsJsonObject("minecraft:emitter_lifetime_events");
            if (events.has("creation_event")) {
                names(events.get("creation_event"), creation);
            }
            if (events.has("timeline")) {
                for (Map.Entry<String, JsonElement> entry : events.getAsJsonObject("timeline").entrySet()) {
                    List<String> fired = new ArrayList<>();
                    names(entry.getValue(), fired);
                    // A key that does not parse as a double throws NumberFormatException.
                    timeline.add(Map.entry(Double.parseDouble(entry.getKey()), fired));
                }
                // Sorting by time puts entries in ascending order whatever the JSON key order was.
                timeline.sort(Map.Entry.comparingByKey());
            }
        }
        JsonObject emitterShape = null;
        // The if-else chain means a definition with several shape components keeps only the first
        // in this order.
        if (components.has("minecraft:emitter_shape_point")) {
            shape = Shape.POINT;
            emitterShape = components.getAsJsonObject("minecraft:emitter_shape_point");
        } else if (components.has("minecraft:emitter_shape_sphere")) {
            shape = Shape.SPHERE;
            emitterShape = components.getAsJsonObject("minecraft:emitter_shape_sphere");
        } else if (components.has("minecraft:emitter_shape_disc")) {
            shape = Shape.DISC;
            emitterShape = components.getAsJsonObject("minecraft:emitter_shape_disc");
        } else if (components.has("minecraft:emitter_shape_box")) {
            shape = Shape.BOX;
            emitterShape = components.getAsJsonObject("minecraft:emitter_shape_box");
            // Box shapes must have half_dimensions, since vec reads it as an array without a
            // check.
            boxHalf = vec(emitterShape.get("half_dimensions"), 3);
        }
        if (emitterShape != null) {
            if (emitterShape.has("offset")) offset = vec(emitterShape.get("offset"), 3);
            // Radius is read for whichever shape carries it, box and point included.
            if (emitterShape.has("radius")) radius = compile(emitterShape.get("radius"));
            if (emitterShape.has("surface_only")) surface = emitterShape.get("surface_only").getAsBoolean();
            if (emitterShape.has("direction")) {
                JsonElement shapeDirection = emitterShape.get("direction");
                // An array gives a custom vector (2), the string "inwards" gives 1, and any other
                // string gives 0.
                if (shapeDirection.isJsonArray()) {
                    direction = 2;
                    directionVector = vec(shapeDirection, 3);
                } else {
                    direction = shapeDirection.getAsString().equals("inwards") ? 1 : 0;
                }
            } else if (shape == Shape.POINT) {
                direction = 3;
            }
        }
    }

    /**
     * Appends either one string or every string of an array to out, keeping order.
     */
    private static void names(JsonElement element, List<String> out) {
        if (element.isJsonArray()) {
            for (JsonElement name : element.getAsJsonArray()) {
                out.add(name.getAsString());
            }
        } else {
            out.add(element.getAsString());
        }
    }

    private void parseParticle(JsonObject components) {
        if (components.has("minecraft:particle_lifetime_expression")) {
            life = compile(components.getAsJsonObject("minecraft:particle_lifetime_expression").get("max_lifetime"));
        }
        if (components.has("minecraft:particle_initial_speed")) {
            JsonElement initialSpeed = components.get("minecraft:particle_initial_speed");
            // For an array only the first element counts, so [3, 0, 0] gives a speed of 3.
            speed = initialSpeed.isJsonArray() ? compile(initialSpeed.getAsJsonArray().get(0)) : compile(initialSpeed);
        }
        if (components.has("minecraft:particle_motion_dynamic")) {
            JsonObject dynamicMotion = components.getAsJsonObject("minecraft:particle_motion_dynamic");
            if (dynamicMotion.has("linear_acceleration")) acceleration = vec(dynamicMotion.get("linear_acceleration"), 3);
            if (dynamicMotion.has("linear_drag_coefficient")) drag = compile(dynamicMotion.get("linear_drag_coefficient"));
        }
        if (components.has("minecraft:particle_motion_parametric")) {
            JsonObject parametricMotion = components.getAsJsonObject("minecraft:particle_motion_parametric");
            if (parametricMotion.has("relative_position")) parametric = vec(parametricMotion.get("relative_position"), 3);
        }
        if (components.has("minecraft:particle_initial_spin")) {
            JsonObject spin = components.getAsJsonObject("minecraft:particle_initial_spin");
            if (spin.has("rotation")) rotation = compile(spin.get("rotation"));
            if (spin.has("rotation_rate")) rotationRate = compile(spin.get("rotation_rate"));
        }
        if (components.has("minecraft:particle_motion_collision")) {
            JsonObject col = components.getAsJsonObject("minecraft:particle_motion_collision");
            collision = true;
            if (col.has("coefficient_of_restitution")) restitution = compile(col.get("coefficient_of_restitution"));
            if (col.has("collision_drag")) collisionDrag = compile(col.get("collision_drag"));
            // Stays false unless expire_on_contact is present and true.
            expireOnContact = col.has("expire_on_contact") && col.get("expire_on_contact").getAsBoolean();
        }
    }

    private void parseAppearance(JsonObject components) {
        if (components.has("minecraft:particle_appearance_billboard")) {
            JsonObject billboard = components.getAsJsonObject("minecraft:particle_appearance_billboard");
            Expr[] size = vec(billboard.get("size"), 2);
            width = size[0];
            height = size[1];
            // A missing mode becomes "rotate_xyz", which matches no case and lands on LOOKAT_XYZ,
            // as any unknown mode does.
            String mode = billboard.has("facing_camera_mode") ? billboard.get("facing_camera_mode").getAsString() : "rotate_xyz";
            facing = switch (mode) {
                case "lookat_y" -> Facing.LOOKAT_Y;
                case "rotate_y" -> Facing.ROTATE_Y;
                case "lookat_direction" -> Facing.LOOKAT_DIRECTION;
                case "direction_x" -> Facing.DIRECTION_X;
                case "direction_y" -> Facing.DIRECTION_Y;
                case "direction_z" -> Facing.DIRECTION_Z;
                case "emitter_transform_xz" -> Facing.FLAT_XZ;
                case "emitter_transform_xy" -> Facing.FLAT_XY;
                case "emitter_transform_yz" -> Facing.FLAT_YZ;
                default -> Facing.LOOKAT_XYZ;
            };
            if (billboard.has("direction")) {
                JsonObject billboardDirection = billboard.getAsJsonObject("direction");
                if (billboardDirection.has("mode") && billboardDirection.get("mode").getAsString().equals("custom") && billboardDirection.has("custom_direction")) {
                    customDirection = vec(billboardDirection.get("custom_direction"), 3);
                }
            }
            if (billboard.has("uv")) {
                JsonObject uvEntry = billboard.getAsJsonObject("uv");
                // Each texture dimension falls back to 1 when its key is absent.
                textureWidth = uvEntry.has("texture_width") ? uvEntry.get("texture_width").getAsInt() : 1;
                textureHeight = uvEntry.has("texture_height") ? uvEntry.get("texture_height").getAsInt() : 1;
                if (uvEntry.has("flipbook")) {
                    JsonObject fb = uvEntry.getAsJsonObject("flipbook");
                    flipbook = true;
                    // A flipbook requires base_UV, size_UV and step_UV, which are read without
                    // checks.
                    uv = vec(fb.get("base_UV"), 2);
                    uvSize = vec(fb.get("size_UV"), 2);
                    JsonArray step = fb.getAsJsonArray("step_UV");
                    flipStep = new double[]{step.get(0).getAsDouble(), step.get(1).getAsDouble()};
                    flipFps = fb.has("frames_per_second") ? fb.get("frames_per_second").getAsDouble() : 1;
                    // Without the keys, the flipbook runs at 1 frame per second over 1 frame.
                    flipFrames = fb.has("max_frame") ? fb.get("max_frame").getAsInt() : 1;
                    flipStretch = fb.has("stretch_to_lifetime") && fb.get("stretch_to_lifetime").getAsBoolean();
                    flipLoop = fb.has("loop") && fb.get("loop").getAsBoolean();
                } else {
                    // The static uv and uv_size are only read when there is no flipbook.
                    if (uvEntry.has("uv")) uv = vec(uvEntry.get("uv"), 2);
                    if (uvEntry.has("uv_size")) uvSize = vec(uvEntry.get("uv_size"), 2);
                }
            }
        }
        if (components.has("minecraft:particle_appearance_tinting")) {
            JsonElement tint = components.getAsJsonObject("minecraft:particle_appearance_tinting").get("color");
            if (tint.isJsonArray()) {
                // Missing channels default to 1, so [0.5, 0.2, 0.1] keeps an alpha of 1.
                color4(tint.getAsJsonArray(), color);
            } else if (tint.isJsonObject()) {
                JsonObject tintObject = tint.getAsJsonObject();
                gradientInterpolant = compile(tintObject.get("interpolant"));
                JsonElement gradient = tintObject.get("gradient");
                List<Double> ats = new ArrayList<>();
                List<Expr[]> stops = new ArrayList<>();
                if (gradient.isJsonArray()) {
                    JsonArray array = gradient.getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        // Array stops are spaced evenly, so three stops get keys 0, 0.5 and 1. A
                        // single stop gets 0, which avoids dividing by zero.
                        ats.add(array.size() == 1 ? 0.0 : (double) i / (array.size() - 1));
                        stops.add(colorOf(array.get(i)));
                    }
                } else {
                    List<Map.Entry<String, JsonElement>> sorted = new ArrayList<>(gradient.getAsJsonObject().entrySet());
                    // Keys are compared as numbers, not strings, so "0.5", "0.0" and "1.0" end up
                    // as 0.0, 0.5, 1.0 and "10" sorts after "2".
                    sorted.sort((a, b) -> Double.compare(Double.parseDouble(a.getKey()), Double.parseDouble(b.getKey())));
                    for (Map.Entry<String, JsonElement> entry : sorted) {
                        ats.add(Double.parseDouble(entry.getKey()));
                        stops.add(colorOf(entry.getValue()));
                    }
                }
                gradientKeys = ats.stream().mapToDouble(Double::doubleValue).toArray();
                gradientColors = stops.toArray(new Expr[0][]);
            }
        }
        // Only the presence of the lighting component counts; its contents are not read.
        lit = components.has("minecraft:particle_appearance_lighting");
    }

    /**
     * Writes all four slots of out in place, compiling the array entries and filling missing ones
     * with 1.
     */
    private static void color4(JsonArray array, Expr[] out) {
        for (int i = 0; i < 4; i++) {
            out[i] = i < array.size() ? compile(array.get(i)) : constant(1);
        }
    }

    // A gradient stop is either a color array or an "#RRGGBB"/"#AARRGGBB" hex string.
    private static Expr[] colorOf(JsonElement element) {
        // Starts as opaque white, so a six-digit hex keeps alpha 1.
        Expr[] out = {constant(1), constant(1), constant(1), constant(1)};
        if (element.isJsonArray()) {
            color4(element.getAsJsonArray(), out);
        } else {
            String hex = element.getAsString().replace("#", "");
            // Parsed as a long so eight-digit values above 0x7FFFFFFF still fit.
            long value = Long.parseLong(hex, 16);
            // Eight digits are read as AARRGGBB, so "#80FF0000" gives alpha 128/255 ≈ 0.502, red
            // 1, green 0, blue 0.
            if (hex.length() == 8) {
                out[3] = constant((value >> 24 & 0xFF) / 255.0);
                out[0] = constant((value >> 16 & 0xFF) / 255.0);
                out[1] = constant((value >> 8 & 0xFF) / 255.0);
                out[2] = constant((value & 0xFF) / 255.0);
            } else {
                // Any other length is read as RRGGBB, so "#FF8000" gives red 1, green ≈ 0.502,
                // blue 0.
                out[0] = constant((value >> 16 & 0xFF) / 255.0);
                out[1] = constant((value >> 8 & 0xFF) / 255.0);
                out[2] = constant((value & 0xFF) / 255.0);
            }
        }
        return out;
    }
}
