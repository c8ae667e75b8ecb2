// Stand-in launcher part: Forge's loading and event firing (mod bus during loading, the game bus afterwards).
package net.minecraft.server.launch;

import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class ForgeLoader extends Loader {
    private final List<IEventBus> modBuses = new ArrayList<>();
    private final List<Object> mods = new ArrayList<>();

    @Override
    public String name() {
        return "forge";
    }

    private static IEventBus gameBus() {
        return MinecraftForge.EVENT_BUS;
    }

    private void postToMods(net.minecraftforge.eventbus.api.Event event) {
        for (IEventBus bus : modBuses) bus.post(event);
    }

    @Override
    public void load(boolean client) throws Exception {
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        List<String> modAnnotated = ModMetadata.classesMentioning("Lnet/minecraftforge/fml/common/Mod;");
        List<String> subscribers = ModMetadata.classesMentioning("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;");
        for (String modId : ModMetadata.forgeModIds()) {
            Class<?> entry = null;
            for (String name : modAnnotated) {
                Class<?> c = ModMetadata.peek(name);
                Mod mod = c == null ? null : c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) entry = c;
            }
            if (entry == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class on the classpath");
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
            FMLJavaModLoadingContext.setCurrent(context);
            modBuses.add(context.getModEventBus());
            var constructor = entry.getDeclaredConstructor();
            constructor.setAccessible(true);
            mods.add(constructor.newInstance());
            for (String name : subscribers) {
                Class<?> c = ModMetadata.peek(name);
                Mod.EventBusSubscriber sub = c == null ? null : c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))) continue;
                if (!Arrays.asList(sub.value()).contains(dist)) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? context.getModEventBus() : gameBus()).register(c);
            }
            System.out.println("[forge] constructed " + entry.getName() + " for mod " + modId);
        }
        fireRegistries();
        fireAttributes();
        fireSpawnPlacements();
        fireCreativeTabs();
    }

    /** One RegisterEvent per registry, in the game's registry order (blocks before items, types before users). */
    private void fireRegistries() {
        // Only these ten registries get a RegisterEvent here, skipping any that byKey cannot find,
        // where Forge posts one for every registry, modded ones included.
        List<ResourceKey<? extends Registry<?>>> order = List.of(Registries.f_256840_, Registries.MOB_EFFECT,
                Registries.f_256747_, Registries.f_256939_, Registries.f_256913_, Registries.f_256890_,
                Registries.f_256922_, Registries.MENU, Registries.ATTRIBUTE, Registries.f_256833_);
        for (ResourceKey<? extends Registry<?>> key : order) {
            Registry<?> registry = BuiltInRegistries.byKey(key);
            if (registry == null) continue;
            postToMods(new RegisterEvent(key, registry));
        }
    }

    private void fireAttributes() {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> map = new LinkedHashMap<>();
        postToMods(new EntityAttributeCreationEvent(map));
        map.forEach(DefaultAttributes::put);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fireSpawnPlacements() {
        SpawnPlacementRegisterEvent event = new SpawnPlacementRegisterEvent();
        postToMods(event);
        event.getEntries().forEach((type, e) ->
                SpawnPlacements.register((EntityType) type, e.placement(), e.heightmap(), (SpawnPlacements.SpawnPredicate) e.predicate()));
    }

    private void fireCreativeTabs() {
        for (ResourceKey<CreativeModeTab> key : creativeTabKeys()) {
            List<ItemStack> entries = new ArrayList<>();
            postToMods(new BuildCreativeModeTabContentsEvent(key, entries));
            creativeTabs.put(key, entries);
        }
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The selection is always DEDICATED here, where Forge passes INTEGRATED on an integrated
        // server.
        gameBus().post(new RegisterCommandsEvent(dispatcher, Commands.CommandSelection.DEDICATED, new CommandBuildContext() { }));
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        ForgeBiomeModifiers.apply();
        gameBus().post(new ServerAboutToStartEvent(server));
        gameBus().post(new ServerStartingEvent(server));
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        gameBus().post(new ServerStartedEvent(server));
    }

    @Override
    public void serverTickStart(MinecraftServer server) {
        // haveTime is always true here, where Forge passes the server's own check of whether time
        // is left in the tick.
        gameBus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
    }

    @Override
    public void serverTickEnd(MinecraftServer server) {
        gameBus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
    }

    @Override
    public void playerLoggedIn(ServerPlayer player) {
        gameBus().post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLoggedOut(ServerPlayer player) {
        gameBus().post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void playerRespawned(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        // endConquered is always false here, where Forge passes true when the player comes back
        // from the End.
        gameBus().post(new PlayerEvent.PlayerRespawnEvent(newPlayer, false));
    }

    @Override
    public void playerChangedDimension(ServerPlayer player, ServerLevel from, ServerLevel to) {
        gameBus().post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.m_46472_(), to.m_46472_()));
    }

    @Override
    public InteractionResult useBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit);
        // Only cancellation counts here: the event's useBlock and useItem results, which Forge
        // consults when the event is not canceled, have no effect.
        return gameBus().post(event) ? event.getCancellationResult() : null;
    }

    @Override
    public InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        return gameBus().post(event) ? event.getCancellationResult() : null;
    }

    @Override
    public InteractionResult interactEntity(ServerPlayer player, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, target);
        return gameBus().post(event) ? event.getCancellationResult() : null;
    }

    @Override
    public boolean attackEntity(ServerPlayer player, Entity target) {
        return !gameBus().post(new AttackEntityEvent(player, target));
    }

    @Override
    public boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        return !gameBus().post(new LivingAttackEvent(entity, source, amount));
    }

    @Override
    public float damageAmount(LivingEntity entity, DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(entity, source, amount);
        return gameBus().post(event) ? 0.0F : event.getAmount();
    }

    @Override
    public boolean blockPlaced(Level level, BlockPos pos, BlockState placed, BlockState placedAgainst, Entity entity) {
        return !gameBus().post(new BlockEvent.EntityPlaceEvent(level, pos, placed, placedAgainst, entity));
    }

    @Override
    public boolean blockBreaking(Level level, ServerPlayer player, BlockPos pos, BlockState state) {
        return !gameBus().post(new BlockEvent.BreakEvent(level, pos, state, player));
    }

    @Override
    public void blockBroken(Level level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        gameBus().post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        gameBus().post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
