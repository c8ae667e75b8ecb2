// Stand-in for Fabric's ServerEntityWorldChangeEvents (a player moved to another level).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerEntityWorldChangeEvents {
    private ServerEntityWorldChangeEvents() {
    }

    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_WORLD = EventFactory.createArrayBacked(AfterPlayerChange.class,
            callbacks -> (player, origin, destination) -> {
                for (AfterPlayerChange callback : callbacks) callback.afterChangeWorld(player, origin, destination);
            });

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeWorld(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
