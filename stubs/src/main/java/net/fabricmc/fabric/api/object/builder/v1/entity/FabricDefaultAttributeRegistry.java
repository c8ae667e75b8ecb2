// Stand-in for Fabric's FabricDefaultAttributeRegistry (default attributes of a living entity type).
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        register(type, builder.m_22265_());
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier container) {
        if (DefaultAttributes.hasSupplier(type)) {
            System.err.println("[palforge-host] overriding existing default attributes of " + type);
        }
        DefaultAttributes.put(type, container);
    }
}
