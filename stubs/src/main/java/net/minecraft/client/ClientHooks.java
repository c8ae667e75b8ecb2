// Stand-in glue (no game class): where the one-process client hands its actions to the server side. The launcher sets these.
package net.minecraft.client;

import net.minecraft.world.inventory.ClickType;

public final class ClientHooks {
    private ClientHooks() {}

    @FunctionalInterface
    public interface MenuClick {
        void click(int containerId, int slotId, int button, ClickType type);
    }

    @FunctionalInterface
    public interface MenuButton {
        void button(int containerId, int buttonId);
    }

    /** A slot click in the open menu (MultiPlayerGameMode.handleInventoryMouseClick). */
    public static MenuClick menuClick = (containerId, slotId, button, type) -> {};
    /** A menu button (MultiPlayerGameMode.handleInventoryButtonClick). */
    public static MenuButton menuButton = (containerId, buttonId) -> {};
    /** The client closed its menu (ServerboundContainerClosePacket). */
    public static Runnable closeMenu = () -> {};
}
