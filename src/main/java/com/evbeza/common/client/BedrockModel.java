package com.evbeza.common.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A Bedrock geometry file (.geo.json) drawn as entity quads, optionally posed by the clips of a
 * Bedrock animation file. Positions are Bedrock pixels / 16 with the origin at the bottom centre
 * and X not mirrored; callers mirror X themselves, so bone and cube rotations are applied in the
 * form that looks right after that mirror (X and Z negated here, as GeckoLib negates X and Y after
 * its own mirror).
 */
public final class BedrockModel {
    /** Sentinel for a model that could not be loaded; callers compare with == and draw nothing. */
    public static final BedrockModel EMPTY = new BedrockModel(List.of(), BedrockAnimation.EMPTY);
    /**
     * The order is fixed: cube's face switch and uvs both index faces by position in this array.
     */
    private static final String[] FACES = {"east", "west", "north", "south", "up", "down"};

    /**
     * Only top-level bones; children are reached through each bone.
     */
    private final List<Bone> roots;
    private final BedrockAnimation animation;

    private BedrockModel(List<Bone> roots, BedrockAnimation animation) {
        this.roots = roots;
        this.animation = animation;
    }

    /** Loads the geometry and the clips whose names start with clipPrefix; no such clip throws. */
    public static BedrockModel load(ResourceManager resources, ResourceLocation geometry, ResourceLocation animation,
            String clipPrefix) throws IOException {
        // The geometry is read first, so a bad geometry file throws before the animation is
        // opened.
        return new BedrockModel(read(resources, geometry), BedrockAnimation.load(resources, animation, clipPrefix));
    }

    /** Loads the geometry alone; every clip then samples the rest pose. */
    public static BedrockModel loadStatic(ResourceManager resources, ResourceLocation geometry) throws IOException {
        return new BedrockModel(read(resources, geometry), BedrockAnimation.EMPTY);
    }

    /**
     * Draws the model posed by the named clip at the given time; an unknown or empty clip name
     * falls back to idle, then to the rest pose. Every vertex is a full entity vertex (position,
     * colour, uv, overlay, light, normal).
     */
    public void renderClip(PoseStack poses, VertexConsumer vertices, int light, int overlay, String clip, float seconds) {
        // Untinted, as render's 255 defaults are.
        for (Bone bone : roots) draw(poses, vertices, bone, light, overlay, 255, 255, 255, 255, clip, seconds);
    }

    /** Draws the rest pose tinted with 0-255 colour and alpha values. */
    public void render(PoseStack poses, VertexConsumer vertices, int light, int overlay,
            int red, int green, int blue, int alpha) {
        for (Bone bone : roots) draw(poses, vertices, bone, light, overlay, red, green, blue, alpha, "", 0.0F);
    }

    private void draw(PoseStack poses, VertexConsumer vertices, Bone bone, int light, int overlay,
            int red, int green, int blue, int alpha, String clip, float seconds) {
        // Sampled per bone on every draw, so a parent's pose does not carry a child's sample.
        BedrockAnimation.Transform pose = animation.sampleNamed(bone.name, clip, seconds);
        float[] scale = pose.scale();
        // A zero scale on any axis hides the bone and everything under it, which is how eye
        // helpers and the ice prison's first frame stay invisible.
        if (scale[0] == 0.0F || scale[1] == 0.0F || scale[2] == 0.0F) return;
        float[] offset = pose.position();
        float[] turn = pose.rotation();
        poses.m_85836_();
        // Order as in PalMenuPreview.measureBone: animated offset, pivot, Z then Y then X
        // rotation, scale, back from the pivot. Animated rotation adds to the rest rotation.
        poses.m_85837_(offset[0] / 16.0F, offset[1] / 16.0F, offset[2] / 16.0F);
        poses.m_85837_(bone.pivot[0] / 16.0F, bone.pivot[1] / 16.0F, bone.pivot[2] / 16.0F);
        // Rest and animated rotation are summed before Z and X are negated.
        poses.m_252781_(Axis.f_252403_.m_252977_(-(bone.rotation[2] + turn[2])));
        poses.m_252781_(Axis.f_252436_.m_252977_(bone.rotation[1] + turn[1]));
        poses.m_252781_(Axis.f_252529_.m_252977_(-(bone.rotation[0] + turn[0])));
        poses.m_85841_(scale[0], scale[1], scale[2]);
        poses.m_85837_(-bone.pivot[0] / 16.0F, -bone.pivot[1] / 16.0F, -bone.pivot[2] / 16.0F);
        // Taken after the bone's transforms, so quads use the bone matrix and normals its normal
        // matrix.
        PoseStack.Pose last = poses.m_85850_();
        for (Quad quad : bone.quads) {
            for (int corner = 0; corner < 4; corner++) {
                // Positions were baked in blocks, so no further division by 16 happens here.
                vertices.m_252986_(last.m_252922_(), quad.positions[corner * 3], quad.positions[corner * 3 + 1],
                                quad.positions[corner * 3 + 2])
                        .m_6122_(red, green, blue, alpha)
                        .m_7421_(quad.uvs[corner * 2], quad.uvs[corner * 2 + 1])
                        .m_86008_(overlay).m_85969_(light)
                        .m_252939_(last.m_252943_(), quad.normal[0], quad.normal[1], quad.normal[2]).m_5752_();
            }
        }
        // Children draw inside this bone's push, so they inherit its whole transform, scale
        // included.
        for (Bone child : bone.children) {
            draw(poses, vertices, child, light, overlay, red, green, blue, alpha, clip, seconds);
        }
        poses.m_85849_();
    }

