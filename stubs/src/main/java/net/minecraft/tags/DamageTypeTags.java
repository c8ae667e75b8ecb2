// Stand-in for Minecraft's DamageTypeTags (damage-type tags the mod reads).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    /** IS_PROJECTILE */
    public static final TagKey<DamageType> f_268524_ = create("is_projectile");
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");

    private static TagKey<DamageType> create(String id) {
        return TagKey.create(Registries.f_268580_, new ResourceLocation("minecraft", id));
    }
}
