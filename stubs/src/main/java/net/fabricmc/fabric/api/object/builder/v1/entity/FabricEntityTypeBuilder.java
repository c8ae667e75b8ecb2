// Stand-in for Fabric's FabricEntityTypeBuilder (builds an EntityType; the Mob builder also sets its spawn restriction).
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;

public class FabricEntityTypeBuilder<T extends Entity> {
    protected MobCategory spawnGroup;
    protected EntityType.EntityFactory<T> factory;
    protected EntityDimensions dimensions = EntityDimensions.m_20395_(-1.0F, -1.0F);
    protected int trackRange = 5;
    protected int trackedUpdateRate = 3;

    protected FabricEntityTypeBuilder(MobCategory spawnGroup, EntityType.EntityFactory<T> factory) {
        this.spawnGroup = spawnGroup;
        this.factory = factory;
    }

    public static <T extends net.minecraft.world.entity.Mob> Mob<T> createMob() {
        return new Mob<>(MobCategory.MISC, null);
    }

    public FabricEntityTypeBuilder<T> dimensions(EntityDimensions dimensions) {
        this.dimensions = dimensions;
        return this;
    }

    /**
     * Only the category, factory, size and tracking values reach the type here, while Fabric's
     * builder also carries flags such as fire immunity.
     */
    public EntityType<T> build() {
        return new EntityType<>(factory, spawnGroup, dimensions, trackRange, trackedUpdateRate);
    }

    public static class Mob<T extends net.minecraft.world.entity.Mob> extends FabricEntityTypeBuilder<T> {
        private SpawnPlacements.Type restrictionLocation;
        private Heightmap.Types restrictionHeightmap;
        private SpawnPlacements.SpawnPredicate<T> spawnPredicate;

        protected Mob(MobCategory spawnGroup, EntityType.EntityFactory<T> factory) {
            super(spawnGroup, factory);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <N extends T> Mob<N> entityFactory(EntityType.EntityFactory<N> factory) {
            this.factory = (EntityType.EntityFactory) factory;
            return (Mob<N>) this;
        }

        public Mob<T> spawnGroup(MobCategory group) {
            this.spawnGroup = group;
            return this;
        }

        @Override
        public Mob<T> dimensions(EntityDimensions dimensions) {
            super.dimensions(dimensions);
            return this;
        }

        public Mob<T> spawnRestriction(SpawnPlacements.Type location, Heightmap.Types heightmap,
                                       SpawnPlacements.SpawnPredicate<T> spawnPredicate) {
            this.restrictionLocation = location;
            this.restrictionHeightmap = heightmap;
            this.spawnPredicate = spawnPredicate;
            return this;
        }

        @Override
        public EntityType<T> build() {
            EntityType<T> type = super.build();
            if (spawnPredicate != null) {
                SpawnPlacements.register(type, restrictionLocation, restrictionHeightmap, spawnPredicate);
            }
            return type;
        }
    }
}
