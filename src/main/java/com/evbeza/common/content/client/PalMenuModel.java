/*
 * Wraps a container menu on the client and reads its first 54 slots to decide which kind of screen
 * to show, which slots are actions, searchable entries or context, and what lore each slot has.
 * The kind comes from PalMenuTitles.kind when that string names an enum constant, and otherwise
 * from matching the title text. Per-slot details come from an EvbezaUi tag on each stack, with
 * title and item checks used when the tag is absent. refresh keeps the cached lore in step with
 * the slots; lore, tooltip and matching read only that cache.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.content.PalMenuTitles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Client-side view of a server-authored menu. */
final class PalMenuModel {
    private final AbstractContainerMenu menu;
    private final String title;
    private final Kind kind;

    enum Kind {
        PALBOX, STATION, MERCHANT, DECK, SPECIES, TEAM, PAL_DETAIL, BASE, COLLECTION,
        ATLAS, DECISION, GENERIC, RADIAL, TRAVEL, RENAME, COMPASS
    }
    /**
     * One entry per slot index, 54 in all, filled with empty lists before the first refresh so
     * lore() can index any slot.
     */
    private final List<List<String>> lore = new ArrayList<>(54);
    /**
     * Last seen lore tag per slot, compared on each refresh so unchanged lore is not decoded
     * again.
     */
    private final ListTag[] loreSources = new ListTag[54];

