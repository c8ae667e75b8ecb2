// Stand-in for Minecraft's ServerboundSwingPacket (a player's arm swing with a hand).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundSwingPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;

    public ServerboundSwingPacket(InteractionHand hand) { this.hand = hand; }

    /** getHand */
    public InteractionHand m_134674_() { return hand; }
}
