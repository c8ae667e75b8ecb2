// Stand-in for Minecraft's CreativeModeTabs (keys of the vanilla creative tabs the mod fills).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<Registry<CreativeModeTab>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "creative_mode_tab"));
    /** COMBAT */
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("combat");
    /** INGREDIENTS */
    public static final ResourceKey<CreativeModeTab> f_256968_ = key("ingredients");
    /** SPAWN_EGGS */
    public static final ResourceKey<CreativeModeTab> f_256731_ = key("spawn_eggs");

    private static ResourceKey<CreativeModeTab> key(String id) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", id));
    }
}
