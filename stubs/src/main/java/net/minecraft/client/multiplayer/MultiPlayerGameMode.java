// Stand-in for Minecraft's MultiPlayerGameMode (menu clicks from the client, handed to the server side through ClientHooks).
package net.minecraft.client.multiplayer;

import net.minecraft.client.ClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** handleInventoryMouseClick */
    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) {
        // Minecraft's first applies the click to the player's open menu; not here.
        ClientHooks.menuClick.click(containerId, slotId, button, clickType);
    }

    /** handleInventoryButtonClick */
    public void m_105208_(int containerId, int buttonId) {
        ClientHooks.menuButton.button(containerId, buttonId);
    }
}
