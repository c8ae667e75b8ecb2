// Stand-in for Minecraft's AbstractClientPlayer (a player as the client sees it).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Fixed spawn and angle; Minecraft takes the level's shared spawn position and angle.
        super(level, new BlockPos(0, 64, 0), 0.0F, profile);
        this.clientLevel = level;
    }
}
