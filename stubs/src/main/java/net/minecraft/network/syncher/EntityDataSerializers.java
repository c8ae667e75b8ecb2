// Stand-in for Minecraft's EntityDataSerializers (the value types the mod synchs).
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

/**
 * This stub's simple() drops the writers and readers given here, so no value is ever written or
 * read, unlike the game's serializers.
 */
public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.simple((b, v) -> b.m_130130_(v), b -> b.m_130242_());
    /** LONG */
    public static final EntityDataSerializer<Long> f_244073_ = EntityDataSerializer.simple((b, v) -> b.writeLong(v), b -> b.readLong());
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.simple((b, v) -> b.writeFloat(v), b -> b.readFloat());
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.simple((b, v) -> b.writeUtf(v), b -> b.readUtf());
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.simple((b, v) -> b.writeBoolean(v), b -> b.readBoolean());
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.simple((b, v) -> {
        b.writeBoolean(v.isPresent());
        v.ifPresent(b::m_130077_);
    }, b -> b.readBoolean() ? Optional.of(b.m_130259_()) : Optional.empty());
}
