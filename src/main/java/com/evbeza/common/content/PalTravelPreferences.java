/*
 * Stores a player's travel bookmarks, a custom name and a favorite flag for each destination UUID,
 * in a compound under the trainer's feature data, along with a revision counter. read parses that
 * compound and rejects any malformed shape, duplicate id or uncleaned name by throwing, and get
 * applies it to a player's trainer snapshot. favorite and rename both go through change, which
 * first checks that the destination is discovered. Inside a TrainerData update, change then
 * re-reads the book, requires the caller's revision to match, prunes undiscovered ids and applies
 * the edit. It writes the entries back sorted by id with the revision raised by one. Callers must
 * therefore pass the revision of the last book they read, and any write made in between makes
 * their call fail as stale.
 */
package com.evbeza.common.content;

import com.evbeza.common.collection.TrainerData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PalTravelPreferences {
    /**
     * Key of the bookmark compound inside the trainer's feature tag.
     */
    private static final String KEY = "travelBookmarks";

    public record Entry(String name, boolean favorite) {}
    /**
     * A book with no stored entry for an id reports an empty name and no favorite, which is the
     * same state that change deletes instead of storing.
     */
    public record Book(long revision, Map<UUID, Entry> entries) {
        public Entry entry(UUID id) { return entries.getOrDefault(id, new Entry("", false)); }
    }
    private PalTravelPreferences() {}
    public static Book read(TrainerData.Trainer trainer) {
        // A trainer with no bookmarks yet reads as revision 0, so the first edit must be made with
        // revision 0.
        if (!trainer.features.m_128441_(KEY)) return new Book(0L, Map.of());
        // NBT type ids: 1 byte, 4 long, 8 string, 9 list, 10 compound
        if (!trainer.features.m_128425_(KEY, 10))
            throw new IllegalStateException("evbeza.travel.invalid_preferences");
        var root = trainer.features.m_128469_(KEY);
        if (!root.m_128425_("revision", 4) || root.m_128454_("revision") < 0L ||
                !root.m_128425_("entries", 9))
            throw new IllegalStateException("evbeza.travel.invalid_preferences");
        var list = (ListTag) root.m_128423_("entries");
        // An empty list carries no element type, so the compound element check is only made when
        // the list has elements.
        if (!list.isEmpty() && list.m_7264_() != 10)
            throw new IllegalStateException("evbeza.travel.invalid_preferences");
        // At most PalTravelSearchRules.MAX_ENTRIES (256) bookmarks are accepted, matching the
        // number of slots the search buttons can address.
        if (list.size() > PalTravelSearchRules.MAX_ENTRIES)
            throw new IllegalStateException("evbeza.travel.invalid_preferences");
        var entries = new LinkedHashMap<UUID, Entry>();
        for (Tag value : list) {
            var tag = (CompoundTag) value;
            if (!tag.m_128403_("id") || !tag.m_128425_("name", 8) ||
                    !tag.m_128425_("favorite", 1))
                throw new IllegalStateException("evbeza.travel.invalid_preferences");
            // The favorite byte must be exactly 0 or 1; any other byte value is treated as corrupt
            // rather than as true.
            if (tag.m_128445_("favorite") != 0 && tag.m_128445_("favorite") != 1)
                throw new IllegalStateException("evbeza.travel.invalid_preferences");
            var name = PalTravelNameRules.clean(tag.m_128461_("name"));
            // A stored name must already be in cleaned form, and a second entry with the same id
            // makes put return the first, so duplicates are rejected.
            if (!name.equals(tag.m_128461_("name")) ||
                    entries.put(tag.m_128342_("id"), new Entry(name, tag.m_128471_("favorite"))) != null)
                throw new IllegalStateException("evbeza.travel.invalid_preferences");
        }
        return new Book(root.m_128454_("revision"), Map.copyOf(entries));
    }
    public static Book get(ServerPlayer player) {
        return read(TrainerData.get(player.f_8924_).snapshot(player.m_20148_()));
    }
    public static Component name(Book book, PalToolData.Statue statue) {
        var name = book.entry(statue.id()).name;
        // An empty custom name falls back to the coordinate-based default label.
        return name.isEmpty() ? defaultName(statue) : Component.m_237113_(name);
    }
    public static Component defaultName(PalToolData.Statue statue) {
        // Translatable label filled with the statue's x and z coordinates.
        return Component.m_237110_("evbeza.travel.statue", statue.pos().m_123341_(), statue.pos().m_123343_());
    }
    public static Book favorite(ServerPlayer player, UUID id, boolean favorite, long revision) {
        // A null name tells change to keep the current name.
        return change(player, id, null, favorite, revision);
    }
    public static Book rename(ServerPlayer player, UUID id, String name, long revision) {
        // The name is cleaned before storage, so read later accepts it; a null favorite keeps the
        // current flag.
        return change(player, id, PalTravelNameRules.clean(name), null, revision);
    }
    private static Book change(ServerPlayer player, UUID id, String name, Boolean favorite, long revision) {
        var discovered = PalToolData.get(player.f_8924_).discoveredIds(player.m_20148_());
        // Checked before entering the update, so edits to undiscovered destinations fail without
        // touching trainer data.
        if (!discovered.contains(id)) throw new IllegalStateException("evbeza.travel.destination_changed");
        return TrainerData.get(player.f_8924_).update(player.m_20148_(), trainer -> {
            var previous = read(trainer);
            // A mismatched revision means another write happened since the caller read the book;
            // Long.MAX_VALUE is refused because the revision could not be raised by one.
            if (previous.revision != revision || previous.revision == Long.MAX_VALUE)
                throw new IllegalStateException("evbeza.travel.stale");
            var entries = new LinkedHashMap<>(previous.entries);
            // Bookmarks for destinations the player no longer has discovered are dropped on every
            // successful edit.
            entries.keySet().retainAll(discovered);
            var current = previous.entry(id);
            var updated = new Entry(name == null ? current.name : name, favorite == null ? current.favorite : favorite);
            // An entry with an empty name and no favorite holds nothing beyond the default, so it
            // is removed to keep storage sparse.
            if (updated.name.isEmpty() && !updated.favorite) entries.remove(id);
            else entries.put(id, updated);
            // When nothing changed, the previous book is returned with its revision unchanged and
            // nothing is written.
            if (entries.equals(previous.entries)) return previous;
            var book = new Book(previous.revision + 1L, Map.copyOf(entries));
            var root = new CompoundTag();
            root.m_128356_("revision", book.revision);
            var list = new ListTag();
            // Sorting by UUID makes the stored list order the same regardless of map iteration
            // order.
            entries.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                var tag = new CompoundTag();
                tag.m_128362_("id", entry.getKey());
                tag.m_128359_("name", entry.getValue().name);
                tag.m_128379_("favorite", entry.getValue().favorite);
                list.add(tag);
            });
            root.m_128365_("entries", list);
            trainer.features.m_128365_(KEY, root);
            return book;
        });
    }
}
