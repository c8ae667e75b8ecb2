package com.evbeza.common.base.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.client.BedrockModel;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A static Bedrock GEO model for blocks and structures, in pixels / 16 with the origin at the
 * bottom centre. Callers move to the block's bottom centre, turn it by facing and mirror X
 * before drawing.
 */
public final class BaseGeoModel {
    private final BedrockModel model;

    /**
     * Only load creates instances, so every BaseGeoModel wraps geometry with no animation clips.
     */
    private BaseGeoModel(BedrockModel model) {
        this.model = model;
    }

    /**
     * Read and parse errors reach the caller; the renderers here catch both IOException and
     * RuntimeException.
     */
    public static BaseGeoModel load(ResourceManager resources, ResourceLocation location) throws IOException {
        return new BaseGeoModel(BedrockModel.loadStatic(resources, location));
    }

    /** Draws opaque and untinted. */
    public void render(PoseStack poses, VertexConsumer vertices, int light, int overlay) {
        // 255 on every channel leaves the texture colours and opacity unchanged.
        render(poses, vertices, light, overlay, 255, 255, 255, 255);
    }

    /** Draws tinted with 0-255 colour and alpha values, as the placement ghosts do. */
    public void render(PoseStack poses, VertexConsumer vertices, int light, int overlay,
                       int red, int green, int blue, int alpha) {
        model.render(poses, vertices, light, overlay, red, green, blue, alpha);
    }
}
