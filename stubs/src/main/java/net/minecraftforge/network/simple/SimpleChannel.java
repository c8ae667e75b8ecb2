// Stand-in for Forge's SimpleChannel (indexed messages: each is written by its encoder into a FriendlyByteBuf,
// read back by its decoder and handed to its handler on the receiving side).
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.launch.ClientLink;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final String version;
    /**
     * Both version predicates are only stored in this stub, whereas Forge checks them in the
     * connection handshake to decide whether the other side may join.
     */
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, codec);
        byType.put(messageType, codec);
    }

    /** Sends a server message to the target's players. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            FriendlyByteBuf buffer = encode(message);
            // Only the copy for the ClientLink local player reaches a handler; any other copy is
            // decoded, counted and dropped, where Forge sends it over each player's connection.
            if (!ClientLink.attached() || player != ClientLink.localPlayer()) {
                decode(buffer);
                ClientLink.countUndelivered(name.toString());
                continue;
            }
            NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null, ClientLink::runOnClient);
            handle(buffer, context);
        }
    }

    /** Sends a client message to the server, which handles it as coming from the local player. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = ClientLink.localPlayer();
        if (sender == null) throw new IllegalStateException("No player is connected to send " + message);
        FriendlyByteBuf buffer = encode(message);
        // The handler runs at once on the calling thread in this stub, whereas Forge calls it on
        // the network thread.
        handle(buffer, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender, sender.f_8924_));
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(codec.index());
        codec.encoder().accept(message, buffer);
        return buffer;
    }

    private Object decode(FriendlyByteBuf buffer) {
        return decodeWith(buffer).message;
    }

    private record Decoded(Codec<?> codec, Object message) {
    }

    private Decoded decodeWith(FriendlyByteBuf buffer) {
        int index = buffer.readUnsignedByte();
        Codec<?> codec = byIndex.get(index);
        if (codec == null) throw new IllegalStateException("Received invalid discriminator byte " + index + " on channel " + name);
        Object message = codec.decoder().apply(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Message " + codec.type().getSimpleName() + " on " + name + " left "
                    + buffer.readableBytes() + " bytes unread");
        }
        return new Decoded(codec, message);
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(FriendlyByteBuf buffer, NetworkEvent.Context context) {
        Decoded decoded = decodeWith(buffer);
        Codec<M> codec = (Codec<M>) decoded.codec();
        codec.handler().accept((M) decoded.message(), () -> context);
        if (!context.getPacketHandled()) {
            System.err.println("[palforge-host] message " + codec.type().getSimpleName() + " on " + name + " was not marked handled");
        }
    }
}
