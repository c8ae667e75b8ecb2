// Stand-in for Minecraft's RegistryAccess (finds a registry by its key; backed by BuiltInRegistries plus extras).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    public RegistryAccess() {}

    /** Adds a registry (e.g. a level's dynamic registry such as damage types or biomes). */
    public <T> void add(Registry<T> registry) { registries.put(registry.key(), registry); }

    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> own = registries.get(key);
        if (own != null) return Optional.of((Registry<T>) own);
        return Optional.ofNullable((Registry<T>) BuiltInRegistries.byKey(key));
    }

    /** registryOrThrow */
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
