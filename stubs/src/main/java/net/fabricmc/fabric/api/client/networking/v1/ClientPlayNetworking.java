// Stand-in for Fabric's ClientPlayNetworking (custom payload channels on the client; only the written bytes travel, through the shared play channels).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.PlayChannels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.launch.ClientLink;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(Minecraft client, ClientPacketListener handler, FriendlyByteBuf buf, PacketSender responseSender);
    }

    /** registerGlobalReceiver: false when the channel already has a receiver. The client's queued tasks run after it. */
    public static boolean registerGlobalReceiver(ResourceLocation channel, PlayChannelHandler handler) {
        return PlayChannels.registerClient(channel, buf -> {
            Minecraft client = Minecraft.m_91087_();
            if (client == null) return;
            handler.receive(client, client.m_91403_(), buf, ClientPlayNetworking::send);
            // Tasks the handler queues run at once here; Fabric leaves them to the client thread.
            client.runAllTasks();
        });
    }

    /** canSend: connected, and the server listens on the channel */
    public static boolean canSend(ResourceLocation channel) {
        Minecraft client = Minecraft.m_91087_();
        return client != null && client.m_91403_() != null && PlayChannels.serverCanReceive(channel);
    }

    /** send: the server handles the payload as coming from the local player */
    public static void send(ResourceLocation channel, FriendlyByteBuf buf) {
        if (ClientLink.localPlayer() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        PlayChannels.toServer(ClientLink.localPlayer(), channel, buf);
    }
}
