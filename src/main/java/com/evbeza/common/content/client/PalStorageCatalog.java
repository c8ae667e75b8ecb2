/*
 * Reads the pal stacks from a header's "storageItems" list, then returns them filtered by a search
 * string and sorted by a chosen mode, caching both steps. Decoding reruns only when the list
 * object differs by reference from the last one seen. Filtering and sorting rerun when the list,
 * the normalized query or the sort value changes, so repeated calls with equal input return the
 * same cached list.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.collection.PalDisplayNames;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

final class PalStorageCatalog {
    record Entry(int sourceIndex, int cell, ItemStack stack) {}
    private ListTag source; private List<Entry> entries = List.of();
    private String lastQuery = ""; private int lastSort = -1; private List<Entry> matches = List.of();

    List<Entry> matching(CompoundTag header, String query, int sort) {
        ListTag next = header == null ? null : header.m_128437_("storageItems", Tag.TAG_COMPOUND);
        boolean changed = next != source;
        if (changed) {
            source = next; List<Entry> decoded = new ArrayList<>();
            // Only the first 300 tags are decoded. Stacks without pal data are dropped, and a
            // missing "storageCell" falls back to the list index.
            if (next != null) for (int i = 0; i < Math.min(300, next.size()); i++) {
                ItemStack item = ItemStack.m_41712_(next.m_128728_(i)); CompoundTag pal = PalMenuIcons.palData(item);
                if (pal != null) decoded.add(new Entry(i, pal.m_128441_("storageCell") ? pal.m_128451_("storageCell") : i, item));
            }
            entries = List.copyOf(decoded);
        }
        String key = query.strip().toLowerCase(Locale.ROOT);
        if (changed || !key.equals(lastQuery) || sort != lastSort) {
            lastQuery = key; lastSort = sort;
            // Mode 1 sorts by display name, mode 2 by level from highest, and any other value by
            // cell.
            Comparator<Entry> order = switch (sort) {
                case 1 -> Comparator.comparing(PalStorageCatalog::name, String.CASE_INSENSITIVE_ORDER);
                case 2 -> Comparator.comparingInt((Entry entry) -> data(entry).m_128451_("level")).reversed();
                default -> Comparator.comparingInt(Entry::cell);
            };
            // Ties always fall back to list index, keeping order stable. The species match swaps
            // underscores for spaces but does not lowercase the species.
            matches = entries.stream().filter(entry -> key.isEmpty() || name(entry).toLowerCase(Locale.ROOT).contains(key)
                || data(entry).m_128461_("species").replace('_', ' ').contains(key)).sorted(order.thenComparingInt(Entry::sourceIndex)).toList();
        }
        return matches;
    }

    /**
     * Entries only hold stacks that had pal data, so callers here treat the result as non-null.
     */
    private static CompoundTag data(Entry entry) { return PalMenuIcons.palData(entry.stack()); }
    private static String name(Entry entry) { CompoundTag pal = data(entry); return PalDisplayNames.of(pal.m_128461_("species"),
        pal.m_128461_("name")).getString(); }
}
