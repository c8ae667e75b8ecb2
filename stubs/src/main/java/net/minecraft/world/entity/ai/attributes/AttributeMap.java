// Stand-in for Minecraft's AttributeMap (a living entity's attribute instances, made from its supplier).
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /** The instance for this attribute, or null when the entity type does not have it. */
    public AttributeInstance getInstance(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null && supplier != null) {
            instance = supplier.createInstance(attribute);
            if (instance != null) attributes.put(attribute, instance);
        }
        return instance;
    }

    public double getValue(Attribute attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getValue();
    }
}
