// Stand-in for Minecraft's DamageSources (makes damage sources from the level's damage-type registry).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        // A null access, or one without a damage-type registry, falls back to the built-in types
        // here; Minecraft's DamageSources uses registryOrThrow.
        this.damageTypes = registryAccess == null ? DamageTypes.registry()
                : registryAccess.<DamageType>registry(Registries.f_268580_).orElse(DamageTypes.registry());
    }

    /** The damage sources of a level (the built-in damage types when there is no level). */
    public static DamageSources of(Level level) {
        return new DamageSources(level == null ? null : level.m_9598_());
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(this.holder(key)); }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(this.holder(key), entity); }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(this.holder(key), direct, causing);
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // A key missing from this registry is looked up in the built-in registry instead of
        // failing as Minecraft's getHolderOrThrow does.
        return this.damageTypes.getHolder(key).map(h -> (Holder<DamageType>) h)
                .orElseGet(() -> DamageTypes.registry().m_246971_(key));
    }

    public DamageSource generic() { return this.source(DamageTypes.GENERIC); }

    public DamageSource magic() { return this.source(DamageTypes.MAGIC); }

    public DamageSource onFire() { return this.source(DamageTypes.f_268468_); }

    /** genericKill */
    public DamageSource m_287172_() { return this.source(DamageTypes.GENERIC_KILL); }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return this.source(DamageTypes.MOB_ATTACK, mob); }

    /** mobProjectile(projectile, shooter) */
    public DamageSource m_269299_(Entity projectile, LivingEntity shooter) {
        return this.source(DamageTypes.MOB_PROJECTILE, projectile, shooter);
    }

    public DamageSource playerAttack(Player player) { return this.source(DamageTypes.PLAYER_ATTACK, player); }
}
