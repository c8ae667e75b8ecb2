// Stand-in for Minecraft's Registry (id <-> value table; MappedRegistry is the implementation).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** getKey(value) */
    ResourceLocation m_7981_(T value);

    /** get(id): null when absent (or the default value of a defaulted registry). */
    T m_7745_(ResourceLocation id);

    /** getOptional(id) */
    Optional<T> m_6612_(ResourceLocation id);

    /** containsKey(id) */
    boolean m_7804_(ResourceLocation id);

    /** keySet */
    Set<ResourceLocation> m_6566_();

    Optional<ResourceKey<T>> getResourceKey(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    /** getHolderOrThrow */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    /** asLookup */
    HolderLookup.RegistryLookup<T> m_255303_();

    /** Registers a value under an id and returns it (stand-in registration entry point). */
    <V extends T> V register(ResourceLocation id, V value);

    /** register(registry, id, value) */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }
}
