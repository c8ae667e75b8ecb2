/*
 * Registers the mod's content and server hooks on the Fabric side when the game loads the mod.
 * onInitialize creates particles, sounds, blocks, block entities, items, world-gen features,
 * entity types and spawn eggs in the built-in registries, keeping each registered instance in a
 * public static field or map of this class. Common-code registries receive those instances through
 * bind calls that take suppliers, so they read the fields only when needed. Block use and break
 * events, two network receivers, commands, server tick, connection, respawn, dimension-change and
 * damage events are routed to common services, many of them with FabricRuntimeTransport.INSTANCE.
 * The order inside onInitialize matters: each block entity type is built from blocks registered
 * just before it, and the spawn-rule loop reads PALS after the species loop has filled it.
 */
package com.evbeza.fabric;

import com.evbeza.common.PalNaturalSpawns;
import com.evbeza.common.PalSpecies;
import com.evbeza.common.admin.PalAdminCommands;
import com.evbeza.common.base.BaseStructureBlock;
import com.evbeza.common.base.BaseStructureBlockEntity;
import com.evbeza.common.base.BaseStructureRegistry;
import com.evbeza.common.base.PalBaseCommands;
import com.evbeza.common.base.PalBaseMenu;
import com.evbeza.common.base.PalFarmMenu;
import com.evbeza.common.block.PalWorldBlocks;
import com.evbeza.common.block.PaldiumBoulderBlockEntity;
import com.evbeza.common.block.PaldiumBoulderRegistry;
import com.evbeza.common.breeding.BreedingBlockEntity;
import com.evbeza.common.breeding.BreedingCommands;
import com.evbeza.common.breeding.BreedingItems;
import com.evbeza.common.breeding.BreedingRegistry;
import com.evbeza.common.collection.PalCaptureParticles;
import com.evbeza.common.collection.PalCollectionCommands;
import com.evbeza.common.combat.PalCombatParticles;
import com.evbeza.common.combat.PalCombatSounds;
import com.evbeza.common.combat.PalCombatVfx;
import com.evbeza.common.combat.PalFreezeParticles;
import com.evbeza.common.combat.PartnerWeaponProjectile;
import com.evbeza.common.content.FastTravelAnchorBlock;
import com.evbeza.common.content.FastTravelBlockEntity;
import com.evbeza.common.content.FastTravelBlockRegistry;
import com.evbeza.common.content.FastTravelPartBlock;
import com.evbeza.common.content.PalContentItems;
import com.evbeza.common.content.PalMapSync;
import com.evbeza.common.content.PalTravelParticles;
import com.evbeza.common.content.PalTreasureEntity;
import com.evbeza.common.content.PalTreasureFeature;
import com.evbeza.common.content.PaldiumRiverBankFeature;
import com.evbeza.common.content.arena.PalArenaCommands;
import com.evbeza.common.content.mapraster.PalMapRaster;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.entity.PalSpawning;
import com.evbeza.common.entity.PalSphereProjectile;
import com.evbeza.common.item.PalSphereItem;
import com.evbeza.common.loot.LootBagBlock;
import com.evbeza.common.loot.LootBagBlockEntity;
import com.evbeza.common.loot.LootBagRegistry;
import com.evbeza.common.merchant.MerchantEntity;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.climb.PalClimbService;
import com.evbeza.common.runtime.PalServerRuntime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

import software.bernie.geckolib.GeckoLib;

/**
 * Holds the registered content as static state. Every non-final field stays null until
 * onInitialize has run past the line that assigns it, so code that reads them earlier gets null.
 */
