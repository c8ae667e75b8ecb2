// Stand-in for Minecraft's Holder (a registry entry: value, key and tags).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    /** is(TagKey) */
    boolean m_203656_(TagKey<T> tag);

    /** A registered entry; tags are looked up in the owning registry. */
    class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        public Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner; this.key = key; this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public boolean m_203656_(TagKey<T> tag) { return owner.isInTag(tag, value); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
