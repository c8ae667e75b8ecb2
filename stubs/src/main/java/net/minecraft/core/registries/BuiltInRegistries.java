// Stand-in for Minecraft's BuiltInRegistries (the static registries; content classes register into them).
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Holds only ten static registries and never freezes them, so content can still be registered
 * after bootstrap; Minecraft freezes its built-in registries at the end of bootstrap, and later
 * registration fails there.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    /** ITEM (defaults to minecraft:air) */
    public static final MappedRegistry<Item> f_257033_ = add(Registries.f_256913_, "air");
    /** BLOCK (defaults to minecraft:air) */
    public static final MappedRegistry<Block> f_256975_ = add(Registries.f_256747_, "air");
    /** ENTITY_TYPE (defaults to minecraft:pig) */
    public static final MappedRegistry<EntityType<?>> f_256780_ = add(Registries.f_256939_, "pig");
    /** PARTICLE_TYPE */
    public static final MappedRegistry<ParticleType<?>> f_257034_ = add(Registries.f_256890_, null);
    /** SOUND_EVENT */
    public static final MappedRegistry<SoundEvent> f_256894_ = add(Registries.f_256840_, null);
    /** BLOCK_ENTITY_TYPE */
    public static final MappedRegistry<BlockEntityType<?>> f_257049_ = add(Registries.f_256922_, null);
    /** FEATURE */
    public static final MappedRegistry<Feature<?>> f_256810_ = add(Registries.f_256833_, null);
    public static final MappedRegistry<MenuType<?>> MENU = add(Registries.MENU, null);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT, null);
    public static final MappedRegistry<Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE, null);

    private static <T> MappedRegistry<T> add(ResourceKey<? extends Registry<T>> key, String defaultId) {
        MappedRegistry<T> reg = new MappedRegistry<>(key, defaultId == null ? null : new ResourceLocation("minecraft", defaultId));
        ALL.put(key, reg);
        return reg;
    }

    /** The static registry with this key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) { return ALL.get(key); }

    /** Loads the vanilla content classes so their constants are registered (call once at start-up). */
    public static void bootstrap() {
        for (String name : new String[] {
                "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.level.block.entity.BlockEntityType",
                "net.minecraft.world.inventory.MenuType"}) {
            // A content class that is not on the class path is skipped without error, while in
            // Minecraft all of these classes exist and are initialized during bootstrap.
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // content class not provided by the stand-in
            }
        }
    }
}
