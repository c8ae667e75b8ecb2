// Stand-in for Minecraft's MappedRegistry (ordered id <-> value map with tag sets; optional default id).
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Entries can be added at any time and get no numeric ids, unlike Minecraft's MappedRegistry,
 * which is frozen after bootstrap and then refuses new entries. The optional default id gives the
 * fallback that Minecraft keeps in DefaultedMappedRegistry.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** With a default id: get(unknown id) returns the value registered under it (like a DefaultedRegistry). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (value == null) throw new NullPointerException("null value for " + id);
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        Holder.Reference<T> ref = new Holder.Reference<>(this, ResourceKey.m_135785_(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return value;
    }

    @Override public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref != null) return ref.key().m_135782_();
        return defaultId;
    }

    @Override public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.m_203334_();
    }

    @Override public Optional<T> m_6612_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.m_203334_());
    }

    @Override public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    @Override public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(byId.get(k.m_135782_()));
    }

    @Override public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        return getHolder(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }

    @Override public HolderLookup.RegistryLookup<T> m_255303_() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k) { return getHolder(k); }
        };
    }

    /** Puts values into a tag (the stand-in has no data-pack tag loading). */
    @SafeVarargs
    public final void addToTag(TagKey<T> tag, T... values) {
        Set<T> set = tags.computeIfAbsent(tag, t -> new LinkedHashSet<>());
        Collections.addAll(set, values);
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    public int size() { return byId.size(); }

    public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::m_203334_); }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
