package com.evbeza.common.breeding.client;

import com.evbeza.common.breeding.BreedingIncubatorHud;
import com.evbeza.common.breeding.BreedingItems;
import com.evbeza.common.content.PalMenuTitles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/**
 * Incubator screen shown in place of the vanilla three-row chest screen that BreedingMenu opens.
 * Everything shown comes from the header stack in slot 0 (tag EvbezaBreedingMenu); the panel
 * beside the slots offers collect (button 1) and close (button 0).
 */
public final class BreedingScreen extends ContainerScreen {
    private static final ResourceLocation SLOT = texture("slot");
    private static final ResourceLocation HOTBAR_SLOT = texture("slot_hotbar");
    private static final ResourceLocation CLOSE = texture("close");
    private static final int CYAN = 0xFF70D6DC;
    private static final int WHITE = 0xFFEBF4F2;
    private static final int MUTED = 0xFF92B0B7;
    private static final int INK = 0xFF102430;
    /** Panel-relative bounds of the collect button: x, y, width, height. */
    private static final int[] COLLECT = {183, 136, 74, 18};
    /** Panel-relative bounds of the close button, in the header's top right corner. */
    private static final int[] CLOSE_BUTTON = {247, 5, 15, 15};

    /**
     * Only replaceIfNeeded creates this screen, and it reuses the open menu, so slots and
     * container id carry over.
     */
    private BreedingScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Wider than the stock three-row chest screen to leave room for the incubator panel on
        // the right; 8 taller to fit the header.
        f_97726_ = 270;
        f_97727_ = 176;
    }

    /**
     * Runs every client tick: swaps the vanilla screen for this one when the open menu is the
     * three-row chest whose title carries the "breeding" menu kind.
     */
    public static void replaceIfNeeded(Minecraft client) {
        // An open BreedingScreen is itself a ContainerScreen, so it is left alone here.
        if (client.f_91074_ == null || client.f_91080_ instanceof BreedingScreen) {
            return;
        }
        // All three checks must hold; any other container screen stays vanilla.
        if (client.f_91080_ instanceof ContainerScreen vanilla
                && client.f_91074_.f_36096_ instanceof ChestMenu chest && chest.m_39265_() == 3
                && "breeding".equals(PalMenuTitles.kind(vanilla.m_96636_()))) {
            client.m_91152_(new BreedingScreen(chest, client.f_91074_.m_150109_(), vanilla.m_96636_()));
        }
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("palforge", "textures/gui/menus/" + name + ".png");
    }

    private CompoundTag header() {
        // A stack without the tag gives an empty tag, so every read below falls back to 0, "" or
        // false.
        CompoundTag tag = f_97732_.m_38853_(0).m_7993_().m_41737_("EvbezaBreedingMenu");
        return tag == null ? new CompoundTag() : tag;
    }

    /**
     * The incubator view built from the header with the same percent and remaining-time formula
     * as BreedingIncubatorHud.view. A header without a speed counts as speed 1.
     */
    private BreedingIncubatorHud.View view(CompoundTag header) {
        double progress = header.m_128459_("progress");
        double need = header.m_128459_("need");
        // e.g. no speed tag counts as 1, so remaining seconds equal the remaining need.
        double speed = header.m_128441_("speed") ? header.m_128459_("speed") : 1.0D;
        // e.g. progress 30 of need 120 gives 25; results are clamped to 0..100, and a need of 0 or
        // less shows 0.
        int percent = need > 0.0D ? Math.max(0, Math.min(100, (int) (100.0D * progress / need))) : 0;
        // e.g. need 120, progress 30, speed 2 gives ceil(90 / 2) = 45. A zero speed with work left
        // gives infinity, capped at Integer.MAX_VALUE before the cast.
        int seconds = (int) Math.min(Integer.MAX_VALUE, Math.ceil(Math.max(0.0D, need - progress) / speed));
        return new BreedingIncubatorHud.View(header.m_128461_("egg"), percent, seconds,
                header.m_128471_("ready"), false);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Alpha 0xF0 leaves the backdrop slightly see-through.
        g.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xF0102430);
        // A one-pixel divider under the header.
        g.m_280509_(f_97735_ + 8, f_97736_ + 21, f_97735_ + 262, f_97736_ + 22, 0xFF3A92A0);
        // The side panel sits at x 178, just right of the nine slot columns (7 + 9 × 18 = 169).
        g.m_280509_(f_97735_ + 178, f_97736_ + 26, f_97735_ + 262, f_97736_ + 168, 0xFF17313D);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // One pixel up and left of the menu's slots at 8 + col × 18, 18 + row × 18.
                slotFrame(g, 7 + col * 18, 17 + row * 18, false);
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // A three-row chest puts the player's inventory at y 85 and the hotbar at 143.
                slotFrame(g, 7 + col * 18, 84 + row * 18, false);
            }
        }
        for (int col = 0; col < 9; col++) {
            slotFrame(g, 7 + col * 18, 142, true);
        }
        BreedingIncubatorHud.View view = view(header());
        if (!view.egg().isEmpty()) {
            // Percent 50 fills 37 of the 74-pixel track.
            g.m_280509_(f_97735_ + 183, f_97736_ + 90, f_97735_ + 257, f_97736_ + 94, 0xFF101A24);
            // Rounded, e.g. 33 percent fills round(24.42) = 24 pixels.
            g.m_280509_(f_97735_ + 183, f_97736_ + 90, f_97735_ + 183 + Math.round(74 * view.percent() / 100f),
                    f_97736_ + 94, view.ready() ? 0xFF91D99F : 0xFF75C4F2);
        }
        // Hover turns the button cyan here and its label dark in the labels pass.
        boolean over = inside(COLLECT, mouseX, mouseY);
        g.m_280509_(f_97735_ + COLLECT[0], f_97736_ + COLLECT[1], f_97735_ + COLLECT[0] + COLLECT[2],
                f_97736_ + COLLECT[1] + COLLECT[3], over ? CYAN : 0xFF24505C);
        // The 9-pixel icon is inset 3 pixels, centring it in the 15-pixel button.
        g.m_280163_(CLOSE, f_97735_ + CLOSE_BUTTON[0] + 3, f_97736_ + CLOSE_BUTTON[1] + 3, 0.0F, 0.0F, 9, 9, 9, 9);
    }

    private void slotFrame(GuiGraphics g, int x, int y, boolean hotbar) {
        // Both slot textures are a single 18 by 18 image drawn whole.
        g.m_280163_(hotbar ? HOTBAR_SLOT : SLOT, f_97735_ + x, f_97736_ + y, 0, 0, 18, 18, 18, 18);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        CompoundTag header = header();
        BreedingIncubatorHud.View view = view(header);
        // Label coordinates are panel-relative, unlike the background's, because the container
        // screen moves the pose to the panel corner before drawing labels.
        g.m_280614_(f_96547_, m_96636_(), 8, 8, CYAN, false);
        g.m_280614_(f_96547_, view.egg().isEmpty() ? Component.m_237115_("block.palforge.incubator")
                : Component.m_237115_("item.palforge." + view.egg() + "_egg"), 183, 32, WHITE, false);
        String species = header.m_128461_("species");
        // The species is only known once the egg names it or hatching picks it.
        if (!species.isEmpty()) {
            g.m_280614_(f_96547_, BreedingItems.speciesName(species), 183, 46, MUTED, false);
        }
        g.m_280614_(f_96547_, view.status(), 183, 76, WHITE, false);
        g.m_280614_(f_96547_, view.detail(), 183, 102, MUTED, false);
        // The first collect press on an unfinished egg only arms removal; the label then asks for
        // the confirming second press.
        boolean confirm = header.m_128471_("confirm");
        // Inset 5 pixels inside the collect button; INK keeps the text readable on the cyan hover
        // fill.
        g.m_280614_(f_96547_, Component.m_237115_(confirm ? "evbeza.menu.confirm" : "breeding.palforge.collect"),
                COLLECT[0] + 5, COLLECT[1] + 5, inside(COLLECT, mouseX, mouseY) ? INK : WHITE, false);
        g.m_280614_(f_96547_, Component.m_237115_("container.inventory"), 8, 74, CYAN, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a left click is taken, and it is consumed, so it never reaches the slots.
        if (button == 0 && inside(COLLECT, mouseX, mouseY)) {
            sendButton(1);
            return true;
        }
        if (button == 0 && inside(CLOSE_BUTTON, mouseX, mouseY)) {
            sendButton(0);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean inside(int[] bounds, double mouseX, double mouseY) {
        double x = mouseX - f_97735_;
        double y = mouseY - f_97736_;
        // Bounds are half-open, e.g. collect covers x 183 to 256 and y 136 to 153.
        return x >= bounds[0] && x < bounds[0] + bounds[2] && y >= bounds[1] && y < bounds[1] + bounds[3];
    }

    /** Button ids go to the server through the game mode, as EvbezaMenuScreen sends them. */
    private void sendButton(int buttonId) {
        // Without a player or game mode there is nowhere to send the click, and it is dropped.
        if (f_96541_.f_91074_ != null && f_96541_.f_91072_ != null) {
            // The menu's container id tells the server which open menu the button belongs to.
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, buttonId);
        }
    }
}
