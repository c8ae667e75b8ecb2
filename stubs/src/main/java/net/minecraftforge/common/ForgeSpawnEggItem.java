// Stand-in for Forge's ForgeSpawnEggItem (a spawn egg whose mob type is looked up lazily, after registration).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

public class ForgeSpawnEggItem extends SpawnEggItem {
    private static final List<ForgeSpawnEggItem> MOD_EGGS = new ArrayList<>();

    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor,
                             Item.Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
        MOD_EGGS.add(this);
    }

    @Override
    public EntityType<?> getType() {
        return typeSupplier.get();
    }

    /** The egg of an entity type among the mod eggs, or null. */
    public static SpawnEggItem fromEntityType(EntityType<?> type) {
        for (ForgeSpawnEggItem egg : MOD_EGGS) {
            if (egg.getType() == type) return egg;
        }
        return SpawnEggItem.byId(type);
    }
}
