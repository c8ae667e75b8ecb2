package com.evbeza.common.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.base.client.BaseGeoModel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.Test;

/**
 * Loads a one-cube geometry and a one-clip animation from the JSON below and checks the vertices
 * handed to the consumer.
 */
class BedrockModelTest {
    private static final ResourceLocation GEO = new ResourceLocation("palforge", "test/cube.geo.json");
    private static final ResourceLocation ANIMATION = new ResourceLocation("palforge", "test/cube.animation.json");
    /** One 16-pixel cube on the ground, box UV at 0,0 of a 64x32 texture. */
    private static final String CUBE = """
            {"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.test",
            "texture_width":64,"texture_height":32},"bones":[{"name":"prison","pivot":[0,0,0],
            "cubes":[{"origin":[-8,0,-8],"size":[16,16,16],"uv":[0,0]}]}]}]}""";
    /** The bone grows from nothing to full size and rises one block over one second. */
    private static final String GROW = """
            {"format_version":"1.8.0","animations":{"animation.palforge.test.grow":{"animation_length":1.0,
            "bones":{"prison":{"scale":{"0.0":[0,0,0],"1.0":[1,1,1]},"position":{"0.0":[0,0,0],"1.0":[0,16,0]}}}}}}""";
    /**
     * Only GEO and ANIMATION resolve; any other id gives Optional.empty(). Each open builds a
     * fresh stream, so a file can be read more than once.
     */
    private static final ResourceManager RESOURCES = new ResourceManager() {
        @Override
        public Optional<Resource> m_213713_(ResourceLocation id) {
            // Map.of rejects duplicate keys, so GEO and ANIMATION must stay distinct ids.
            String text = Map.of(GEO, CUBE, ANIMATION, GROW).get(id);
            return text == null ? Optional.empty() : Optional.of(new Resource("test",
                    () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        }
    };

    @Test
    void baseModelEmitsTheCubeInBlocksWithBoxUvs() throws Exception {
        Recorder vertices = new Recorder();
        // The packed light 0x00F000F0 comes back as 0xF0 in both halves. The four colour values
        // come back unchanged in the colour array.
        BaseGeoModel.load(RESOURCES, GEO).render(new PoseStack(), vertices, 0x00F000F0, 0xA0000, 10, 20, 30, 40);
        // Six faces of four vertices.
        assertEquals(24, vertices.vertices.size());
        // Faces go east, west, north, south, up, down; north is the third quad, emitted top-left,
        // bottom-left, bottom-right, top-right. Its box UV is 16,16 sized 16x16.
        assertVertex(vertices.vertices.get(8), -0.5F, 1.0F, -0.5F, 0.25F, 0.5F);
        // Pixels are divided by 16 (origin -8 gives -0.5). UVs are divided by the texture size: u
        // 16/64 = 0.25, v 16/32 = 0.5 and 32/32 = 1.0.
        assertVertex(vertices.vertices.get(9), -0.5F, 0.0F, -0.5F, 0.25F, 1.0F);
        assertVertex(vertices.vertices.get(10), 0.5F, 0.0F, -0.5F, 0.5F, 1.0F);
        assertVertex(vertices.vertices.get(11), 0.5F, 1.0F, -0.5F, 0.5F, 0.5F);
        Vertex first = vertices.vertices.get(8);
        assertArrayEquals(new int[] {10, 20, 30, 40}, first.color);
        // The north face points towards -Z.
        assertArrayEquals(new float[] {0.0F, 0.0F, -1.0F}, first.normal, 1.0E-6F);
        // East is the lowest X before the caller's mirror, with its box UV at 0,16.
        assertVertex(vertices.vertices.get(0), -0.5F, 1.0F, 0.5F, 0.0F, 0.5F);
        assertEquals(0xF0, first.light[0]);
        assertEquals(0xF0, first.light[1]);
    }

    @Test
    void animatedBoneFollowsTheClipTime() throws Exception {
        // The prefix plus the clip name "grow" gives the clip's full name in GROW.
        BedrockModel model = BedrockModel.load(RESOURCES, GEO, ANIMATION, "animation.palforge.test.");
        Recorder hidden = new Recorder();
        model.renderClip(new PoseStack(), hidden, 0x00F000F0, 0, "grow", 0.0F);
        // At time 0 the bone's scale is zero, which hides it.
        assertEquals(0, hidden.vertices.size());

        Recorder half = new Recorder();
        // At 0.5 s of the 1.0 s clip, scale is 0.5 and the rise is 8 pixels.
        model.renderClip(new PoseStack(), half, 0x00F000F0, 0, "grow", 0.5F);
        assertEquals(24, half.vertices.size());
        // Half way the cube is half size about its pivot and raised by 8 pixels (0.5 blocks).
        assertVertex(half.vertices.get(8), -0.25F, 1.0F, -0.25F, 0.25F, 0.5F);
        // Bottom edge: 0 × 0.5 + 0.5 = 0.5. Top edge: 1.0 × 0.5 + 0.5 = 1.0, so the top stays put.
        // Scaling and moving leave the UVs as they were.
        assertVertex(half.vertices.get(10), 0.25F, 0.5F, -0.25F, 0.5F, 1.0F);

        Recorder rest = new Recorder();
        model.renderClip(new PoseStack(), rest, 0x00F000F0, 0, "", 0.0F);
        // With no clip named and no idle clip, the bone is at rest.
        assertVertex(rest.vertices.get(8), -0.5F, 1.0F, -0.5F, 0.25F, 0.5F);
    }

    /**
     * Positions are compared to 1e-5 and UVs to 1e-6.
     */
    private static void assertVertex(Vertex vertex, float x, float y, float z, float u, float v) {
        assertArrayEquals(new float[] {x, y, z}, vertex.position, 1.0E-5F);
        assertArrayEquals(new float[] {u, v}, vertex.uv, 1.0E-6F);
    }

    /**
     * One recorded vertex. A field stays null if its setter was never called.
     */
    private static final class Vertex {
        float[] position;
        int[] color;
        float[] uv;
        int[] overlay;
        int[] light;
        float[] normal;
    }

    /** Keeps every finished vertex. */
    private static final class Recorder implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        private Vertex building = new Vertex();

        /**
         * Each setter overwrites its field on the vertex being built, so a second call before
         * m_5752_ keeps only the last values.
         */
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            building.position = new float[] {(float) x, (float) y, (float) z};
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            building.color = new int[] {r, g, b, a};
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            building.uv = new float[] {u, v};
            return this;
        }

        @Override
        public VertexConsumer overlayCoords(int u, int v) {
            building.overlay = new int[] {u, v};
            return this;
        }

        @Override
        public VertexConsumer uv2(int u, int v) {
            building.light = new int[] {u, v};
            return this;
        }

        @Override
        public VertexConsumer normal(float x, float y, float z) {
            building.normal = new float[] {x, y, z};
            return this;
        }

        @Override
        public void m_5752_() {
            // The built object is stored as is. A new one is started so later setter calls cannot
            // change a stored vertex.
            vertices.add(building);
            building = new Vertex();
        }

        // defaultColor and unsetDefaultColor, in case the stand-in declares them.
        public void m_7404_(int r, int g, int b, int a) {
        }

        public void m_141991_() {
        }
    }
}
