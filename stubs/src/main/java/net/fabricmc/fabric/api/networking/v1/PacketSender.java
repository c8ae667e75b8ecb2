// Stand-in for Fabric's PacketSender (sends a channel packet back to the other side).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(ResourceLocation channelName, FriendlyByteBuf buf);
}