public final class EvbezaFabric implements ModInitializer {
    /**
     * The identifiers below are built with the literal "palforge", which equals this value.
     */
    public static final String MOD_ID = "palforge";
    /**
     * Network channel ids. Receivers are registered below for CLIMB_INPUT and MAP_SYNC, and
     * MAP_SYNC is also the channel that map payloads are sent back on.
     */
    public static final ResourceLocation CLIMB_INPUT = new ResourceLocation("palforge", "climb_input");
    public static final ResourceLocation CLIMB_STATE = new ResourceLocation("palforge", "climb_state");
    public static final ResourceLocation DODGE_STATE = new ResourceLocation("palforge", "dodge_state");
    public static final ResourceLocation THROW_STATE = new ResourceLocation("palforge", "throw_state");
    public static final ResourceLocation HUD_STATE = new ResourceLocation("palforge", "hud_state");
    public static final ResourceLocation VFX_STATE = new ResourceLocation("palforge", "vfx_state");
    public static final ResourceLocation FREEZE_STATE = new ResourceLocation("palforge", "freeze_state");
    public static final ResourceLocation MAP_SYNC = new ResourceLocation("palforge", "map_sync");
    /**
     * Keyed by species id. The LinkedHashMap keeps insertion order, which follows PalSpecies.ALL.
     * The natural-spawn loop at the end of onInitialize looks entity types up here, so that loop
     * must run after this map is filled.
     */
    public static final Map<String, EntityType<PalEntity>> PALS = new LinkedHashMap<>();
    /**
     * Keyed by the bare sphere id, such as "pal_sphere", and filled in the fixed order pal, mega,
     * giga.
     */
    public static final Map<String, Item> SPHERES = new LinkedHashMap<>();
    public static EntityType<PalSphereProjectile> CAPTURE_SPHERE;
    public static EntityType<PartnerWeaponProjectile> PARTNER_GRENADE;
    public static EntityType<PartnerWeaponProjectile> PARTNER_MISSILE;
    public static EntityType<MerchantEntity> WANDERING_MERCHANT;
    public static EntityType<PalTreasureEntity> TREASURE_MEDIUM;
    public static EntityType<PalTreasureEntity> TREASURE_LARGE;
    public static Block PALDIUM_ORE;
    public static Block PALDIUM_BOULDER;
    public static BlockEntityType<PaldiumBoulderBlockEntity> PALDIUM_BOULDER_ENTITY;
    public static Block FAST_TRAVEL_ANCHOR;
    public static Block FAST_TRAVEL_PART;
    public static BlockEntityType<FastTravelBlockEntity> FAST_TRAVEL_BLOCK_ENTITY;
    public static Feature<?> PALDIUM_BANK;
    public static Feature<?> TREASURE_SURFACE;
    public static Feature<?> TREASURE_MOUNTAIN;
    public static Feature<?> TREASURE_CAVE;
    /**
     * Each map is keyed by particle id, in the order the matching ids() call returns them. It maps
     * to the type instance that was registered under that id.
     */
    public static final Map<ResourceLocation, SimpleParticleType> COMBAT_PARTICLES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, SimpleParticleType> CAPTURE_PARTICLES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, SimpleParticleType> TRAVEL_PARTICLES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, SimpleParticleType> FREEZE_PARTICLES = new LinkedHashMap<>();
    public static Block BASE_ANCHOR;
    public static Block BASE_PART;
    public static BlockEntityType<BaseStructureBlockEntity> BASE_STRUCTURE;
    public static Block LOOT_BAG;
    public static BlockEntityType<LootBagBlockEntity> LOOT_BAG_ENTITY;
    /**
     * Each supplier returns the block that was already registered for that id. Iteration order
     * follows BreedingRegistry.BLOCK_IDS, and the breeding block entity type is built from these
     * values.
     */
    public static final Map<String, Supplier<Block>> BREEDING_BLOCKS = new LinkedHashMap<>();
    public static BlockEntityType<BreedingBlockEntity> BREEDING_ENTITY;

