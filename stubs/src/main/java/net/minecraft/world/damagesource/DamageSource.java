// Stand-in for Minecraft's DamageSource (a damage type with the causing and the direct entity).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    private DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    /** getEntity: who caused the damage (the shooter of a projectile). */
    public Entity m_7639_() { return this.causingEntity; }

    /** getDirectEntity: what hit (the projectile itself). */
    public Entity m_7640_() { return this.directEntity; }

    /** getMsgId */
    public String m_19385_() { return this.type.m_203334_().msgId(); }

    /** is(tag) */
    public boolean m_269533_(TagKey<DamageType> tag) { return this.type.m_203656_(tag); }

    /** is(key) */
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return this.type.m_203543_().map(k -> k.m_135782_().equals(key.m_135782_())).orElse(false);
    }

    /** Damage that ignores invulnerability (the kill command, the void). */
    public boolean isCreativeOrKill() {
        return this.m_269533_(DamageTypeTags.f_268738_) || this.m_276093_(DamageTypes.GENERIC_KILL);
    }

    @Override
    public String toString() { return "DamageSource (" + this.m_19385_() + ")"; }
}
