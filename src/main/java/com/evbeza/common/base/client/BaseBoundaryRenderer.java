package com.evbeza.common.base.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evbeza.common.base.BaseStructureBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;

/**
 * Outlines the claimed base area around a Palbox while its boundary is switched on. The claim
 * is every block within 24 of the Palbox on x and z and within 12 on y (PalBaseSavedData).
 */
final class BaseBoundaryRenderer {
    /**
     * These must stay equal to the claim extents in PalBaseSavedData, or the outline and the real
     * claim stop matching.
     */
    private static final int RADIUS = 24;
    private static final int HEIGHT = 12;

    void render(BaseStructureBlockEntity palbox, PoseStack poses, MultiBufferSource buffers) {
        // A hidden boundary returns before any line buffer is requested.
        if (!palbox.boundaryVisible()) return;
        // The pose is at the Palbox block's corner; the box runs from the far side of the block
        // 24 below to the far side of the block 24 above, so the edge blocks are inside it.
        // Lines take no light, so the outline is always full-bright.
        LevelRenderer.m_109646_(poses, buffers.m_6299_(RenderType.m_110504_()),
                new AABB(-RADIUS, -HEIGHT, -RADIUS, RADIUS + 1, HEIGHT + 1, RADIUS + 1),
                0.44F, 0.84F, 0.86F, 1.0F);
    }
}
