// Stand-in for Forge's ServerStartedEvent (a step of the server's start or stop).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
