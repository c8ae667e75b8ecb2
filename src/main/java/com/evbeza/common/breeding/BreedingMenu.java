/*
 * Shows an incubator as a read-only three-row chest menu whose first slot holds an incubator item
 * that carries the incubator's state in an EvbezaBreedingMenu tag, rebuilt on every broadcast.
 * Slot clicks and shift-moves change nothing, and actions arrive as button ids. The menu records
 * the opening player and the incubator's cycle at opening, so a collect request acts only on the
 * cycle that was shown.
 */
package com.evbeza.common.breeding;

import com.evbeza.common.content.PalMenuTitles;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class BreedingMenu extends ChestMenu {
    private final BreedingBlockEntity incubator;
    private final SimpleContainer display;
    /**
     * Only the player with this UUID passes the still-valid check.
     */
    private final UUID owner;
    /**
     * Captured at construction; collection requires the incubator to still report this cycle, so a
     * menu left open across a new cycle cannot remove the later egg.
     */
    private final UUID cycle;
    /**
     * Set by the first remove request on an unready egg, so that the second request collects.
     */
    private boolean removalConfirmed;

    private BreedingMenu(int id, Inventory inventory, SimpleContainer display, BreedingBlockEntity incubator, ServerPlayer player) {
        super(MenuType.f_39959_, id, inventory, display, 3);
        this.incubator = incubator; this.display = display; this.owner = player.m_20148_(); this.cycle = incubator.cycle();
        refresh();
    }

    public static void open(ServerPlayer player, BreedingBlockEntity incubator) {
        // Each opening gets a fresh 27-slot display container.
        player.m_5893_(new SimpleMenuProvider((id, inventory, opener) -> new BreedingMenu(id, inventory, new SimpleContainer(27), incubator, player), PalMenuTitles.title("breeding", Component.m_237115_("block.palforge.incubator"))));
    }

    private void refresh() {
        ItemStack header = new ItemStack(BreedingItems.item("incubator"));
        CompoundTag tag = header.m_41698_("EvbezaBreedingMenu");
        tag.m_128359_("egg", incubator.egg()); tag.m_128359_("species", incubator.species()); tag.m_128347_("progress", incubator.progress()); tag.m_128347_("need", incubator.need()); tag.m_128379_("ready", incubator.ready()); tag.m_128379_("confirm", removalConfirmed);
        // Speed is written only when the block entity has a level to reach the server data
        // through.
        if (incubator.m_58904_() != null) tag.m_128347_("speed", BreedingWorldData.get(incubator.m_58904_().m_7654_()).incubationSpeed);
        display.m_6836_(0, header);
    }

    @Override public void m_38946_() { refresh(); super.m_38946_(); }
    @Override public boolean m_6875_(Player player) { return player instanceof ServerPlayer serverPlayer && owner.equals(player.m_20148_()) && incubator.canUse(serverPlayer); }
    @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
    /**
     * Any click just re-sends the menu contents, which undoes any change the client made on its
     * side.
     */
    @Override public void m_150399_(int slot, int dragType, ClickType click, Player player) { m_150429_(); }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer) || !m_6875_(player)) return false;
        // Button 0 closes the menu.
        if (id == 0) { serverPlayer.m_6915_(); return true; }
        if (id == 1 && !incubator.egg().isEmpty() && cycle != null && cycle.equals(incubator.cycle())) {
            // Removing an unready egg takes two presses: the first sets the confirm flag and
            // re-sends the header so the client can show the confirmation.
            if (!incubator.ready() && !removalConfirmed) {
                removalConfirmed = true;
                refresh(); m_38946_();
                return true;
            }
            // Collection errors are reported through PalBreedingService.failure instead of
            // propagating, and the press still counts as handled.
            try { incubator.collect(serverPlayer, cycle, incubator.ready()); } catch (RuntimeException error) {
                PalBreedingService.failure(serverPlayer, "incubator collection", error);
            }
            return true;
        }
        // Other ids, an empty incubator or a changed cycle are refused.
        return false;
    }
}