    private static List<Bone> read(ResourceManager resources, ResourceLocation location) throws IOException {
        // The stream is closed when reading ends; a missing resource throws IOException naming the
        // location.
        try (InputStreamReader reader = new InputStreamReader(
                resources.m_213713_(location).orElseThrow(() -> new IOException("Missing " + location)).m_215507_(),
                StandardCharsets.UTF_8)) {
            // Only the first geometry of the file is used.
            JsonObject geometry = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            // An empty geometry array or a missing description makes the Gson reads throw.
            JsonObject description = geometry.getAsJsonObject("description");
            // Texture size is needed to turn texel UVs into 0..1 coordinates.
            float textureWidth = description.get("texture_width").getAsFloat();
            float textureHeight = description.get("texture_height").getAsFloat();
            // Keeps file order, so roots and children are drawn in authored order. A repeated bone
            // name replaces the earlier bone.
            Map<String, Builder> bones = new LinkedHashMap<>();
            for (JsonElement value : geometry.getAsJsonArray("bones")) {
                JsonObject authored = value.getAsJsonObject();
                Builder bone = new Builder(authored.get("name").getAsString(),
                        authored.has("parent") ? authored.get("parent").getAsString() : null,
                        vector(authored.get("pivot")), vector(authored.get("rotation")));
                if (authored.has("cubes")) {
                    for (JsonElement cube : authored.getAsJsonArray("cubes")) {
                        // The bone's mirror is only the default; a cube's own mirror overrides it.
                        cube(cube.getAsJsonObject(), authored.has("mirror") && authored.get("mirror").getAsBoolean(),
                                textureWidth, textureHeight, bone.quads);
                    }
                }
                bones.put(bone.name, bone);
            }
            List<Builder> roots = new ArrayList<>();
            // Parents are linked after every bone is read, so a child may come before its parent
            // in the file.
            for (Builder bone : bones.values()) {
                // A bone whose parent is not in the file is drawn as a root.
                Builder parent = bone.parent == null ? null : bones.get(bone.parent);
                if (parent == null) roots.add(bone);
                else parent.children.add(bone);
            }
            List<Bone> result = new ArrayList<>();
            for (Builder root : roots) result.add(root.build());
            // The returned list cannot be changed.
            return List.copyOf(result);
        }
    }

