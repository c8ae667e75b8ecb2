// Stand-in for Minecraft's EntityDataSerializer (how one synched value type is written, read and copied).
package net.minecraft.network.syncher;

import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> simple(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        // Drops writer and reader, unlike Minecraft, whose serializer uses them.
        return new EntityDataSerializer<>() {
        };
    }
}
