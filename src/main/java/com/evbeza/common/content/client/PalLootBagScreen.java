/*
 * Replaces the chest screen layout for a loot bag with a wider 270 by 230 window. The background
 * draws a framed panel, a divider, and a side pane. It also draws slot backgrounds for six bag
 * rows, three inventory rows and the hotbar. The label pass adds translated text and a count of
 * occupied bag slots. Background drawing adds the window origin to every coordinate, while labels
 * use positions relative to the window.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.loot.LootBagBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** Loot bag chest screen with a stash info panel beside the slots. */
public final class PalLootBagScreen extends ContainerScreen {
  private static final ResourceLocation PANEL = texture("panel");
  private static final ResourceLocation PANE = texture("pane");
  private static final ResourceLocation SLOT = texture("slot");
  private static final ResourceLocation HOTBAR_SLOT = texture("slot_hotbar");
  private static final int CYAN = 0xFF70D6DC;
  private static final int WHITE = 0xFFEBF4F2;
  private static final int MUTED = 0xFF92B0B7;

  public PalLootBagScreen(ChestMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    // Overrides the inherited chest size; the extra width holds the side pane that starts at x
    // 178.
    f_97726_ = 270;
    f_97727_ = 230;
  }

  private static ResourceLocation texture(String name) {
    return new ResourceLocation("palforge", "textures/gui/menus/" + name + ".png");
  }

  @Override
  protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    PalMenuArt.frame(g, PANEL, f_97735_, f_97736_, f_97726_, f_97727_, 6, 24);
    g.m_280509_(f_97735_ + 8, f_97736_ + 33, f_97735_ + 262, f_97736_ + 34, 0xFF3A92A0);
    PalMenuArt.frame(g, PANE, f_97735_ + 178, f_97736_ + 43, 83, 174, 3, 16);

    // Six rows of nine frames, 18 pixels apart, for the bag slots; row 5, column 8 lands at (151,
    // 107).
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 9; col++) {
        slotFrame(g, 7 + col * 18, 17 + row * 18, false);
      }
    }
    // The inventory grid starts at y 139, below the inventory label at y 127.
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        slotFrame(g, 7 + col * 18, 139 + row * 18, false);
      }
    }
    for (int col = 0; col < 9; col++) {
      // The hotbar at y 197 sits 4 pixels below the last inventory row, which starts at 175 (139 +
      // 2 * 18) and ends at 193.
      slotFrame(g, 7 + col * 18, 197, true);
    }
  }

  /**
   * Takes window-relative coordinates and adds the window origin, so the grids above stay aligned
   * if the window moves.
   */
  private void slotFrame(GuiGraphics g, int x, int y, boolean hotbar) {
    int px = f_97735_ + x;
    int py = f_97736_ + y;
    // Draws the whole 18 by 18 texture as one slot frame.
    g.m_280163_(hotbar ? HOTBAR_SLOT : SLOT, px, py, 0, 0, 18, 18, 18, 18);
  }

  @Override
  protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
    g.m_280614_(f_96547_, text("header"), 8, 7, CYAN, false);
    g.m_280614_(f_96547_, text("stash"), 183, 49, WHITE, false);
    g.m_280614_(f_96547_, text("items"), 183, 65, MUTED, false);
    g.m_280614_(f_96547_, text("pending_items"), 183, 75, MUTED, false);
    // Counts non-empty slots among the first SIZE menu slots; in a chest menu these are the bag's
    // own slots, which come before the player inventory.
    int occupied = 0;
    for (int i = 0; i < LootBagBlockEntity.SIZE; i++) {
      if (f_97732_.m_38853_(i).m_6657_()) occupied++;
    }
    g.m_280056_(f_96547_, occupied + " / 54", 183, 92, CYAN, false);
    // A one-pixel divider line between the item count and the instructions.
    g.m_280509_(183, 108, 252, 109, 0xFF557F8D);
    g.m_280614_(f_96547_, text("take"), 183, 120, WHITE, false);
    g.m_280614_(f_96547_, text("shift_click"), 183, 138, MUTED, false);
    g.m_280614_(f_96547_, text("transfer"), 183, 150, MUTED, false);
    g.m_280614_(f_96547_, text("closes_when"), 183, 181, 0xFFE9BD72, false);
    g.m_280614_(f_96547_, text("empty"), 183, 193, 0xFFE9BD72, false);
    g.m_280614_(f_96547_, text("inventory"), 8, 127, CYAN, false);
  }

  /**
   * Keys are taken from the evbeza.runtime.loot prefix.
   */
  private static Component text(String key) {
    return Component.m_237115_("evbeza.runtime.loot." + key);
  }
}
