// Stand-in for Minecraft's EntityType (factory, category, size; registered in BuiltInRegistries.ENTITY_TYPE).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** PLAYER */
    public static final EntityType<Player> f_20532_ = register("player",
            EntityType.Builder.<Player>createNothing(MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(32).m_20717_(2));
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(20));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            EntityType.Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(6).m_20717_(20));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            EntityType.Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F).m_20702_(10));

    static {
        DefaultAttributes.put(f_20532_, Player.createAttributes().m_22265_());
        DefaultAttributes.put(ARMOR_STAND, LivingEntity.createLivingAttributes().m_22265_());
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType.Builder<T> builder) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", id), builder.m_20712_(id));
    }

    /** create(level): a new entity of this type, or null when the type has no factory. */
    public T m_20615_(Level level) {
        return this.factory == null ? null : this.factory.create(this, level);
    }

    public MobCategory getCategory() { return this.category; }

    /** getDimensions */
    public EntityDimensions m_20680_() { return this.dimensions; }

    /** getDescriptionId: entity.<namespace>.<path> from the registry id. */
    public String m_20675_() {
        if (this.descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
            if (id == null) return "entity.unregistered_sadface";
            this.descriptionId = "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return this.descriptionId;
    }

    /** getDescription */
    public Component m_20676_() { return Component.m_237115_(this.m_20675_()); }

    public ResourceLocation getDefaultLootTable() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? null : new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    @Override
    public String toString() { return this.m_20675_(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of(factory, category) */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        /** sized(width, height) */
        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval */
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** build(id) */
        public EntityType<T> m_20712_(String id) {
            // This stub ignores the id argument. In Minecraft, build(id) uses the id to look up
            // the entity's data-fixer type when the entity is serialisable, and it passes more
            // builder settings to the EntityType than the factory, category, size, tracking range
            // and update interval used here.
            return new EntityType<>(this.factory, this.category, this.dimensions, this.clientTrackingRange, this.updateInterval);
        }
    }
}
