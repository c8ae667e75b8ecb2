// Stand-in for Minecraft's PacketListener (something packets are handed to).
package net.minecraft.network;

/**
 * Declares no methods, unlike the game's interface.
 */
public interface PacketListener {
}