    /**
     * Bakes one cube into quads in its bone's space: the box from origin to origin + size, grown by
     * inflate on every side, turned about its own pivot. Faces are named as Blockbench names them,
     * so "east" is the side at the lowest X before the caller's mirror.
     */
    private static void cube(JsonObject authored, boolean boneMirror, float textureWidth, float textureHeight,
            List<Quad> quads) {
        float[] origin = vector(authored.get("origin"));
        float[] size = vector(authored.get("size"));
        float inflate = authored.has("inflate") ? authored.get("inflate").getAsFloat() : 0.0F;
        boolean mirror = authored.has("mirror") ? authored.get("mirror").getAsBoolean() : boneMirror;
        float[] pivot = vector(authored.get("pivot"));
        float[] rotation = vector(authored.get("rotation"));
        // Built in pixels about the cube pivot, Z then Y then X, with X and Z negated as in draw.
        Matrix4f transform = new Matrix4f()
                .translate(pivot[0], pivot[1], pivot[2])
                .rotateZ((float) Math.toRadians(-rotation[2]))
                .rotateY((float) Math.toRadians(rotation[1]))
                .rotateX((float) Math.toRadians(-rotation[0]))
                .translate(-pivot[0], -pivot[1], -pivot[2]);
        // e.g. origin 0, size 4, inflate 0.5 spans -0.5 to 4.5 on each axis.
        float x0 = origin[0] - inflate, y0 = origin[1] - inflate, z0 = origin[2] - inflate;
        float x1 = origin[0] + size[0] + inflate, y1 = origin[1] + size[1] + inflate, z1 = origin[2] + size[2] + inflate;
        // UVs use the size before inflate, so inflating enlarges the box without changing its
        // texture area.
        float[][] uv = uvs(authored.get("uv"), size, mirror);
        for (int face = 0; face < FACES.length; face++) {
            // Faces without a UV (left out of a per-face map) are not drawn, nor are faces with no
            // area, such as the sides of a flat plane.
            if (uv[face] == null) continue;
            float[] corners;
            float[] normal;
            switch (face) {
                case 0 -> {
                    if (y1 == y0 || z1 == z0) continue;
                    corners = new float[] {x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1};
                    normal = new float[] {-1.0F, 0.0F, 0.0F};
                }
                case 1 -> {
                    if (y1 == y0 || z1 == z0) continue;
                    corners = new float[] {x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0};
                    normal = new float[] {1.0F, 0.0F, 0.0F};
                }
                case 2 -> {
                    if (x1 == x0 || y1 == y0) continue;
                    corners = new float[] {x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0};
                    normal = new float[] {0.0F, 0.0F, -1.0F};
                }
                case 3 -> {
                    if (x1 == x0 || y1 == y0) continue;
                    corners = new float[] {x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1};
                    normal = new float[] {0.0F, 0.0F, 1.0F};
                }
                case 4 -> {
                    if (x1 == x0 || z1 == z0) continue;
                    corners = new float[] {x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1};
                    normal = new float[] {0.0F, 1.0F, 0.0F};
                }
                default -> {
                    if (x1 == x0 || z1 == z0) continue;
                    corners = new float[] {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1};
                    normal = new float[] {0.0F, -1.0F, 0.0F};
                }
            }
            // Corners are listed top-left, top-right, bottom-right, bottom-left as seen from
            // outside; they are emitted top-left, bottom-left, bottom-right, top-right.
            float[] rect = uv[face];
            float[][] texel = {
                {rect[0], rect[1]}, {rect[0] + rect[2], rect[1]},
                {rect[0] + rect[2], rect[1] + rect[3]}, {rect[0], rect[1] + rect[3]}
            };
            // Reorders the corners from the top-left, top-right, bottom-right, bottom-left listing
            // into emission order.
            int[] order = {0, 3, 2, 1};
            float[] positions = new float[12];
            float[] uvs = new float[8];
            for (int i = 0; i < 4; i++) {
                int corner = order[i];
                Vector3f point = transform.transformPosition(
                        new Vector3f(corners[corner * 3], corners[corner * 3 + 1], corners[corner * 3 + 2]));
                // Baked from pixels into blocks, so draw can emit the positions as they are.
                positions[i * 3] = point.x / 16.0F;
                positions[i * 3 + 1] = point.y / 16.0F;
                positions[i * 3 + 2] = point.z / 16.0F;
                // e.g. texel 32 on a 64-wide texture becomes 0.5.
                uvs[i * 2] = texel[corner][0] / textureWidth;
                uvs[i * 2 + 1] = texel[corner][1] / textureHeight;
            }
            // Only the rotation acts on a direction, so the normal stays unit length.
            Vector3f turned = transform.transformDirection(new Vector3f(normal[0], normal[1], normal[2]));
            quads.add(new Quad(positions, uvs, new float[] {turned.x, turned.y, turned.z}));
        }
    }

