// Stand-in for Minecraft's ServerGamePacketListenerImpl (a player's connection: teleports and sent packets are recorded).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public ServerPlayer f_9743_;
    /** Every packet sent to this player's client, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();
    public int teleports;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        this.sent.add(packet);
    }

    public void m_9774_(double x, double y, double z, float yaw, float pitch) {
        this.teleports++;
        this.f_9743_.m_7678_(x, y, z, yaw, pitch);
    }
}
