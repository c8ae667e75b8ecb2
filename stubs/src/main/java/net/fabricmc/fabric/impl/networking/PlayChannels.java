// Stand-in for Fabric's networking internals: the play channels' receivers on both sides and the byte transfer between them.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.launch.ClientLink;
import net.minecraft.server.level.ServerPlayer;

public final class PlayChannels {
    private static final Map<ResourceLocation, ServerPlayNetworking.PlayChannelHandler> SERVER = new ConcurrentHashMap<>();
    /** Client-side receivers (filled by the client networking API when a client runs in this process). */
    private static final Map<ResourceLocation, Consumer<FriendlyByteBuf>> CLIENT = new ConcurrentHashMap<>();

    private PlayChannels() {
    }

    public static boolean registerServer(ResourceLocation channel, ServerPlayNetworking.PlayChannelHandler handler) {
        return SERVER.putIfAbsent(channel, handler) == null;
    }

    public static boolean registerClient(ResourceLocation channel, Consumer<FriendlyByteBuf> receiver) {
        return CLIENT.putIfAbsent(channel, receiver) == null;
    }

    public static boolean serverCanReceive(ResourceLocation channel) {
        return SERVER.containsKey(channel);
    }

    /** True when the player's client (the local client, if attached) listens on the channel. */
    public static boolean clientCanReceive(ServerPlayer player, ResourceLocation channel) {
        return ClientLink.attached() && player == ClientLink.localPlayer() && CLIENT.containsKey(channel);
    }

    /** Only the bytes travel: the receiver reads a fresh buffer holding what the sender wrote. */
    private static FriendlyByteBuf wire(FriendlyByteBuf written) {
        byte[] bytes = new byte[written.readableBytes()];
        written.getBytes(written.readerIndex(), bytes);
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
    }

    public static void toClient(ServerPlayer player, ResourceLocation channel, FriendlyByteBuf buf) {
        // A packet the local client does not listen for is only counted and dropped; Fabric sends
        // it over the player's connection either way.
        if (!clientCanReceive(player, channel)) {
            ClientLink.countUndelivered(channel.toString());
            return;
        }
        CLIENT.get(channel).accept(wire(buf));
    }

    public static void toServer(ServerPlayer sender, ResourceLocation channel, FriendlyByteBuf buf) {
        ServerPlayNetworking.PlayChannelHandler handler = SERVER.get(channel);
        if (handler == null) return;
        PacketSender reply = (replyChannel, replyBuf) -> toClient(sender, replyChannel, replyBuf);
        handler.receive(sender.f_8924_, sender, sender.f_8906_, wire(buf), reply);
    }
}
