// Stand-in for Minecraft's MenuType (kinds of menus; the generic chest types are created here).
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>("generic_9x3", ChestMenu::threeRows);
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>("generic_9x6", ChestMenu::sixRows);

    private final ResourceLocation id;
    private final MenuSupplier<T> constructor;

    /**
     * Minecraft's MenuType keeps no id of its own, since only the registry holds it, but this stub
     * stores one.
     */
    public MenuType(ResourceLocation id, MenuSupplier<T> constructor) {
        this.id = id;
        this.constructor = constructor;
    }

    private MenuType(String path, MenuSupplier<T> constructor) {
        this(new ResourceLocation("minecraft", path), constructor);
        BuiltInRegistries.MENU.register(id, this);
    }

    @Override
    public String toString() {
        return id.toString();
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
