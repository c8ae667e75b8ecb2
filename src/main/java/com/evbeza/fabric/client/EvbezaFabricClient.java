/*
 * Sets up the client side at startup: a sender for map sync, one receiver per server channel, HUD
 * and world render hooks, renderer and particle factory registrations, and per-tick logic. Each
 * receiver decodes its buffer inside the callback, then schedules the state update with
 * client.execute, so the state classes are only changed on the client thread. Every receiver reads
 * its fields in the same order that FabricRuntimeTransport writes them. At the end of each tick,
 * the local climb input is sent to the server on CLIMB_INPUT.
 */
package com.evbeza.fabric.client;

import com.evbeza.common.base.client.BasePlacementPreview;
import com.evbeza.common.base.client.BaseStructureRenderer;
import com.evbeza.common.block.client.PaldiumBoulderRenderer;
import com.evbeza.common.breeding.client.BreedingRenderer;
import com.evbeza.common.breeding.client.BreedingScreen;
import com.evbeza.common.client.PalCombatParticle;
import com.evbeza.common.client.PalRenderer;
import com.evbeza.common.client.PartnerWeaponParticle;
import com.evbeza.common.client.PartnerWeaponRenderer;
import com.evbeza.common.client.vfx.PalVfxClient;
import com.evbeza.common.client.vfx.PalVfxEngine;
import com.evbeza.common.client.vfx.PalVfxFlights;
import com.evbeza.common.collection.PalThrowService;
import com.evbeza.common.collection.client.PalCaptureParticle;
import com.evbeza.common.collection.client.PalSphereRenderer;
import com.evbeza.common.combat.PalCombatVfx;
import com.evbeza.common.combat.PalVfxPacket;
import com.evbeza.common.combat.client.IcePrisonLayer;
import com.evbeza.common.combat.client.PalFreezeClient;
import com.evbeza.common.combat.client.PalFreezeParticle;
import com.evbeza.common.content.client.FastTravelBlockRenderer;
import com.evbeza.common.content.client.PalMapClientState;
import com.evbeza.common.content.client.PalMapMinimap;
import com.evbeza.common.content.client.PalTravelFade;
import com.evbeza.common.content.client.PalTravelParticle;
import com.evbeza.common.content.client.PalTreasureRenderer;
import com.evbeza.common.content.client.EvbezaMenuScreen;
import com.evbeza.common.hud.PalHudSnapshot;
import com.evbeza.common.hud.client.PalHudOverlay;
import com.evbeza.common.loot.client.LootBagRenderer;
import com.evbeza.common.merchant.client.MerchantRenderer;
import com.evbeza.common.player.PalDodgePose;
import com.evbeza.common.player.PalJetragonClient;
import com.evbeza.common.player.PalThrowPose;
import com.evbeza.common.player.climb.PalClimbClient;
import com.evbeza.fabric.EvbezaFabric;

import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.client.renderer.entity.RenderLayerParent;

