/*
 * Draws a separate equipment model over a pal while it is Jetragon-mounted and its capture scale
 * is positive, with each equipment bone posed like the body bone of the same name. render looks up
 * the baked equipment model in the GeckoLib cache and copies the body pose onto it through
 * copyPose. It then re-renders the equipment through the owning renderer with its own texture and
 * a full white, opaque tint.
 */
package com.evbeza.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evbeza.common.entity.PalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class PalJetragonMountLayer extends GeoRenderLayer<PalEntity> {
	private static final ResourceLocation MODEL = new ResourceLocation("palforge", "geo/mount/jetragon_mount.geo.json");
	private static final ResourceLocation TEXTURE = new ResourceLocation("palforge", "textures/entity/mount/jetragon_mount.png");

	public PalJetragonMountLayer(GeoRenderer<PalEntity> renderer) {
		super(renderer);
	}

	@Override
	public void render(PoseStack poses, PalEntity pal, BakedGeoModel body, RenderType bodyType, MultiBufferSource buffers, VertexConsumer bodyBuffer, float partialTick, int light, int overlay) {
		// Nothing is drawn while unmounted, or while the capture scale is zero or below.
		if (!pal.isJetragonMounted() || pal.getCaptureScale() <= 0.0F) {
			return;
		}
		// The model is looked up every frame, and the layer quietly draws nothing until the cache
		// holds it.
		BakedGeoModel equipment = GeckoLibCache.getBakedModels().get(MODEL);
		if (equipment == null) {
			return;
		}
		// The pose must be copied before reRender, because reRender draws the equipment bones as
		// they are set at that moment.
		for (GeoBone root : equipment.topLevelBones()) {
			copyPose(root, body);
		}
		RenderType type = RenderType.m_110458_(TEXTURE);
		renderer.reRender(equipment, poses, buffers, pal, type, buffers.m_6299_(type), partialTick, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Walks the equipment tree depth first. A bone with no body bone of the same name keeps its
	 * current pose, but its children are still visited.
	 */
	private static void copyPose(GeoBone gear, BakedGeoModel body) {
		body.getBone(gear.getName()).ifPresent(bone -> {
			gear.setRotX(bone.getRotX());
			gear.setRotY(bone.getRotY());
			gear.setRotZ(bone.getRotZ());
			gear.setPosX(bone.getPosX());
			gear.setPosY(bone.getPosY());
			gear.setPosZ(bone.getPosZ());
			gear.setScaleX(bone.getScaleX());
			gear.setScaleY(bone.getScaleY());
			gear.setScaleZ(bone.getScaleZ());
			gear.setHidden(bone.isHidden());
		});
		for (GeoBone child : gear.getChildBones()) {
			copyPose(child, body);
		}
	}
}
