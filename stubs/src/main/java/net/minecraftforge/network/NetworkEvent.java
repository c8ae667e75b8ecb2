// Stand-in for Forge's NetworkEvent (its Context is handed to a channel's message handler).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        /**
         * direction is kept with no getter in this stub, unlike Forge's Context, which has
         * getDirection().
         */
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Executor executor;
        private boolean packetHandled;

        /** sender is the sending player for server-bound packets and null on the client; work runs on executor. */
        public Context(NetworkDirection direction, ServerPlayer sender, Executor executor) {
            this.direction = direction;
            this.sender = sender;
            this.executor = executor;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            return CompletableFuture.runAsync(runnable, executor);
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