@Environment(EnvType.CLIENT)
public final class EvbezaFabricClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// MAP_SYNC carries data in both directions: the client pushes payloads through this sender
		// and receives server payloads in the receiver below. If the server cannot receive on
		// MAP_SYNC, the payload is dropped without an error.
		PalMapClientState.installServerSender(payload -> {
			if (!ClientPlayNetworking.canSend(EvbezaFabric.MAP_SYNC)) return;
			FriendlyByteBuf buffer = PacketByteBufs.create();
			buffer.m_130087_(payload);
			ClientPlayNetworking.send(EvbezaFabric.MAP_SYNC, buffer);
		});
		ClientPlayNetworking.registerGlobalReceiver(EvbezaFabric.MAP_SYNC, (client, handler, buffer, sender) -> {
			// 地图载荷最多读取 48KB。
			byte[] payload = buffer.m_130101_(49152);
			client.execute(() -> PalMapClientState.accept(payload));
		});
		PalCombatVfx.installClientReceiver(PalVfxClient::handle);
		PalThrowService.installClientReceiver(PalThrowPose::update);
		ClientPlayNetworking.registerGlobalReceiver(EvbezaFabric.VFX_STATE, (client, handler, buffer, sender) -> {
			// The packet is read in full before scheduling, so the lambda captures only the
			// decoded object and never the buffer.
			PalVfxPacket packet = PalVfxPacket.read(buffer);
			client.execute(() -> PalCombatVfx.deliverToClient(packet));
		});
		ClientPlayNetworking.registerGlobalReceiver(EvbezaFabric.HUD_STATE, (client, handler, buffer, sender) -> {
			PalHudSnapshot snapshot = PalHudSnapshot.read(buffer);
			client.execute(() -> PalHudOverlay.accept(snapshot));
		});
		ClientPlayNetworking.registerGlobalReceiver(EvbezaFabric.FREEZE_STATE, (client, handler, buffer, sender) -> {
			// The read order is id, frozen, remaining, mirroring FabricRuntimeTransport.freeze.
			UUID playerId = buffer.m_130259_();
			boolean frozen = buffer.readBoolean();
			int remaining = buffer.m_130242_();
			client.execute(() -> {
				// 每个被冻结的玩家都更新冰牢显示；只有本机玩家才交给 PalFreezeClient。
				IcePrisonLayer.update(playerId, frozen, remaining);
				// The null check on f_91074_ skips the local hand-off while that field is unset;
				// the prison layer above has already been updated regardless.
				if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(playerId)) {
					PalFreezeClient.accept(frozen, remaining);
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(EvbezaFabric.CLIMB_STATE, (client, handler, buffer, sender) -> {
			UUID playerId = buffer.m_130259_();
			boolean active = buffer.readBoolean();
			// The limit of 16 matches the limit the server passes when writing the phase.
			String phase = buffer.m_130136_(16);
			float heading = buffer.readFloat();
			float mantle = buffer.readFloat();
			client.execute(() -> PalClimbClient.accept(playerId, active, phase, heading, mantle));
		});
		ClientPlayNetworking.registerGlobalReceiver(EvbezaFabric.DODGE_STATE, (client, handler, buffer, sender) -> {
			UUID playerId = buffer.m_130259_();
			boolean active = buffer.readBoolean();
			// The read order is id, active, age, heading, mirroring FabricRuntimeTransport.dodge.
			int age = buffer.m_130242_();
			float heading = buffer.readFloat();
			client.execute(() -> PalDodgePose.update(playerId, active, age, heading));
		});
		ClientPlayNetworking.registerGlobalReceiver(EvbezaFabric.THROW_STATE, (client, handler, buffer, sender) -> {
			UUID playerId = buffer.m_130259_();
			boolean leftHand = buffer.readBoolean();
			// Reads id, left hand, age in the order FabricRuntimeTransport.throwing writes them.
			int age = buffer.m_130242_();
			client.execute(() -> PalThrowPose.update(playerId, leftHand, age));
		});
		// Later draws land on top, so the travel fade covers both the minimap and the HUD overlay.
		HudRenderCallback.EVENT.register((guiGraphics, partialTick) -> {
			PalMapMinimap.render(guiGraphics);
			PalHudOverlay.render(guiGraphics, partialTick);
			PalTravelFade.render(guiGraphics);
		});
		// Runs after translucent world geometry; flight cores are drawn before the engine's
		// effects in each frame.
		WorldRenderEvents.AFTER_TRANSLUCENT.register((WorldRenderContext context) -> {
			PalVfxFlights.renderCores(context.matrixStack(), context.camera(), context.tickDelta());
			PalVfxEngine.render(context.matrixStack(), context.camera(), context.tickDelta());
		});
		// The placement preview draws after entities, using the camera position and the frame's
		// tick delta.
		WorldRenderEvents.AFTER_ENTITIES.register((WorldRenderContext context) ->
				BasePlacementPreview.render(context.matrixStack(), context.consumers(),
						context.camera().m_90583_(), context.tickDelta()));
		// 冰牢作为玩家渲染器的附加渲染层注册。
		LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
			// The cast through Object lets the instanceof pattern compile against the callback's
			// renderer type. The layer is added only for entity type f_20532_ and only when its
			// renderer is a PlayerRenderer.
			if (type == EntityType.f_20532_ && (Object) renderer instanceof PlayerRenderer playerRenderer) {
				helper.register(new IcePrisonLayer((RenderLayerParent) playerRenderer));
			}
		});
		// Every registered pal entity type shares the same PalRenderer constructor.
		EvbezaFabric.PALS.values().forEach(type -> EntityRendererRegistry.register(type, PalRenderer::new));
		EntityRendererRegistry.register(EvbezaFabric.CAPTURE_SPHERE, PalSphereRenderer::new);
		EntityRendererRegistry.register(EvbezaFabric.PARTNER_GRENADE, PartnerWeaponRenderer::new);
		EntityRendererRegistry.register(EvbezaFabric.PARTNER_MISSILE, PartnerWeaponRenderer::new);
		EntityRendererRegistry.register(EvbezaFabric.WANDERING_MERCHANT, MerchantRenderer::new);
		EntityRendererRegistry.register(EvbezaFabric.TREASURE_MEDIUM, PalTreasureRenderer::new);
		EntityRendererRegistry.register(EvbezaFabric.TREASURE_LARGE, PalTreasureRenderer::new);
		BlockEntityRendererRegistry.register(EvbezaFabric.BASE_STRUCTURE, BaseStructureRenderer::new);
		BlockEntityRendererRegistry.register(EvbezaFabric.LOOT_BAG_ENTITY, LootBagRenderer::new);
		BlockEntityRendererRegistry.register(EvbezaFabric.BREEDING_ENTITY, BreedingRenderer::new);
		BlockEntityRendererRegistry.register(EvbezaFabric.PALDIUM_BOULDER_ENTITY, PaldiumBoulderRenderer::new);
		BlockEntityRendererRegistry.register(EvbezaFabric.FAST_TRAVEL_BLOCK_ENTITY, FastTravelBlockRenderer::new);
		// Any id path beginning with combat.partner_ gets a PartnerWeaponParticle provider; every
		// other combat path goes to PalCombatParticle. Both receive the full path.
		EvbezaFabric.COMBAT_PARTICLES.forEach((id, type) -> ParticleFactoryRegistry.getInstance().register((ParticleType) type,
				sprites -> id.m_135815_().startsWith("combat.partner_")
						? new PartnerWeaponParticle.Provider(sprites, id.m_135815_())
						: PalCombatParticle.provider(sprites, id.m_135815_())));
		EvbezaFabric.CAPTURE_PARTICLES.forEach((id, type) -> {
			// Stripping the prefix leaves the phase name, so a path such as capture.throw yields
			// throw. A path shorter than the prefix would make substring throw.
			String phase = id.m_135815_().substring("capture.".length());
			ParticleFactoryRegistry.getInstance().register((ParticleType) type,
					sprites -> PalCaptureParticle.provider(sprites, phase));
		});
		EvbezaFabric.TRAVEL_PARTICLES.forEach((id, type) -> {
			// This is the same prefix stripping as for capture particles, applied with the travel.
			// prefix.
			String phase = id.m_135815_().substring("travel.".length());
			ParticleFactoryRegistry.getInstance().register((ParticleType) type,
					sprites -> PalTravelParticle.provider(sprites, phase));
		});
		EvbezaFabric.FREEZE_PARTICLES.forEach((id, type) -> {
			// This is the same prefix stripping again, applied with the freeze. prefix.
			String phase = id.m_135815_().substring("freeze.".length());
			ParticleFactoryRegistry.getInstance().register((ParticleType) type,
					sprites -> PalFreezeParticle.provider(sprites, phase));
		});
		// Climb state is prepared at the start of each tick, before the end-of-tick steps below
		// run.
		ClientTickEvents.START_CLIENT_TICK.register(PalClimbClient::beginTick);
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			PalJetragonClient.tick(client);
			EvbezaMenuScreen.replaceIfNeeded(client);
			BreedingScreen.replaceIfNeeded(client);
			PalFreezeClient.tick(client);
			PalVfxEngine.tick(client);
			// The steps above run every tick; input is sent only when f_91074_ is set and the
			// server accepts CLIMB_INPUT. When both hold, a packet goes out every tick even if the
			// input is unchanged.
			if (client.f_91074_ == null || !ClientPlayNetworking.canSend(EvbezaFabric.CLIMB_INPUT)) return;
			PalClimbClient.Input input = PalClimbClient.input(client);
			FriendlyByteBuf buffer = PacketByteBufs.create();
			// The order is jump, strafe, forward, and the server's CLIMB_INPUT reader has to read
			// the fields back in that order.
			buffer.writeBoolean(input.jump());
			buffer.writeFloat(input.strafe());
			buffer.writeFloat(input.forward());
			ClientPlayNetworking.send(EvbezaFabric.CLIMB_INPUT, buffer);
		});
	}
}