    /**
     * Runs once when the mod loads. Every registration happens here, and listeners registered here
     * fire later from the matching Fabric events.
     */
    public void onInitialize() {
        GeckoLib.initialize();
        // Runs after a block is broken. The instanceof check keeps client levels out, so only
        // server levels mark the map raster at the broken position as stale.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
            if (level instanceof ServerLevel serverLevel) {
                PalMapRaster.invalidate(serverLevel.m_7654_(), serverLevel, pos);
            }
        });
        // Handles block clicks in three steps, in order: mark the map stale, try the farm or
        // storage actions, then try the workshop. Each step checks for a server-side level and the
        // main hand on its own.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!level.f_46443_ && hand == InteractionHand.MAIN_HAND
                    && player.m_21120_(hand).m_41720_() instanceof BlockItem
                    && level instanceof ServerLevel serverLevel) {
                // Marks the map raster stale at a position derived from the hit block and the hit
                // face. This step returns nothing, so the click still falls through to the checks
                // below and to normal placement.
                PalMapRaster.invalidate(serverLevel.m_7654_(), serverLevel, hit.m_82425_().m_121945_(hit.m_82434_()));
            }
            // Because of ||, tryLinkStorage runs only when tryBuild returns false. Returning
            // SUCCESS stops any further handling of this click.
            if (!level.f_46443_ && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer
                    && (PalFarmMenu.tryBuild(serverPlayer, hit.m_82425_())
                    || PalBaseMenu.tryLinkStorage(serverPlayer, hit.m_82425_()))) {
                return InteractionResult.SUCCESS;
            }
            // Opens the workshop only when the extra player condition m_6144_ also holds. It is
            // reached only when neither the farm build nor the storage link handled the click.
            if (!level.f_46443_ && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer
                    && player.m_6144_() && PalBaseMenu.tryOpenWorkshop(serverPlayer, hit.m_82425_())) {
                return InteractionResult.SUCCESS;
            }
            // PASS leaves the click to the other handlers and to the game's default behaviour.
            return InteractionResult.PASS;
        });
        // Gives PalMapSync a sender callback. If the player's client has not registered MAP_SYNC,
        // the payload is dropped without sending.
        PalMapSync.bind((player, payload) -> {
            if (!ServerPlayNetworking.canSend(player, MAP_SYNC)) {
                return;
            }
            FriendlyByteBuf buffer = PacketByteBufs.create();
            buffer.m_130087_(payload);
            ServerPlayNetworking.send(player, MAP_SYNC, buffer);
        });
        // Reads jump, strafe and forward in that order, which must match the order the sender
        // writes them. Only the extracted values go into server.execute, so the input is applied
        // on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(CLIMB_INPUT, (server, player, handler, buf, responseSender) -> {
            boolean jump = buf.readBoolean();
            float strafe = buf.readFloat();
            float forward = buf.readFloat();
            server.execute(() -> PalClimbService.setInput(player, jump, strafe, forward));
        });
        // The request bytes are read in the receiver itself, and only the byte array crosses to
        // the server thread for PalMapSync.handleRequest.
        ServerPlayNetworking.registerGlobalReceiver(MAP_SYNC, (server, player, handler, buf, responseSender) -> {
            byte[] request = buf.m_130101_(49152);
            server.execute(() -> PalMapSync.handleRequest(player, request));
        });
        // Each particle id gets a fresh type from its factory. That type is registered under the
        // id and recorded in the matching map. The three loops below repeat this for capture,
        // travel and freeze particles.
        for (ResourceLocation particleId : PalCombatParticles.ids()) {
            SimpleParticleType type = Registry.m_122965_(BuiltInRegistries.f_257034_, particleId, PalCombatParticles.createType());
            COMBAT_PARTICLES.put(particleId, type);
        }
        for (ResourceLocation particleId : PalCaptureParticles.ids()) {
            SimpleParticleType type = Registry.m_122965_(BuiltInRegistries.f_257034_, particleId, PalCaptureParticles.createType());
            CAPTURE_PARTICLES.put(particleId, type);
        }
        for (ResourceLocation particleId : PalTravelParticles.ids()) {
            SimpleParticleType type = Registry.m_122965_(BuiltInRegistries.f_257034_, particleId, PalTravelParticles.createType());
            TRAVEL_PARTICLES.put(particleId, type);
        }
        for (ResourceLocation particleId : PalFreezeParticles.ids()) {
            SimpleParticleType type = Registry.m_122965_(BuiltInRegistries.f_257034_, particleId, PalFreezeParticles.createType());
            FREEZE_PARTICLES.put(particleId, type);
        }
        // Each sound event is registered under its own id and is not kept in any field.
        for (ResourceLocation soundId : PalCombatSounds.ids()) {
            Registry.m_122965_(BuiltInRegistries.f_256894_, soundId, SoundEvent.m_262824_(soundId));
        }
        // Hardness -1 makes these blocks unbreakable by mining and the large resistance keeps
        // explosions from removing them; m_60955_ marks them non-opaque.
        BASE_ANCHOR = Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("palforge", "base_anchor"),
                new BaseStructureBlock(true, BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_()));
        // Uses the same properties as the anchor, but passes false where the anchor passes true.
        BASE_PART = Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("palforge", "base_part"),
                new BaseStructureBlock(false, BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_()));
        // One block entity type serves both the anchor and part blocks, so both must already be
        // registered when this line runs.
        BASE_STRUCTURE = Registry.m_122965_(BuiltInRegistries.f_257049_,
                new ResourceLocation("palforge", "base_structure"),
                BlockEntityType.Builder.m_155273_(BaseStructureBlockEntity::new, BASE_ANCHOR, BASE_PART).m_58966_(null));
        // The suppliers read the static fields each time they are called, so the common code sees
        // the registered instances.
        BaseStructureRegistry.bind(() -> BASE_ANCHOR, () -> BASE_PART, () -> BASE_STRUCTURE);
        // Uses the same unbreakable, non-opaque properties as the base blocks.
        LOOT_BAG = Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("palforge", "loot_bag"),
                new LootBagBlock(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_()));
        LOOT_BAG_ENTITY = Registry.m_122965_(BuiltInRegistries.f_257049_,
                new ResourceLocation("palforge", "loot_bag"),
                BlockEntityType.Builder.m_155273_(LootBagBlockEntity::new, LOOT_BAG).m_58966_(null));
        LootBagRegistry.bind(() -> LOOT_BAG, () -> LOOT_BAG_ENTITY);
        // Each breeding id is registered under palforge:<id>. The supplier captures the local
        // block, so it always returns that exact instance.
        for (String id : BreedingRegistry.BLOCK_IDS) {
            Block block = Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("palforge", id),
                    BreedingRegistry.createBlock(id));
            BREEDING_BLOCKS.put(id, () -> block);
        }
        // Builds the breeding block entity type from every block registered in the loop above.
        // With three ids, for example, the array holds three blocks. This must stay after that
        // loop, or the type would be built from fewer blocks.
        BREEDING_ENTITY = Registry.m_122965_(BuiltInRegistries.f_257049_,
                new ResourceLocation("palforge", "breeding"),
                BlockEntityType.Builder.m_155273_(BreedingBlockEntity::new,
                        BREEDING_BLOCKS.values().stream().map(Supplier::get).toArray(Block[]::new)).m_58966_(null));
        BreedingRegistry.bind(BREEDING_BLOCKS, () -> BREEDING_ENTITY);
        // The ore and boulder blocks come from PalWorldBlocks factories. The boulder block entity
        // type then binds to the boulder block only.
        PALDIUM_ORE = Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("palforge", "paldium_ore"), PalWorldBlocks.paldiumOre());
        PALDIUM_BOULDER = Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("palforge", "paldium_boulder"), PalWorldBlocks.paldiumBoulder());
        PALDIUM_BOULDER_ENTITY = Registry.m_122965_(BuiltInRegistries.f_257049_,
                new ResourceLocation("palforge", "paldium_boulder"),
                BlockEntityType.Builder.m_155273_(PaldiumBoulderBlockEntity::new, PALDIUM_BOULDER).m_58966_(null));
        PaldiumBoulderRegistry.bind(() -> PALDIUM_BOULDER_ENTITY);
        // The anchor and part blocks copy their base properties from Blocks.f_50729_. They then
        // take the same -1 hardness and 3600000 resistance used for the base blocks.
        FAST_TRAVEL_ANCHOR = Registry.m_122965_(BuiltInRegistries.f_256975_,
                new ResourceLocation("palforge", "fast_travel_anchor"),
                new FastTravelAnchorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50729_)
                        .m_222994_().m_60913_(-1.0F, 3600000.0F)));
        FAST_TRAVEL_PART = Registry.m_122965_(BuiltInRegistries.f_256975_,
                new ResourceLocation("palforge", "fast_travel_part"),
                new FastTravelPartBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50729_)
                        .m_222994_().m_60913_(-1.0F, 3600000.0F)));
        // One block entity type covers both fast-travel blocks. It is then handed to
        // FastTravelBlockRegistry through suppliers.
        FAST_TRAVEL_BLOCK_ENTITY = Registry.m_122965_(BuiltInRegistries.f_257049_,
                new ResourceLocation("palforge", "fast_travel_block_entity"),
                BlockEntityType.Builder.m_155273_(FastTravelBlockEntity::new,
                        FAST_TRAVEL_ANCHOR, FAST_TRAVEL_PART).m_58966_(null));
        FastTravelBlockRegistry.bind(() -> FAST_TRAVEL_ANCHOR, () -> FAST_TRAVEL_PART, () -> FAST_TRAVEL_BLOCK_ENTITY);
        // Block items share the ids of their blocks. The listener adds both items to creative tab
        // f_256968_.
        Item oreItem = Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("palforge", "paldium_ore"), new BlockItem(PALDIUM_ORE, new Item.Properties()));
        Item boulderItem = Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("palforge", "paldium_boulder"), new BlockItem(PALDIUM_BOULDER, new Item.Properties()));
        ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.f_256968_).register(entries -> {
            entries.m_246326_(oreItem);
            entries.m_246326_(boulderItem);
        });
        // Registers the feature implementations. The biome modifications below refer to entries by
        // keys built from these same ids, and those keys are resolved when biomes are built.
        PALDIUM_BANK = Registry.m_122965_(BuiltInRegistries.f_256810_, new ResourceLocation("palforge", "paldium_bank"), new PaldiumRiverBankFeature());
        TREASURE_SURFACE = Registry.m_122965_(BuiltInRegistries.f_256810_, new ResourceLocation("palforge", "treasure_surface"),
                PalTreasureFeature.surface());
        TREASURE_MOUNTAIN = Registry.m_122965_(BuiltInRegistries.f_256810_, new ResourceLocation("palforge", "treasure_mountain"),
                PalTreasureFeature.mountain());
        TREASURE_CAVE = Registry.m_122965_(BuiltInRegistries.f_256810_, new ResourceLocation("palforge", "treasure_cave"),
                PalTreasureFeature.cave());
        // Every overworld biome gets all three treasure entries in the SURFACE_STRUCTURES step.
        for (String treasure : new String[]{"treasure_surface", "treasure_mountain", "treasure_cave"}) {
            BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(), GenerationStep.Decoration.SURFACE_STRUCTURES,
                    ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("palforge", treasure)));
        }
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(), GenerationStep.Decoration.UNDERGROUND_ORES,
                ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("palforge", "paldium_ore")));
        // Unlike the ore, which is added to every overworld biome, paldium_bank is added only to
        // the two biomes listed by key.
        BiomeModifications.addFeature(BiomeSelectors.includeByKey(Biomes.f_48208_, Biomes.f_48212_), GenerationStep.Decoration.VEGETAL_DECORATION,
                ResourceKey.m_135785_(Registries.f_256988_, new ResourceLocation("palforge", "paldium_bank")));
        // Every content spec is registered as an item. Only specs whose category is not "none" are
        // added to a creative tab, and each such item registers its own tab listener.
        for (PalContentItems.Spec spec : PalContentItems.ALL) {
            Item item = Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("palforge", spec.id()), PalContentItems.create(spec));
            if (!"none".equals(spec.category())) {
                ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.f_256968_).register(entries -> entries.m_246326_(item));
            }
        }
        // Skips any extra breeding id that PalContentItems.ALL already defines, so that id is not
        // registered a second time.
        for (String id : BreedingItems.EXTRA_ITEM_IDS) {
            if (PalContentItems.ALL.stream().anyMatch(spec -> spec.id().equals(id))) {
                continue;
            }
            Item item = Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("palforge", id),
                    BreedingItems.create(id, new Item.Properties()));
            ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.f_256968_).register(entries -> entries.m_246326_(item));
        }
        // The callback runs whenever the command dispatcher is built. Each time, it adds all five
        // command sets to the supplied dispatcher.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            PalCollectionCommands.register(dispatcher);
            PalAdminCommands.register(dispatcher);
            BreedingCommands.register(dispatcher);
            PalBaseCommands.register(dispatcher);
            PalArenaCommands.register(dispatcher);
        });
        // Installs the transport for combat VFX here, before any server tick can run
        // PalServerRuntime with the same transport.
        PalCombatVfx.install(FabricRuntimeTransport.INSTANCE);
        // Ticks the runtime at the end of every server tick and stops it when the server stops.
        // Join, disconnect and dimension change pass the transport, while respawn passes only the
        // new player.
        ServerTickEvents.END_SERVER_TICK.register(server -> PalServerRuntime.tick(server, FabricRuntimeTransport.INSTANCE));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PalServerRuntime.stop(server));
        // The player is taken from the handler's f_9743_ field.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                PalServerRuntime.login(handler.f_9743_, FabricRuntimeTransport.INSTANCE));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> PalServerRuntime.respawn(newPlayer));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                PalServerRuntime.logout(handler.f_9743_, FabricRuntimeTransport.INSTANCE));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                PalServerRuntime.dimensionChanged(player, FabricRuntimeTransport.INSTANCE));
        // Returning false cancels the damage. Damage is blocked only when the victim is a
        // ServerPlayer and PalDodgeService.protects accepts the source, and every other entity
        // takes damage as usual.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) ->
                !(victim instanceof ServerPlayer player && PalDodgeService.protects(player, source)));
        // The capture sphere is a small MISC entity measuring 0.25 by 0.25. Its id string doubles
        // as the builder's name.
        ResourceLocation projectileId = new ResourceLocation("palforge", "capture_sphere");
        CAPTURE_SPHERE = Registry.m_122965_(BuiltInRegistries.f_256780_, projectileId,
                EntityType.Builder.m_20704_(PalSphereProjectile::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10).m_20712_(projectileId.toString()));
        ResourceLocation merchantId = new ResourceLocation("palforge", "wandering_merchant");
        ResourceLocation grenadeId = new ResourceLocation("palforge", "partner_grenade");
        ResourceLocation missileId = new ResourceLocation("palforge", "partner_missile");
        // The grenade and missile share the factory, the 0.18 dimensions and the other builder
        // values, and differ only by id.
        PARTNER_GRENADE = Registry.m_122965_(BuiltInRegistries.f_256780_, grenadeId,
                EntityType.Builder.m_20704_(PartnerWeaponProjectile::new, MobCategory.MISC)
                        .m_20699_(0.18F, 0.18F).m_20702_(4).m_20717_(1)
                        .m_20712_(grenadeId.toString()));
        PARTNER_MISSILE = Registry.m_122965_(BuiltInRegistries.f_256780_, missileId,
                EntityType.Builder.m_20704_(PartnerWeaponProjectile::new, MobCategory.MISC)
                        .m_20699_(0.18F, 0.18F).m_20702_(4).m_20717_(1)
                        .m_20712_(missileId.toString()));
        // The merchant is a CREATURE measuring 0.7 by 1.95. Its default attributes are registered
        // on the next line, through FabricDefaultAttributeRegistry.
        WANDERING_MERCHANT = Registry.m_122965_(BuiltInRegistries.f_256780_, merchantId,
                EntityType.Builder.m_20704_(MerchantEntity::new, MobCategory.CREATURE)
                        .m_20699_(0.7F, 1.95F).m_20702_(10).m_20712_(merchantId.toString()));
        FabricDefaultAttributeRegistry.register(WANDERING_MERCHANT, MerchantEntity.createAttributes());
        // The two treasure chest sizes share PalTreasureEntity and one attribute set, and differ
        // only in id and dimensions.
        ResourceLocation mediumId = new ResourceLocation("palforge", "treasure_chest_medium");
        TREASURE_MEDIUM = Registry.m_122965_(BuiltInRegistries.f_256780_, mediumId,
                EntityType.Builder.m_20704_(PalTreasureEntity::new, MobCategory.MISC)
                        .m_20699_(0.7F, 0.42F).m_20702_(8).m_20712_(mediumId.toString()));
        ResourceLocation largeId = new ResourceLocation("palforge", "treasure_chest_large");
        TREASURE_LARGE = Registry.m_122965_(BuiltInRegistries.f_256780_, largeId,
                EntityType.Builder.m_20704_(PalTreasureEntity::new, MobCategory.MISC)
                        .m_20699_(0.86F, 0.52F).m_20702_(8).m_20712_(largeId.toString()));
        FabricDefaultAttributeRegistry.register(TREASURE_MEDIUM, PalTreasureEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(TREASURE_LARGE, PalTreasureEntity.createAttributes());
        // The spawn eggs take a base colour and an overlay colour and are listed in creative tab
        // f_256731_.
        Item mediumEgg = Registry.m_122965_(BuiltInRegistries.f_257033_,
                new ResourceLocation("palforge", "treasure_chest_medium_spawn_egg"),
                new SpawnEggItem(TREASURE_MEDIUM, 0x80522F, 0xE9D783, new Item.Properties()));
        Item largeEgg = Registry.m_122965_(BuiltInRegistries.f_257033_,
                new ResourceLocation("palforge", "treasure_chest_large_spawn_egg"),
                new SpawnEggItem(TREASURE_LARGE, 0xCE9D2E, 0xE9D783, new Item.Properties()));
        ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.f_256731_).register(entries -> {
            entries.m_246326_(mediumEgg);
            entries.m_246326_(largeEgg);
        });
        Item merchantEgg = Registry.m_122965_(BuiltInRegistries.f_257033_,
                new ResourceLocation("palforge", "wandering_merchant_spawn_egg"),
                new SpawnEggItem(WANDERING_MERCHANT, 0x532A28, 0xC1A879, new Item.Properties()));
        ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.f_256731_).register(entries -> entries.m_246326_(merchantEgg));
        // CAPTURE_SPHERE is already assigned at this point, so the supplier returns the registered
        // projectile type. Each sphere item stacks to 64, carries its namespaced id string such as
        // "palforge:mega_sphere", and is stored in SPHERES.
        for (String sphereId : new String[]{"pal_sphere", "mega_sphere", "giga_sphere"}) {
            Item item = Registry.m_122965_(BuiltInRegistries.f_257033_,
                    new ResourceLocation("palforge", sphereId),
                    new PalSphereItem(() -> CAPTURE_SPHERE, "palforge:" + sphereId,
                            new Item.Properties().m_41487_(64)));
            SPHERES.put(sphereId, item);
            ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.f_256797_).register(entries -> entries.m_246326_(item));
        }
        // Each species gets an entity type, default attributes built from the species, and a spawn
        // egg with the species colours. Which builder is used depends on whether PalNaturalSpawns
        // has a rule for the species id.
        for (PalSpecies species : PalSpecies.ALL) {
            ResourceLocation id = new ResourceLocation("palforge", species.id());
            PalNaturalSpawns.Rule spawn = PalNaturalSpawns.find(species.id());
            // With a spawn rule, the Fabric builder adds a ground spawn restriction on the
            // MOTION_BLOCKING_NO_LEAVES heightmap, with a predicate from PalSpawning.forRule.
            // Without a rule, the vanilla builder sets only the dimensions, the extra builder
            // value 10 and the name, so no restriction is attached.
            EntityType<PalEntity> unregistered = spawn != null
                    ? FabricEntityTypeBuilder.createMob().entityFactory(PalEntity::new)
                            .spawnGroup(MobCategory.CREATURE)
                            .dimensions(EntityDimensions.m_20395_(species.width(), species.height()))
                            .spawnRestriction(SpawnPlacements.Type.ON_GROUND,
                                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    PalSpawning.forRule(spawn))
                            .build()
                    : EntityType.Builder.m_20704_(PalEntity::new, MobCategory.CREATURE)
                            .m_20699_(species.width(), species.height()).m_20702_(10)
                            .m_20712_(id.toString());
            // The registered type is stored in PALS under the bare species id, which is the key
            // the spawn loop below looks up.
            EntityType<PalEntity> type = Registry.m_122965_(BuiltInRegistries.f_256780_, id, unregistered);
            PALS.put(species.id(), type);
            FabricDefaultAttributeRegistry.register(type, PalEntity.createAttributes(species));
            // The egg id appends "_spawn_egg" to the species id, so a species "x" gets
            // palforge:x_spawn_egg.
            ResourceLocation eggId = new ResourceLocation("palforge", species.id() + "_spawn_egg");
            Item egg = Registry.m_122965_(BuiltInRegistries.f_257033_, eggId,
                    new SpawnEggItem(type, species.eggBase(), species.eggOverlay(), new Item.Properties()));
            ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.f_256731_).register(entries -> entries.m_246326_(egg));
        }
        // The biome value "overworld" selects every overworld biome. Any other value is read as a
        // path in the minecraft namespace, so "plains" becomes the key minecraft:plains. Weight
        // and group sizes come straight from the rule.
        for (PalNaturalSpawns.Rule spawn : PalNaturalSpawns.ALL) {
            if ("overworld".equals(spawn.biome())) {
                BiomeModifications.addSpawn(BiomeSelectors.foundInOverworld(),
                        MobCategory.CREATURE, PALS.get(spawn.species()), spawn.weight(),
                        spawn.minGroup(), spawn.maxGroup());
            } else {
                ResourceKey<Biome> biome = ResourceKey.m_135785_(
                        Registries.f_256952_, new ResourceLocation("minecraft", spawn.biome()));
                BiomeModifications.addSpawn(BiomeSelectors.includeByKey(biome),
                        MobCategory.CREATURE, PALS.get(spawn.species()), spawn.weight(),
                        spawn.minGroup(), spawn.maxGroup());
            }
        }
    }
}
