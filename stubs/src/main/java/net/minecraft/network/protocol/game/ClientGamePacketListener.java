// Stand-in for Minecraft's ClientGamePacketListener (client side of the game connection).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Declares no handle methods, unlike Minecraft's listener.
 */
public interface ClientGamePacketListener extends PacketListener {
}
