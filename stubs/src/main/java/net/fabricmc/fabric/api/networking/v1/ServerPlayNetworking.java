// Stand-in for Fabric's ServerPlayNetworking (server side of the play channels: receivers and sends to players).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayChannels;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** False when a receiver is already registered on the channel. */
    public static boolean registerGlobalReceiver(ResourceLocation channelName, PlayChannelHandler channelHandler) {
        return PlayChannels.registerServer(channelName, channelHandler);
    }

    /**
     * This is true only for the attached in-process client's player with a receiver on the
     * channel, unlike Fabric, which checks the channels that player's client announced.
     */
    public static boolean canSend(ServerPlayer player, ResourceLocation channelName) {
        return PlayChannels.clientCanReceive(player, channelName);
    }

    public static void send(ServerPlayer player, ResourceLocation channelName, FriendlyByteBuf buf) {
        PlayChannels.toClient(player, channelName, buf);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, ServerPlayer player, ServerGamePacketListenerImpl handler, FriendlyByteBuf buf,
                     PacketSender responseSender);
    }
}
