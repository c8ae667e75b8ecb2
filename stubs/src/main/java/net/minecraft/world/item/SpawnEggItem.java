// Stand-in for Minecraft's SpawnEggItem (an item that names the mob type it spawns and its two colours).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final int backgroundColor;
    private final int highlightColor;
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        if (defaultType != null) BY_ID.put(defaultType, this);
    }

    /** The mob type this egg spawns (Forge's hook, which its lazily typed egg overrides). */
    protected EntityType<?> getDefaultType() {
        return defaultType;
    }

    /** As the game's spawn egg used on a block: the mob appears on the clicked face, and one egg is used. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // Always beside the clicked face; the game spawns inside passable blocks and sets spawners
        // instead.
        BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
        Entity entity = getDefaultType().m_20615_(level);
        if (entity == null) return InteractionResult.FAIL;
        entity.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, context.m_43723_() == null ? 0F : context.m_43723_().m_146908_() + 180F, 0F);
        if (entity instanceof Mob mob) mob.m_6518_(level, new DifficultyInstance(), MobSpawnType.SPAWN_EGG, null, null);
        if (!level.m_7967_(entity)) return InteractionResult.FAIL;
        context.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
