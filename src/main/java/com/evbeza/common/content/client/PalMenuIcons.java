/*
 * Chooses and draws the icon for a menu slot's item stack. drawIcon tries three sources in turn: a
 * grove sapling cell picked by index from one sheet, a pal portrait when the stack carries pal
 * data or is a palforge spawn egg, and finally a glyph texture. iconPath picks that glyph from an
 * authored path in the stack's data, then from slot-specific tables for the menu kind held by the
 * shared PalMenuModel, then from display-name keywords, the item's registry id and a list of
 * vanilla items.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.hud.client.PalHudSprites;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Real pal portraits and authored vanilla Minecraft-style glyphs with item fallback. */
final class PalMenuIcons {
  private final Minecraft minecraft;
  private final PalMenuModel model;

  PalMenuIcons(Minecraft minecraft, PalMenuModel model) {
    this.minecraft = minecraft;
    this.model = model;
  }

  /**
   * Type 8 is the NBT string tag, so data counts as pal data only when species is stored as a
   * string.
   */
  static CompoundTag palData(ItemStack stack) {
    CompoundTag data = PalMenuModel.data(stack);
    return data != null && data.m_128425_("species", 8) ? data : null;
  }

  static ResourceLocation portrait(CompoundTag data) {
    // Missing data resolves to the "unknown" portrait instead of failing.
    String identifier = data == null ? "unknown" : data.m_128461_("species");
    return PalHudSprites.portraitTexture(identifier);
  }

  static CompoundTag portraitData(ItemStack stack) {
    CompoundTag data = palData(stack);
    if (data != null) return data;
    if (stack.m_41619_()) return null;
    ResourceLocation item = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    if (!item.m_135827_().equals("palforge") || !item.m_135815_().endsWith("_spawn_egg")) return null;
    // Spawn eggs without pal data take their species from the item id.
    CompoundTag inferred = new CompoundTag();
    // Strips the 10-character "_spawn_egg" suffix, so palforge:foo_spawn_egg yields species "foo".
    inferred.m_128359_("species", item.m_135815_().substring(0, item.m_135815_().length() - 10));
    return inferred;
  }

  void drawPortrait(GuiGraphics g, ItemStack stack, int x, int y, int size) {
    CompoundTag data = portraitData(stack);
    if (data == null) return;
    ResourceLocation texture = portrait(data);
    // At 23 px or less a dedicated small texture is drawn over its full 64x64 area. When no
    // separate small texture exists (small returns the same location), a crop of the 128x128
    // portrait is used instead.
    if (size <= 23) {
      ResourceLocation small = PalPortraitRenderer.small(texture);
      if (small.equals(texture)) {
        PalPortraitRenderer.Crop crop = PalPortraitRenderer.crop(texture);
        g.m_280411_(texture, x, y, size, size,
            crop.u(), crop.v(), crop.size(), crop.size(), 128, 128);
      } else {
        g.m_280411_(small, x, y, size, size, 0f, 0f, 64, 64, 64, 64);
      }
    } else {
      // Large portraits force non-linear filtering on the shared texture before drawing it at full
      // 128x128.
      minecraft.m_91097_().m_118506_(texture).m_117960_(false, false);
      g.m_280411_(texture, x, y, size, size, 0f, 0f, 128, 128, 128, 128);
    }
  }

  private static String authoredIcon(ItemStack stack) {
    CompoundTag presentation = PalMenuModel.data(stack);
    if (presentation != null) {
      String authored = presentation.m_128461_("icon");
      // Only paths under gui/menus, gui/map, gui/palhud or item with a lowercase, digit or
      // underscore name are accepted; anything else falls through to the computed icon.
      if (authored.matches("(?:gui/(?:menus|map|palhud)|item)/[a-z0-9_]+")) return authored;
    }
    return "";
  }

