// Stand-in for Minecraft's ServerboundPlayerInputPacket (steering input of a riding player).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Only the jump flag has a getter, unlike in the game.
 */
public class ServerboundPlayerInputPacket implements Packet<ServerGamePacketListener> {
    private final float xxa, zza;
    private final boolean jumping, shiftKeyDown;

    public ServerboundPlayerInputPacket(float xxa, float zza, boolean jumping, boolean shiftKeyDown) {
        this.xxa = xxa; this.zza = zza; this.jumping = jumping; this.shiftKeyDown = shiftKeyDown;
    }

    /** isJumping */
    public boolean m_134359_() { return jumping; }
}
