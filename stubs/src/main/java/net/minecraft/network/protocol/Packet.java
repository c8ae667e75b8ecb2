// Stand-in for Minecraft's Packet (a message for a listener; nothing is sent over a wire here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/**
 * Declares no write or handle method, unlike Minecraft's Packet.
 */
public interface Packet<T extends PacketListener> {
}
