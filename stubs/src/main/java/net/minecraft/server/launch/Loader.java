// Stand-in launcher part: one mod loader (Forge or Fabric) as the host sees it: it loads the mod's entry and fires
// the loader's events at the points where the game fires them.
package net.minecraft.server.launch;

import com.mojang.brigadier.CommandDispatcher;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public abstract class Loader {
    private static volatile Loader active;

    /** The contents of each creative tab, as the mod filled them when the loader built the tabs. */
    public final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs = new LinkedHashMap<>();

    public static Loader active() {
        return active;
    }

    public static void setActive(Loader loader) {
        active = loader;
    }

    public static Loader forName(String name) {
        return switch (name) {
            case "forge" -> new ForgeLoader();
            case "fabric" -> new FabricLoader();
            default -> throw new IllegalArgumentException("Unknown loader '" + name + "' (forge or fabric)");
        };
    }

    public abstract String name();

    /** Creates the mod's entry (and, with client, its client entry) and fires the loading events. */
    public abstract void load(boolean client) throws Exception;

    public abstract void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    public abstract void serverStarting(MinecraftServer server);

    public abstract void serverStarted(MinecraftServer server);

    public abstract void serverTickStart(MinecraftServer server);

    public abstract void serverTickEnd(MinecraftServer server);

    public abstract void playerLoggedIn(ServerPlayer player);

    public abstract void playerLoggedOut(ServerPlayer player);

    public abstract void playerRespawned(ServerPlayer oldPlayer, ServerPlayer newPlayer);

    public abstract void playerChangedDimension(ServerPlayer player, ServerLevel from, ServerLevel to);

    /** A right click on a block, before the block and the item act; a non-null result ends the click. */
    public abstract InteractionResult useBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hit);

    /** A right click with an item in the air; a non-null result ends the click. */
    public abstract InteractionResult useItem(ServerPlayer player, InteractionHand hand);

    /** A right click on an entity; a non-null result ends the click. */
    public abstract InteractionResult interactEntity(ServerPlayer player, Entity target, InteractionHand hand);

    /** A player's attack; false cancels it. */
    public abstract boolean attackEntity(ServerPlayer player, Entity target);

    /** At the start of a living entity's hurt; false cancels the damage. */
    public abstract boolean allowDamage(LivingEntity entity, DamageSource source, float amount);

    /** Just before damage is applied; the amount to apply (0 or less: none). */
    public abstract float damageAmount(LivingEntity entity, DamageSource source, float amount);

    /** A block placed by an entity (an item used on a block); false when a listener cancels the placement. */
    public abstract boolean blockPlaced(Level level, BlockPos pos, BlockState placed, BlockState placedAgainst, Entity entity);

    /** A player is about to break a block; false cancels it. */
    public abstract boolean blockBreaking(Level level, ServerPlayer player, BlockPos pos, BlockState state);

    /** A player broke a block (blockEntity is the one it had, or null). */
    public abstract void blockBroken(Level level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity);

    public abstract void serverStopping(MinecraftServer server);

    public abstract void serverStopped(MinecraftServer server);

    // ---- entry points for the game's own code (LivingEntity) ----

    /** LivingEntity.hurt asks this first: false when the loader's listeners cancel the damage. */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource source, float amount) {
        Loader loader = active;
        return loader == null || entity.m_9236_().f_46443_ || loader.allowDamage(entity, source, amount);
    }

    /** LivingEntity.actuallyHurt asks this for the amount to apply. */
    public static float onLivingHurt(LivingEntity entity, DamageSource source, float amount) {
        Loader loader = active;
        return loader == null || entity.m_9236_().f_46443_ ? amount : loader.damageAmount(entity, source, amount);
    }

    // ---- shared helpers ----

    /** The vanilla creative tab keys (the public ResourceKey<CreativeModeTab> constants of CreativeModeTabs). */
    @SuppressWarnings("unchecked")
    protected static List<ResourceKey<CreativeModeTab>> creativeTabKeys() {
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>();
        for (Field field : CreativeModeTabs.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != ResourceKey.class) continue;
            if (!(field.getGenericType() instanceof ParameterizedType type)
                    || type.getActualTypeArguments()[0] != CreativeModeTab.class) continue;
            try {
                keys.add((ResourceKey<CreativeModeTab>) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }
}
