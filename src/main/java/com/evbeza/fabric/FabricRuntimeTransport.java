/*
 * Turns server-side pal state changes into Fabric play packets, each addressed to a single
 * observing player. Every interface method picks a channel from EvbezaFabric and passes a writer
 * lambda to send. send checks that the observer can receive on that channel, fills a fresh buffer
 * and dispatches it. The class keeps no per-call state, so the single shared instance can serve
 * every call.
 */
package com.evbeza.fabric;

import com.evbeza.common.collection.PalThrowService;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.combat.PalVfxPacket;
import com.evbeza.common.hud.PalHudSnapshot;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.climb.PalClimbService;
import com.evbeza.common.runtime.PalRuntimeTransport;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

final class FabricRuntimeTransport implements PalRuntimeTransport {
	/**
	 * This is the only instance, since the constructor is private; callers reach the transport
	 * through this field.
	 */
	static final FabricRuntimeTransport INSTANCE = new FabricRuntimeTransport();

	private FabricRuntimeTransport() {
	}

	/**
	 * When canSend is false the method returns before creating a buffer, so the writer lambda
	 * never runs and nothing is sent to that observer.
	 */
	private static void send(ServerPlayer observer, ResourceLocation channel, Consumer<FriendlyByteBuf> write) {
		if (!ServerPlayNetworking.canSend(observer, channel)) return;
		FriendlyByteBuf buffer = PacketByteBufs.create();
		write.accept(buffer);
		ServerPlayNetworking.send(observer, channel, buffer);
	}

	@Override
	public void climb(ServerPlayer observer, ServerPlayer target, boolean active) {
		// The visual is computed before send, so it is evaluated even when the observer cannot
		// receive CLIMB_STATE and send returns early.
		PalClimbService.Visual visual = PalClimbService.visual(target);
		// The field order (id, active, phase, heading, mantle progress) must match the CLIMB_STATE
		// receiver in EvbezaFabricClient exactly, because the buffer carries no field tags.
		send(observer, EvbezaFabric.CLIMB_STATE, buffer -> {
			buffer.m_130077_(target.m_20148_());
			buffer.writeBoolean(active);
			buffer.m_130072_(visual.phase(), 16);
			buffer.writeFloat(visual.heading());
			buffer.writeFloat(visual.mantleProgress());
		});
	}

	@Override
	public void dodge(ServerPlayer observer, PalDodgeService.Change change) {
		// Fields are written as id, active, age, heading; the DODGE_STATE receiver reads them back
		// in exactly this order.
		send(observer, EvbezaFabric.DODGE_STATE, buffer -> {
			buffer.m_130077_(change.playerId());
			buffer.writeBoolean(change.active());
			buffer.m_130130_(change.age());
			buffer.writeFloat(change.heading());
		});
	}

	@Override
	public void throwing(ServerPlayer observer, PalThrowService.Change change) {
		// The layout is id, left hand, age, matching the read order in the THROW_STATE receiver.
		send(observer, EvbezaFabric.THROW_STATE, buffer -> {
			buffer.m_130077_(change.playerId());
			buffer.writeBoolean(change.leftHand());
			buffer.m_130130_(change.age());
		});
	}

	@Override
	public void freeze(ServerPlayer observer, PalFreezeService.Change change) {
		// The layout is id, frozen, remaining ticks, matching the read order in the FREEZE_STATE
		// receiver.
		send(observer, EvbezaFabric.FREEZE_STATE, buffer -> {
			buffer.m_130077_(change.playerId());
			buffer.writeBoolean(change.frozen());
			buffer.m_130130_(change.remainingTicks());
		});
	}

	@Override
	public void hud(ServerPlayer observer, PalHudSnapshot snapshot) {
		// The snapshot writes its own layout, so PalHudSnapshot.read on the client must consume
		// the same fields in the same order.
		send(observer, EvbezaFabric.HUD_STATE, snapshot::write);
	}

	@Override
	public void vfx(ServerPlayer observer, PalVfxPacket packet) {
		send(observer, EvbezaFabric.VFX_STATE, packet::write);
	}
}