  private String iconPath(int visualSlot, ItemStack stack) {
    String authored = authoredIcon(stack);
    if (!authored.isEmpty()) return authored;
    String label = model.title();
    // For BASE, MERCHANT, DECK, TEAM and ATLAS menus, every slot returns inside its switch, so the
    // keyword and item rules below apply only to other kinds.
    if (model.kind() == PalMenuModel.Kind.BASE) {
      return switch (visualSlot) {
        case 19 -> "gui/menus/base_workers";
        case 21 -> "gui/menus/base_work";
        case 23 -> "gui/menus/handiwork";
        case 40 -> "item/palbox";
        case 25 -> "item/world_map";
        default -> "gui/menus/base_home";
      };
    }
    if (model.kind() == PalMenuModel.Kind.MERCHANT) {
      return switch (visualSlot) {
        case 0, 3, 49 -> "item/gold_coin";
        case 5 -> "item/pal_sphere";
        case 45, 53 -> "gui/menus/arrow";
        case 48 -> "gui/menus/remove";
        default -> "item/pal_sphere";
      };
    }
    if (model.kind() == PalMenuModel.Kind.DECK) {
      return switch (visualSlot) {
        case 45 -> "item/party_remote";
        case 49 -> "item/pal_sphere";
        case 53 -> "item/palbox";
        default -> "item/paldeck";
      };
    }
    if (model.kind() == PalMenuModel.Kind.TEAM) {
      return switch (visualSlot) {
        case 45 -> "item/paldeck";
        case 53 -> "item/palbox";
        default -> "item/party_remote";
      };
    }
    if (model.kind() == PalMenuModel.Kind.ATLAS) {
      return switch (visualSlot) {
        case 8 -> "item/fast_travel_statue";
        case 49, 53 -> "gui/menus/arrow";
        case 50 -> "item/world_map";
        case 51 -> "gui/menus/repair";
        case 52 -> "gui/menus/remove";
        default -> stack.m_150930_(Items.f_42790_)
            ? "item/fast_travel_statue" : "item/world_map";
      };
    }
    // Palbox slot 44 is the one palbox slot with a fixed glyph; its other slots go on to the
    // keyword and item rules.
    if (model.kind() == PalMenuModel.Kind.PALBOX && visualSlot == 44) {
      return "gui/menus/repair";
    }
    // Keywords are matched as substrings of the lowercased display name, in this order, so a name
    // holding both "retirar" and "eliminar" gets the release glyph.
    label = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
    if (label.contains("retirar") || label.contains("liberar")
        || label.contains("guardar")) return "gui/menus/release";
    if (label.contains("desmontar") || label.contains("eliminar")
        || label.contains("borrar") || label.contains("cancelar")
        || label.contains("limpiar")) return "gui/menus/remove";
    if (label.contains("asignar") || label.contains("añadir")) return "gui/menus/assign";
    if (label.contains("reparar") || label.contains("refrescar")) return "gui/menus/repair";
    ResourceLocation item = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    // Any other palforge item uses a texture named after its own id; spawn eggs are excluded
    // because their portrait is drawn earlier.
    if (item.m_135827_().equals("palforge")
        && !item.m_135815_().endsWith("_spawn_egg")) return "item/" + item.m_135815_();
    if (stack.m_150930_(Items.f_42412_)) return "gui/menus/arrow";
    if (stack.m_150930_(Items.f_42517_) || stack.m_150930_(Items.f_42614_)) return "item/paldeck";
    if (stack.m_150930_(Items.f_42009_) || stack.m_150930_(Items.f_42768_)
        || stack.m_150930_(Items.f_42108_)) return "item/palbox";
    if (stack.m_150930_(Items.f_42676_) || stack.m_150930_(Items.f_42522_)) return "item/world_map";
    if (stack.m_150930_(Items.f_42616_) || stack.m_150930_(Items.f_42417_)
        || stack.m_150930_(Items.f_42587_)) return "item/gold_coin";
    if (stack.m_150930_(Items.f_42656_) || stack.m_150930_(Items.f_42655_)) return "gui/menus/base_workers";
    if (stack.m_150930_(Items.f_41960_) || stack.m_150930_(Items.f_41962_)) return "gui/menus/handiwork";
    if (stack.m_150930_(Items.f_42127_) || stack.m_150930_(Items.f_42497_)) return "gui/menus/remove";
    if (stack.m_150930_(Items.f_42612_) || stack.m_150930_(Items.f_42545_)) return "item/pal_sphere";
    if (stack.m_150930_(Items.f_42385_)) return "gui/menus/base_stone";
    if (stack.m_150930_(Items.f_42518_)) return "gui/menus/assign";
    return "gui/menus/unknown_item";
  }

  void drawIcon(GuiGraphics g, int visualSlot, ItemStack stack, int x, int y, int size) {
    CompoundTag presentation = PalMenuModel.data(stack);
    if (presentation != null && presentation.m_128425_("groveWoodIndex", 3)) {
      int wood = presentation.m_128451_("groveWoodIndex");
      // Indices outside 0..11 skip the sheet and fall through to the portrait or glyph path.
      if (wood >= 0 && wood < 12) {
        ResourceLocation sheet = new ResourceLocation("palforge",
            "textures/block/base/logging_site.saplings.png");
        // The grove sheet holds a 4x3 grid of 16 px saplings on an 18 px
        // stride, offset by a 1 px gutter.
        g.m_280411_(sheet, x, y, size, size, 1 + 18 * (wood % 4), 1 + 18 * (wood / 4),
            16, 16, 512, 512);
        return;
      }
    }
    // An authored icon wins over a portrait, so pal stacks can carry a custom glyph.
    if (authoredIcon(stack).isEmpty() && portraitData(stack) != null) {
      drawPortrait(g, stack, x, y, size);
      return;
    }
    String path = iconPath(visualSlot, stack);
    ResourceLocation texture = new ResourceLocation("palforge", "textures/" + path + ".png");
    int width = 16;
    int height = 16;
    // These glyphs are drawn at their native size, so the source region and texture size are set
    // to match. The full image is then stretched to size x size; the arrow is 16 wide and 13 tall.
    if (path.endsWith("/base_workers")) width = height = 8;
    else if (path.endsWith("/base_work")) width = height = 10;
    else if (path.endsWith("/base_stone")) width = height = 12;
    else if (path.endsWith("/base_home")) width = height = 14;
    else if (path.endsWith("/arrow")) height = 13;
    g.m_280411_(texture, x, y, size, size, 0f, 0f, width, height, width, height);
  }
}