    PalMenuModel(AbstractContainerMenu menu, Component component) {
        this.menu = menu;
        this.title = component.getString();
        String protocol = PalMenuTitles.kind(component);
        Kind parsed;
        try {
            // An empty or unknown protocol string makes valueOf throw, which sends the title
            // through classify.
            parsed = Kind.valueOf(protocol.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            parsed = classify(title);
        }
        this.kind = parsed;
        for (int i = 0; i < 54; i++) lore.add(List.of());
        refresh();
    }

    static boolean accepts(String title) {
        // Prefix test only, so every subtitle such as any 'Palbox · ...' title also passes.
        return title.startsWith("Palbox") || title.startsWith("Paldeck")
                || title.startsWith("Mercader Pal") || title.startsWith("Taller")
                || title.startsWith("Instalación") || title.startsWith("Ficha de ")
                || title.startsWith("Mi equipo") || title.startsWith("Atlas")
                || title.startsWith("Opciones del Atlas") || title.startsWith("Marca del Atlas")
                || title.startsWith("Viaje rápido") || title.startsWith("Potenciar captura");
    }

    static boolean accepts(Component title) {
        return !PalMenuTitles.kind(title).isEmpty()
                || accepts(title.getString());
    }

    private static Kind classify(String title) {
        // Checked first, so a title containing a decision word is a DECISION whatever prefix it
        // has.
        if (title.contains("Confirmar") || title.contains("Cancelar encargo")
                || title.contains("Desvincular") || title.contains("Limpiar marcas")
                || title.equals("Potenciar captura")) return Kind.DECISION;
        if (title.equals("Palbox")) return Kind.PALBOX;
        if (title.startsWith("Instalación · ")) return Kind.STATION;
        if (title.startsWith("Mercader Pal")) return Kind.MERCHANT;
        if (title.equals("Paldeck")) return Kind.DECK;
        if (title.startsWith("Paldeck · ")) return Kind.SPECIES;
        if (title.equals("Mi equipo")) return Kind.TEAM;
        if (title.startsWith("Ficha de ")) return Kind.PAL_DETAIL;
        if (title.equals("Palbox · Mi base")) return Kind.BASE;
        if (title.startsWith("Palbox · Habilidades de ") || title.startsWith("Palbox · Trabajadores")
                || title.equals("Palbox · Instalaciones") || title.equals("Palbox · Talleres")
                || title.equals("Taller · Recetas") || title.equals("Palbox · Parcelas")
                || title.equals("Palbox · Cultivos")) return Kind.COLLECTION;
        if (title.equals("Atlas de Evbeza")) return Kind.ATLAS;
        return Kind.GENERIC;
    }

    Kind kind() { return kind; }

    String title() { return title; }

    String collectionType() {
        // A collectionType from slot 4 counts only if it is in the known set; otherwise the title
        // decides, and any unmatched title yields 'stations'.
        CompoundTag context = data(slot(4));
        String type = context == null ? "" : context.m_128461_("collectionType");
        if (Set.of("workers", "stations", "workshops", "recipes", "farms", "crops", "skills", "grove").contains(type)) return type;
        if (title.startsWith("Palbox · Trabajadores")) return "workers";
        if (title.startsWith("Palbox · Habilidades de ")) return "skills";
        if (title.equals("Taller · Recetas")) return "recipes";
        return "stations";
    }

    String intent(int index) {
        CompoundTag data = data(slot(index));
        // 8 = string tag
        if (data != null && data.m_128425_("intent", 8)) return data.m_128461_("intent");
        // Fallback when no intent string is tagged; an empty result means the slot has no intent.
        if (slot(index).m_41786_().m_214077_() instanceof TranslatableContents text && text.m_237508_().endsWith(".close")) return "close";
        return "";
    }

    boolean searchable() {
        return kind == Kind.DECK || kind == Kind.COLLECTION || kind == Kind.PALBOX;
    }

    /** Occupied species cells in slot order. */
    List<Integer> deckEntries() {
        List<Integer> out = new ArrayList<>();
        // Covers slots 9 to 44, thirty-six cells in all.
        for (int i = 9; i <= 44; i++) if (!slot(i).m_41619_()) out.add(i);
        return out;
    }

    int deckNumber(int slot) {
        CompoundTag data = data(slot(slot));
        // 3 = int tag
        return data != null && data.m_128425_("deckIndex", 3)
                ? data.m_128451_("deckIndex") : slot - 8;
    }

    /**
     * Indexes below 0, above 53 or past the menu's slot count return ItemStack.f_41583_ instead of
     * throwing.
     */
    ItemStack slot(int index) { return index >= 0 && index < Math.min(54, menu.f_38839_.size())
            ? menu.f_38839_.get(index).m_7993_() : ItemStack.f_41583_; }

    /** Decodes lore only when a slot's display lore changes; safe to call every frame. */
    void refresh() {
        for (int i = 0; i < 54; i++) {
            CompoundTag display = slot(i).m_41737_("display");
            ListTag source = display == null ? null : display.m_128437_("Lore", 8);
            // Skips slots whose lore tag equals the saved one; two nulls are equal, so slots
            // without lore are skipped after the first pass.
            if (Objects.equals(source, loreSources[i])) continue;
            loreSources[i] = source == null ? null : source.m_6426_();
            List<String> lines = new ArrayList<>();
            // Each line is parsed separately, so a line that fails to parse is dropped and the
            // rest are kept.
            if (source != null) for (int j = 0; j < source.size(); j++) try {
                Component line = Component.Serializer.m_130701_(source.m_128778_(j));
                if (line != null) lines.add(line.getString());
            } catch (RuntimeException ignored) { }
            lore.set(i, List.copyOf(lines));
        }
    }

    String lore(int slot, int index) {
        if (slot < 0 || slot >= lore.size() || index < 0) return "";
        List<String> source = lore.get(slot);
        return index < source.size() ? source.get(index) : "";
    }

    List<String> tooltip(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        lines.add(stack.m_41786_().getString());
        // Compares by identity, so only the exact stack held by a slot gains lore; any other stack
        // yields just its name.
        for (int i = 0; i < 54; i++) if (slot(i) == stack) { lines.addAll(lore.get(i)); break; }
        return lines;
    }

    int contextSlot() {
        // Merchants use slot 40 when filled, else 0; decisions use 22 when 4 is empty and 22 is
        // filled; every other case uses 4, or 0 when 4 is empty.
        if (kind == Kind.MERCHANT) return !slot(40).m_41619_() ? 40 : 0;
        if (kind == Kind.DECISION && slot(4).m_41619_() && !slot(22).m_41619_()) return 22;
        return !slot(4).m_41619_() ? 4 : 0;
    }

    /** Occupied action controls in row-major order. */
    List<Integer> actions() {
        List<Integer> out = new ArrayList<>();
        int context = contextSlot();
        for (int i = 0; i < 54; i++) {
            // Besides the context and empty slots, merchants hide 0, 8 and 40, and every other
            // kind hides 4, so slot 4 can be an action only on merchant screens.
            if (i == context || slot(i).m_41619_()) continue;
            if (kind == Kind.MERCHANT && (i == 0 || i == 8 || i == 40)) continue;
            if (i == 4 && kind != Kind.MERCHANT) continue;
            out.add(i);
        }
        return out;
    }

    List<Integer> matching(List<Integer> slots, String query) {
        // A blank query returns the given list itself, not a filtered copy.
        if (query.isBlank()) return slots;
        String needle = query.strip().toLowerCase(Locale.ROOT);
        // The '#' is stripped only for the number test; name and lore tests use the full needle.
        String number = needle.startsWith("#") ? needle.substring(1) : needle;
        return slots.stream().filter(slot -> {
            String name = slot(slot).m_41786_().getString().toLowerCase(Locale.ROOT);
            // For deck entry 7, the queries '7', '#7', '07' and '#07' all match.
            if (kind == Kind.DECK && (Integer.toString(deckNumber(slot)).equals(number)
                    || String.format(Locale.ROOT, "%02d", deckNumber(slot)).equals(number))) return true;
            if (name.contains(needle)) return true;
            // Lore comes from the cache, so results reflect the last refresh.
            return lore.get(slot).stream().anyMatch(line -> line.toLowerCase(Locale.ROOT).contains(needle));
        }).toList();
    }

    static CompoundTag data(ItemStack stack) {
        return stack.m_41619_() ? null : stack.m_41737_("EvbezaUi");
    }

    /** Uses the server's action flag when present, otherwise falls back to item and name checks. */
    static boolean inactive(ItemStack stack) {
        if (stack.m_41619_()) return true;
        CompoundTag data = data(stack);
        // 1 = byte tag
        if (data != null && data.m_128425_("action", 1)) return !data.m_128471_("action");
        // Fallback: f_42127_ items are inactive, and f_42490_ items are inactive too unless their
        // name starts with 'Oficio:'; && binds tighter than ||.
        return stack.m_150930_(Items.f_42127_) || stack.m_150930_(Items.f_42490_) && !stack.m_41786_().getString().startsWith("Oficio:");
    }
}