    /**
     * UV rectangles (u, v, width, height in texels) in FACES order. A [u, v] pair is the box
     * layout, whose sizes are the cube size rounded down; an object gives each face its own uv
     * and uv_size.
     */
    private static float[][] uvs(JsonElement authored, float[] size, boolean mirror) {
        float[][] result = new float[FACES.length][];
        // Without a uv every face is null and the cube draws nothing.
        if (authored == null) return result;
        if (authored.isJsonObject()) {
            JsonObject faces = authored.getAsJsonObject();
            for (int face = 0; face < FACES.length; face++) {
                // An omitted face stays null and is skipped in cube.
                if (!faces.has(FACES[face])) continue;
                JsonObject entry = faces.getAsJsonObject(FACES[face]);
                JsonArray uv = entry.getAsJsonArray("uv");
                JsonArray uvSize = entry.getAsJsonArray("uv_size");
                result[face] = new float[] {uv.get(0).getAsFloat(), uv.get(1).getAsFloat(),
                    uvSize.get(0).getAsFloat(), uvSize.get(1).getAsFloat()};
            }
            return result;
        }
        JsonArray uv = authored.getAsJsonArray();
        float u = uv.get(0).getAsFloat(), v = uv.get(1).getAsFloat();
        // e.g. a size of 3.5 lays out 3 texels.
        float x = (float) Math.floor(size[0]), y = (float) Math.floor(size[1]), z = (float) Math.floor(size[2]);
        // For u = v = 0 and size 4: east {0, 4, 4, 4}, north {4, 4, 4, 4}, west {8, 4, 4, 4},
        // south {12, 4, 4, 4}.
        float[] east = {u, v + z, z, y};
        float[] west = {u + z + x, v + z, z, y};
        // A mirrored box swaps its east and west images and flips every face horizontally.
        result[0] = mirror ? west : east;
        result[1] = mirror ? east : west;
        result[2] = new float[] {u + z, v + z, x, y};
        result[3] = new float[] {u + z + z + x, v + z, x, y};
        // Negative sizes flip the image; for the size-4 cube, up {8, 4, -4, -4} and down {12, 0,
        // -4, 4}.
        result[4] = new float[] {u + z + x, v + z, -x, -z};
        result[5] = new float[] {u + z + x + x, v, -x, z};
        if (mirror) {
            for (float[] rect : result) {
                // Moves u to the far edge and negates the width, e.g. north {4, 4, 4, 4} becomes
                // {8, 4, -4, 4}.
                rect[0] += rect[2];
                rect[2] = -rect[2];
            }
        }
        return result;
    }

    /** An absent vector reads as zero. */
    private static float[] vector(JsonElement authored) {
        // Three zeros, so a missing pivot sits at the origin and a missing rotation turns nothing.
        if (authored == null) return new float[3];
        JsonArray array = authored.getAsJsonArray();
        // Extra elements are ignored; fewer than three throws.
        return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /**
     * Mutable while the file is read; build turns it into fixed Bone records.
     */
    private static final class Builder {
        final String name;
        final String parent;
        final float[] pivot;
        final float[] rotation;
        final List<Quad> quads = new ArrayList<>();
        final List<Builder> children = new ArrayList<>();

        Builder(String name, String parent, float[] pivot, float[] rotation) {
            this.name = name;
            this.parent = parent;
            this.pivot = pivot;
            this.rotation = rotation;
        }

        /**
         * Builds depth first, so every child is finished before its parent's Bone is made.
         */
        Bone build() {
            List<Bone> built = new ArrayList<>();
            for (Builder child : children) built.add(child.build());
            return new Bone(name, pivot, rotation, List.copyOf(quads), List.copyOf(built));
        }
    }

    /** Pivot and rest rotation in Bedrock pixels and degrees; quads are already in blocks. */
    private record Bone(String name, float[] pivot, float[] rotation, List<Quad> quads, List<Bone> children) {}

    /**
     * Four corners as x, y, z in blocks, four u, v pairs in emission order, and one normal for the
     * face.
     */
    private record Quad(float[] positions, float[] uvs, float[] normal) {}
}
