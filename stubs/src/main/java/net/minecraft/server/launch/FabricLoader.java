// Stand-in launcher part: Fabric's loading (the "main" entrypoints of fabric.mod.json) and the Fabric API events
// fired where the game fires them.
package net.minecraft.server.launch;

import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.PlayChannels;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class FabricLoader extends Loader {
    @Override
    public String name() {
        return "fabric";
    }

    @Override
    public void load(boolean client) throws Exception {
        // Only the "main" entrypoints run here, even when client is true, where Fabric Loader also
        // runs the "client" entrypoints in a client environment.
        for (String name : ModMetadata.fabricEntrypoints("main")) {
            // Fabric Loader also accepts "Class::member" values naming a field or method, but here
            // the whole value is taken as a class name.
            Class<?> c = Class.forName(name, true, FabricLoader.class.getClassLoader());
            var constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            if (!(instance instanceof ModInitializer initializer)) {
                throw new IllegalStateException(name + " is listed as a main entrypoint but is no ModInitializer");
            }
            initializer.onInitialize();
            System.out.println("[fabric] initialized " + name);
        }
        for (ResourceKey<CreativeModeTab> key : creativeTabKeys()) {
            List<ItemStack> entries = new ArrayList<>();
            ItemGroupEvents.modifyEntriesEvent(key).invoker().modifyEntries(new FabricItemGroupEntries(entries));
            creativeTabs.put(key, entries);
        }
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The environment is always DEDICATED here, where Fabric API passes INTEGRATED on an
        // integrated server.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { }, Commands.CommandSelection.DEDICATED);
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        for (ResourceLocation id : Biome.REGISTRY.m_6566_()) {
            BiomeModifications.applySpawns(Biome.REGISTRY.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, id)));
        }
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    public void serverTickStart(MinecraftServer server) {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
    }

    @Override
    public void serverTickEnd(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void playerLoggedIn(ServerPlayer player) {
        PacketSender sender = (channel, buf) -> PlayChannels.toClient(player, channel, buf);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.f_8906_, sender, player.f_8924_);
    }

    @Override
    public void playerLoggedOut(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.f_8906_, player.f_8924_);
    }

    @Override
    public void playerRespawned(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        // alive is always false here, where Fabric API passes true when the player comes back from
        // the End.
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(oldPlayer, newPlayer, false);
    }

    @Override
    public void playerChangedDimension(ServerPlayer player, ServerLevel from, ServerLevel to) {
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(player, from, to);
    }

    @Override
    public InteractionResult useBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, player.m_9236_(), hand, hit);
        return result == InteractionResult.PASS ? null : result;
    }

    @Override
    public InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        // UseItemCallback is not fired here, unlike Fabric API, so no listener can end the click.
        return null;
    }

    @Override
    public InteractionResult interactEntity(ServerPlayer player, Entity target, InteractionHand hand) {
        // UseEntityCallback is not fired here, unlike Fabric API.
        return null;
    }

    @Override
    public boolean attackEntity(ServerPlayer player, Entity target) {
        // AttackEntityCallback is not fired here, unlike Fabric API, so attacks are always
        // allowed.
        return true;
    }

    @Override
    public boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        return ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(entity, source, amount);
    }

    @Override
    public float damageAmount(LivingEntity entity, DamageSource source, float amount) {
        return amount;
    }

    @Override
    public boolean blockPlaced(Level level, BlockPos pos, BlockState placed, BlockState placedAgainst, Entity entity) {
        return true;
    }

    @Override
    public boolean blockBreaking(Level level, ServerPlayer player, BlockPos pos, BlockState state) {
        // PlayerBlockBreakEvents.BEFORE is not fired here, unlike Fabric API, so breaking is
        // always allowed.
        return true;
    }

    @Override
    public void blockBroken(Level level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
