// Stand-in for Minecraft's HolderGetter (looks holders up by key).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    /** get(ResourceKey) */
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);
}
