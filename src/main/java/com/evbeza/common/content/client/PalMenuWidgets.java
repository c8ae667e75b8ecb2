/*
 * Draws the building blocks of the Pal menu screens: window chrome, section headings, action rows,
 * dashboard cards, portrait cards, species rows, pagination, empty states and hover tooltips. Each
 * item widget reads its stack from the model and picks a surface texture from its hover, selected
 * or disabled state. It then draws the icon and fitted text and registers the same rectangle with
 * the interaction object, so clicks match what was drawn. A widget under the mouse stores its
 * stack in hovered. beginFrame clears that field, and tooltip, called after the widgets, draws
 * either a Pal card or a wrapped text box for it.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.collection.PalDisplayNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class PalMenuWidgets {
	/**
	 * Colours are ARGB with a fully opaque alpha byte.
	 */
	static final int WHITE = 0xFFEBF4F2;
	static final int MUTED = 0xFF92B0B7;
	static final int HOVER_TEXT = 0xFFF0F8FF;
	static final int CYAN = 0xFF70D6DC;
	static final int GOLD = 0xFFE9BD72;
	static final int GREEN = 0xFF91D8AA;
	static final int DANGER = 0xFFE98888;
	/**
	 * surface compares textures against these constants to choose nine-slice sizes, so any other
	 * texture falls back to the 16 and 3 default.
	 */
	static final ResourceLocation PANEL = sprite("bedrock_panel");
	static final ResourceLocation PANE = sprite("bedrock_inset");
	static final ResourceLocation ROW = sprite("bedrock_button");
	static final ResourceLocation HOVER = sprite("bedrock_button_hover");
	static final ResourceLocation DISABLED = sprite("disabled");
	static final ResourceLocation CLOSE = sprite("close");

	private final Font font;
	private final PalMenuModel model;
	private final PalMenuIcons icons;
	private final PalMenuInteraction interaction;
	/**
	 * The stack under the mouse this frame; while it is empty, tooltip draws nothing.
	 */
	private ItemStack hovered = ItemStack.f_41583_;
	private final PalMenuPreview preview = new PalMenuPreview();

	PalMenuWidgets(Minecraft minecraft, PalMenuModel model, PalMenuIcons icons,
			PalMenuInteraction interaction) {
		this.font = minecraft.f_91062_;
		this.model = model;
		this.icons = icons;
		this.interaction = interaction;
	}

	static ResourceLocation sprite(String name) {
		return new ResourceLocation("palforge",
				"textures/gui/menus/" + name + ".png");
	}

	private ItemStack slot(int index) {
		return model.slot(index);
	}

	private String lore(int index, int line) {
		return model.lore(index, line);
	}

	private static boolean inactive(ItemStack stack) {
		return PalMenuModel.inactive(stack);
	}

	private static CompoundTag portraitData(ItemStack stack) {
		return PalMenuIcons.portraitData(stack);
	}

	private static ResourceLocation portrait(CompoundTag data) {
		return PalMenuIcons.portrait(data);
	}

	private void drawIcon(GuiGraphics g, int index, ItemStack stack, int x, int y,
			int size) {
		icons.drawIcon(g, index, stack, x, y, size);
	}

	private void drawPortrait(GuiGraphics g, ItemStack stack, int x, int y, int size) {
		icons.drawPortrait(g, stack, x, y, size);
	}

	void beginFrame() {
		hovered = ItemStack.f_41583_;
	}

	void hover(ItemStack stack) {
		hovered = stack;
	}

	/**
	 * Returns text unchanged when its width fits in pixels; otherwise it trims to pixels - 12 and
	 * appends an ellipsis, e.g. a 130 px string with pixels 100 is cut to about 88 px plus "…".
	 */
	static String fit(Font font, String text, int pixels) {
		return font.m_92895_(text) <= pixels ? text
				: font.m_92834_(text, pixels - 12) + "…";
	}

	/**
	 * Source tile size and border per texture: PANE 12 and 4, ROW and HOVER 5 and 2, PANEL 16 and
	 * 4, anything else (such as DISABLED) 16 and 3.
	 */
	static void surface(GuiGraphics graphics, ResourceLocation texture, int x, int y,
			int width, int height) {
		int size = texture.equals(PANE) ? 12
				: texture.equals(ROW) || texture.equals(HOVER) ? 5 : 16;
		int edge = size == 5 ? 2
				: texture.equals(PANEL) || texture.equals(PANE) ? 4 : 3;
		PalMenuArt.frame(graphics, texture, x, y, width, height, edge, size);
	}

	void frame(GuiGraphics g, String eyebrow, String title, String hint) {
		surface(g, PANEL, 0, 0, PalMenuLayout.WIDTH, PalMenuLayout.HEIGHT);
		g.m_280509_(16, 42, 464, 43, 0xFF456474);
		String category = fit(font, eyebrow, 417);
		g.m_280056_(font, category, 16, 10, CYAN, false);
		g.m_280056_(font, fit(font, title, 405), 16, 24, WHITE, false);
		// The hint starts at x 192, or 12 px after a longer category, and must end by x 433, left
		// of the close button; e.g. a 200 px category gives hintX 228 and 205 px of hint, and
		// under 24 px the hint is dropped.
		int hintX = Math.max(192, 28 + font.m_92895_(category));
		int hintWidth = 433 - hintX;
		if (!hint.isBlank() && hintWidth >= 24) {
			g.m_280056_(font, fit(font, hint, hintWidth), hintX, 11, MUTED, false);
		}
		surface(g, ROW, 445, 10, 21, 21);
		g.m_280163_(CLOSE, 451, 16, 0, 0, 9, 9, 9, 9);
		// The close hit area is the same 21x21 square as the button drawn above.
		interaction.close(445, 10, 21, 21);
	}

	void section(GuiGraphics g, String title, int x, int y, int width) {
		g.m_280056_(font, title, x, y, CYAN, false);
		// The rule starts 7 px after the title text and is skipped when the title already reaches
		// the section width.
		int line = x + font.m_92895_(title) + 7;
		if (line < x + width) {
			g.m_280509_(line, y + 4, x + width, y + 5, 0xFF456474);
		}
	}

	void action(GuiGraphics g, int slot, int x, int y, int width, int height, int mx,
			int my, boolean selected) {
		ItemStack stack = slot(slot);
		// Empty slots draw nothing and register no hit area.
		if (stack.m_41619_())
			return;
		boolean over = mx >= x && mx < x + width && my >= y && my < y + height;
		boolean disabled = inactive(stack);
		CompoundTag presentation = PalMenuModel.data(stack);
		// The stack's own "selected" flag in its presentation data is ORed with the caller's flag.
		selected |= presentation != null && presentation.m_128471_("selected");
		// Disabled rows never highlight, even when hovered or selected.
		boolean highlighted = !disabled && (over || selected);
		surface(g, disabled ? DISABLED : highlighted ? HOVER : ROW, x, y, width, height);
		// The icon is centred vertically but kept at least 2 px from the top; rows narrower than
		// 48 px show only a horizontally centred icon.
		int iconY = y + Math.max(2, (height - 16) / 2);
		boolean iconOnly = width < 48;
		drawIcon(g, slot, stack, iconOnly ? x + (width - 16) / 2 : x + 6, iconY, 16);
		String name = stack.m_41786_().getString();
		int textWidth = width - 32;
		// Rows at least 35 px tall put the name at y+7, leaving room for a lore line at y+21;
		// shorter rows centre the 8 px line, e.g. height 24 gives y+8.
		if (!iconOnly)
			g.m_280056_(font, fit(font, name, textWidth), x + 27,
					y + (height >= 35 ? 7 : (height - 8) / 2),
					highlighted ? HOVER_TEXT : disabled ? MUTED : WHITE, false);
		if (!iconOnly && height >= 35) {
			String detail = lore(slot, 0);
			if (!detail.isBlank()) {
				g.m_280056_(font, fit(font, detail, textWidth), x + 27, y + 21,
						highlighted ? HOVER_TEXT : MUTED, false);
			}
		}
		// Only active stacks get an enabled hit area, yet hovered is still set for disabled ones,
		// so they keep their tooltip.
		interaction.slot(slot, x, y, width, height, !inactive(stack));
		if (over)
			hovered = stack;
	}

	void dashboardCard(GuiGraphics g, int slot, int x, int y, int width, int height,
			int mx, int my, int accent, int number) {
		ItemStack stack = slot(slot);
		if (stack.m_41619_())
			return;
		boolean over = mx >= x && mx < x + width && my >= y && my < y + height;
		surface(g, over ? HOVER : ROW, x, y, width, height);
		// The icon is translated to x+10, y+11 and scaled 1.6 times, to about 26 px; popping the
		// pose afterwards keeps the text unscaled.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x + 10, y + 11, 0);
		g.m_280168_().m_85841_(1.6F, 1.6F, 1);
		drawIcon(g, slot, stack, 0, 0, 16);
		g.m_280168_().m_85849_();
		g.m_280056_(font, fit(font, stack.m_41786_().getString(), width - 74), x + 47,
				y + 9, over ? HOVER_TEXT : WHITE, false);
		String first = lore(slot, 0);
		if (!first.isBlank()) {
			g.m_280056_(font, fit(font, first, width - 57), x + 47, y + 25,
					over ? HOVER_TEXT : MUTED, false);
		}
		String second = lore(slot, 1);
		// The second lore line appears only on cards at least 58 px tall.
		if (height >= 58 && !second.isBlank()) {
			g.m_280056_(font, fit(font, second, width - 57), x + 47, y + 39,
					over ? HOVER_TEXT : MUTED, false);
		}
		// A positive number is drawn with a leading zero, e.g. 3 as "03".
		if (number > 0) {
			g.m_280056_(font, "0" + number, x + width - 21, y + 8,
					over ? HOVER_TEXT : accent, false);
		}
		interaction.slot(slot, x, y, width, height, !inactive(stack));
		if (over)
			hovered = stack;
	}

	void portraitCard(GuiGraphics g, int slot, int x, int y, int width, int height,
			int mx, int my, boolean selected) {
		ItemStack stack = slot(slot);
		boolean over = mx >= x && mx < x + width && my >= y && my < y + height;
		boolean highlighted = selected || over;
		surface(g, highlighted ? HOVER : PANE, x, y, width, height);
		// The background is drawn before this check, so empty slots still show as blank cells.
		if (stack.m_41619_())
			return;
		CompoundTag presentation = PalMenuModel.data(stack);
		// An explicit "known" tag of type 1 in presentation data decides; without it, an
		// Items.f_42490_ stack with no portrait data counts as unknown.
		boolean unknown = presentation != null && presentation.m_128425_("known", 1)
				? !presentation.m_128471_("known")
				: stack.m_150930_(Items.f_42490_) && portraitData(stack) == null;
		// The square portrait leaves 6 px on each side and 31 px below for two text lines, e.g. an
		// 80x110 card gives min(68, 79) = 68.
		int portraitSize = Math.min(width - 12, height - 31);
		if (unknown) {
			g.m_280137_(font, "?", x + width / 2, y + 9,
					highlighted ? HOVER_TEXT : MUTED);
		} else if (stack.m_150930_(Items.f_42184_)) {
			g.m_280411_(portrait(null), x + (width - portraitSize) / 2, y + 7,
					portraitSize, portraitSize, 0, 0, 128, 128, 128, 128);
		} else if (portraitData(stack) != null) {
			drawPortrait(g, stack, x + (width - portraitSize) / 2, y + 7, portraitSize);
		} else {
			drawIcon(g, slot, stack, x + (width - 16) / 2, y + 12, 16);
		}
		String name = unknown ? uiText("unknown_short") : stack.m_41786_().getString();
		g.m_280056_(font, fit(font, name, width - 10), x + 5, y + height - 22,
				highlighted ? HOVER_TEXT : inactive(stack) ? MUTED : WHITE, false);
		String detail = unknown ? uiText("no_data") : lore(slot, 0);
		// In merchant menus a leading "Seleccionado · " prefix is removed from the detail line.
		if (model.kind() == PalMenuModel.Kind.MERCHANT
				&& detail.startsWith("Seleccionado · ")) {
			detail = detail.substring("Seleccionado · ".length());
		}
		if (!detail.isBlank()) {
			g.m_280056_(font, fit(font, detail, width - 10), x + 5, y + height - 12,
					highlighted ? HOVER_TEXT : MUTED, false);
		}
		interaction.slot(slot, x, y, width, height, !inactive(stack));
		if (over && !stack.m_150930_(Items.f_42184_))
			hovered = stack;
	}

	void speciesRow(GuiGraphics g, int slot, int number, int x, int y, int mx, int my) {
		ItemStack stack = slot(slot);
		boolean over = mx >= x && mx < x + 144 && my >= y && my < y + 28;
		boolean unknown = stack.m_150930_(Items.f_42490_);
		surface(g, over ? HOVER : PANE, x, y, 144, 28);
		if (unknown) {
			g.m_280056_(font, "?", x + 11, y + 10, over ? HOVER_TEXT : MUTED, false);
		} else {
			drawPortrait(g, stack, x + 4, y + 3, 22);
		}
		// The number has at least two digits and is right-aligned 6 px inside the 144 px row; a 12
		// px label gives numberX x+126 and leaves 90 px for the name.
		String numberLabel = String.format(Locale.ROOT, "%02d", number);
		int numberX = x + 138 - font.m_92895_(numberLabel);
		int nameWidth = numberX - (x + 32) - 4;
		g.m_280056_(font,
				fit(font, unknown ? uiText("unknown") : stack.m_41786_().getString(),
						nameWidth),
				x + 32, y + 4,
				over ? HOVER_TEXT : unknown ? MUTED : WHITE, false);
		String detail = unknown ? uiText("no_data") : lore(slot, 0);
		g.m_280056_(font, fit(font, detail, 106), x + 32, y + 16,
				over ? HOVER_TEXT : MUTED, false);
		g.m_280056_(font, numberLabel, numberX, y + 4, over ? HOVER_TEXT : MUTED,
				false);
		interaction.slot(slot, x, y, 144, 28, !inactive(stack));
		if (over)
			hovered = stack;
	}

	void pagination(GuiGraphics g, int page, int pages, int x, int y, int mx, int my) {
		// The page is clamped into 0..pages-1 before use, e.g. page 5 of 3 becomes 2, shows "3 /
		// 3" and disables next; one page or fewer draws nothing.
		page = Math.max(0, Math.min(page, pages - 1));
		if (pages <= 1)
			return;
		pageButton(g, false, x, y, 25, 22, page > 0, mx, my);
		String label = page + 1 + " / " + pages;
		g.m_280137_(font, label, x + 66, y + 7, MUTED);
		pageButton(g, true, x + 106, y, 25, 22, page + 1 < pages, mx, my);
	}

	private void pageButton(GuiGraphics g, boolean next, int x, int y, int width,
			int height, boolean enabled, int mx, int my) {
		boolean over = mx >= x && mx < x + width && my >= y && my < y + height;
		surface(g, !enabled ? DISABLED : over ? HOVER : ROW, x, y, width, height);
		g.m_280137_(font, next ? "›" : "‹", x + width / 2, y + 6,
				enabled && over ? HOVER_TEXT : enabled ? WHITE : MUTED);
		// Disabled buttons still register their area, passing enabled false.
		interaction.page(next, x, y, width, height, enabled);
	}

	void emptyState(GuiGraphics g, String title, String hint, int x, int y, int width,
			int height) {
		surface(g, PANE, x, y, width, height);
		g.m_280137_(font, fit(font, title, width - 16), x + width / 2, y + height / 2 - 10,
				WHITE);
		g.m_280137_(font, fit(font, hint, width - 16), x + width / 2, y + height / 2 + 6,
				MUTED);
	}

	void tooltip(GuiGraphics graphics, int mouseX, int mouseY, int width, int height) {
		if (hovered.m_41619_())
			return;
		CompoundTag pal = PalMenuIcons.palData(hovered);
		if (pal != null && width >= 240 && height >= 200) {
			palCard(graphics, pal, mouseX, mouseY, width, height);
			return;
		}
		List<FormattedCharSequence> lines = new ArrayList<>();
		int maxWidth = Math.min(238, width - 24);
		// Collection stops once 10 wrapped lines exist, but one entry can push the list past 10,
		// so the height and the drawing loop cap it separately.
		for (String line : model.tooltip(hovered)) {
			lines.addAll(font.m_92923_(Component.m_237113_(line), maxWidth));
			if (lines.size() >= 10)
				break;
		}
		if (lines.isEmpty())
			return;
		int textWidth = lines.stream().mapToInt(font::m_92724_).max().orElse(0);
		int boxWidth = textWidth + 16;
		int boxHeight = Math.min(10, lines.size()) * 11 + 12;
		// The box sits 12 px right and 10 px below the cursor, clamped 4 px inside the screen,
		// e.g. mouseX 400, width 427 and boxWidth 100 give min(412, 323) = 323.
		int x = Math.max(4, Math.min(mouseX + 12, width - boxWidth - 4));
		int y = Math.max(4, Math.min(mouseY + 10, height - boxHeight - 4));
		graphics.m_280168_().m_85836_();
		// A z offset of 400 draws the tooltip in front of the widgets drawn earlier.
		graphics.m_280168_().m_252880_(0, 0, 400);
		surface(graphics, PANE, x, y, boxWidth, boxHeight);
		for (int line = 0; line < Math.min(10, lines.size()); line++) {
			graphics.m_280649_(font, lines.get(line), x + 8, y + 6 + line * 11,
					line == 0 ? WHITE : MUTED, false);
		}
		graphics.m_280168_().m_85849_();
	}

	private void palCard(GuiGraphics g, CompoundTag pal, int mouseX, int mouseY,
			int width, int height) {
		int cardWidth = 216;
		int cardHeight = 177;
		// The fixed 216x177 card goes right of the cursor when it fits, otherwise to its left,
		// never closer than 4 px to the edge.
		int x = mouseX + 18 + cardWidth <= width - 4 ? mouseX + 18
				: Math.max(4, mouseX - cardWidth - 12);
		int y = Math.max(4, Math.min(mouseY - 16, height - cardHeight - 4));
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 400);
		surface(g, PANEL, x, y, cardWidth, cardHeight);
		g.m_280056_(font, fit(font, PalDisplayNames.of(pal.m_128461_("species"),
				pal.m_128461_("name")).getString(), 154), x + 9, y + 10, WHITE, false);
		g.m_280056_(
				font, uiText("level", pal.m_128451_("level")), x + 161, y + 10, CYAN,
				false);
		// deathReserved overrides the stored state with "recovery"; the lowercased state picks a
		// translation key, and an empty state gives an empty status.
		String state = pal.m_128471_("deathReserved") ? "recovery"
				: pal.m_128461_("state").toLowerCase(Locale.ROOT);
		String status = state.isEmpty() ? ""
				: Component.m_237115_("evbeza.paldeck.ui.state." + state).getString();
		// Effective level is appended only when present and below the real level.
		if (pal.m_128441_("effectiveLevel")
				&& pal.m_128451_("effectiveLevel") < pal.m_128451_("level")) {
			status += " · " + uiText("effective_level", pal.m_128451_("effectiveLevel"));
		}
		g.m_280056_(font, fit(font, status, 198), x + 9, y + 24, MUTED, false);
		surface(g, PANE, x + 8, y + 40, 80, 86);
		preview.draw(g, pal.m_128461_("species"), x + 11, y + 40, 74, 82);
		g.m_280056_(font, uiText("health"), x + 99, y + 45, MUTED, false);
		meter(g, x + 99, y + 58, 104, pal.m_128451_("health"), GREEN);
		g.m_280056_(font, pal.m_128451_("health") + "%", x + 99, y + 70, WHITE, false);
		g.m_280056_(font,
				pal.m_128471_("maxLevel") ? uiText("max_level") : uiText("next_level"),
				x + 99, y + 87, MUTED, false);
		meter(g, x + 99, y + 100, 104, pal.m_128451_("xpPercent"), CYAN);
		g.m_280056_(font, uiText("attack", pal.m_128461_("attack")), x + 10, y + 134,
				WHITE, false);
		g.m_280056_(font, uiText("defense", pal.m_128461_("defense")), x + 112, y + 134,
				WHITE, false);
		g.m_280056_(font, uiText("details_hint"), x + 10, y + 159, MUTED, false);
		g.m_280168_().m_85849_();
	}

	private static String uiText(String key, Object... args) {
		return Component.m_237110_("evbeza.ui." + key, args).getString();
	}

	private static void meter(GuiGraphics g, int x, int y, int width, int percent,
			int color) {
		surface(g, PANE, x, y, width, 8);
		// The fill spans the inner width (width - 4) scaled by percent clamped to 0..100, e.g.
		// width 104 at 37% gives round(100 * 0.37) = 37 px.
		int fill = (int) Math
				.round((width - 4) * Math.max(0, Math.min(100, percent)) / 100.0);
		if (fill > 0)
			g.m_280509_(x + 2, y + 2, x + 2 + fill, y + 6, color);
	}
}
