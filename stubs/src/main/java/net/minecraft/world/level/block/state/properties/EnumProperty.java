// Stand-in for Minecraft's EnumProperty (a subset of an enum's constants, named by toString).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        if (values.isEmpty()) throw new IllegalArgumentException("No values for " + name);
        this.values = List.copyOf(values);
    }

    @Override public Collection<T> getPossibleValues() { return values; }
    /**
     * Names come from toString here, while Minecraft's EnumProperty names each constant by its
     * serialized name.
     */
    @Override public String getName(T value) { return value.toString(); }
    @Override public Optional<T> getValue(String text) {
        for (T v : values) if (getName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }
}
