/*
 * Wires the shared gameplay code into Forge. It declares deferred registers for entity types,
 * items, blocks, block entities, world features, sounds and particles, and fills them during class
 * initialization. The constructor then attaches them to the mod event bus. It also defines a
 * versioned network channel with eight message types whose handlers queue work on the game thread,
 * choosing client or server services by whether the packet has a sender. After attaching the
 * registers it binds the registry objects and send hooks into common registries, and the remaining
 * methods forward server, player, damage, click and block events to common services and fill
 * creative tabs.
 */
package com.evbeza.forge;

import com.evbeza.common.PalSpecies;
import com.evbeza.common.admin.PalAdminCommands;
import com.evbeza.common.breeding.BreedingCommands;
import com.evbeza.common.collection.PalCollectionCommands;
import com.evbeza.common.collection.PalThrowService;
import com.evbeza.common.combat.PalCombatVfx;
import com.evbeza.common.combat.PartnerWeaponProjectile;
import com.evbeza.common.content.PalTreasureEntity;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.entity.PalSphereProjectile;
import com.evbeza.common.item.PalSphereItem;
import com.evbeza.common.merchant.MerchantEntity;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalShieldService;
import com.evbeza.common.player.climb.PalClimbService;
import com.evbeza.common.runtime.PalServerRuntime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import net.minecraftforge.server.ServerLifecycleHooks;

import software.bernie.geckolib.GeckoLib;

/**
 * The annotation value and MOD_ID hold the same string, and registry names, entity ids and the
 * channel name are all built from MOD_ID, so the two must change together.
 */
@Mod("palforge")
public final class EvbezaForge {
    public static final String MOD_ID = "palforge";
    /**
     * Both sides report this version and accept a peer only when its version equals it exactly, so
     * any change to a message's wire layout below should come with a new value.
     */
    private static final String CONTROL_PROTOCOL = "1";
    /**
     * The channel name is MOD_ID plus "control"; the second argument supplies the local version
     * and the last two test the remote version, one for each side.
     */
    public static final SimpleChannel CONTROL_CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(MOD_ID, "control"),
            () -> CONTROL_PROTOCOL,
            CONTROL_PROTOCOL::equals,
            CONTROL_PROTOCOL::equals
    );

    /**
     * Movement input sent by a client while climbing; its handler acts only when a sending player
     * exists, which is the server side.
     */
    public record ClimbInput(boolean jump, float strafe, float forward) {
    }

    /**
     * Freeze status for one player, acted on only where the packet has no sender, which is the
     * client.
     */
    public record FreezeState(java.util.UUID playerId, boolean frozen, int remainingTicks) {
    }

    /**
     * Raw map bytes used in both directions: a client request reaches the server in this record
     * and the server's reply reaches the client in it too.
     */
    public record MapFrame(byte[] payload) {
    }

    /**
     * Climb status mirrored to clients; phase is a short string whose encoded length is bounded.
     */
    public record ClimbState(java.util.UUID playerId, boolean active, String phase, float heading, float progress) {
    }

    /**
     * Dodge status mirrored to clients, carrying the player id so the client can apply it to the
     * right player.
     */
    public record DodgeState(java.util.UUID playerId, boolean active, int age, float heading) {
    }

    /**
     * Throw status mirrored to clients, with the hand and an age counter.
     */
    public record ThrowState(java.util.UUID playerId, boolean leftHand, int age) {
    }

    /**
     * Each deferred register only queues suppliers under MOD_ID; nothing is created until the
     * register is attached to the mod bus in the constructor, so every register call in this class
     * must run before that.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256939_, MOD_ID);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.f_256913_, MOD_ID);
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.f_256747_, MOD_ID);
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.f_256833_, MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256922_, MOD_ID);
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.f_256840_, MOD_ID);
    private static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.f_256890_, MOD_ID);
    /**
     * Particle registry objects keyed by their full id, filled in the later static block in the
     * order each particle class lists its ids.
     */
    public static final Map<ResourceLocation, RegistryObject<SimpleParticleType>> COMBAT_PARTICLES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, RegistryObject<SimpleParticleType>> CAPTURE_PARTICLES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, RegistryObject<SimpleParticleType>> TRAVEL_PARTICLES = new LinkedHashMap<>();
    public static final Map<ResourceLocation, RegistryObject<SimpleParticleType>> FREEZE_PARTICLES = new LinkedHashMap<>();
    
    /**
     * Anchor and part share one block class and are told apart only by the boolean flag.
     */
    public static final RegistryObject<Block> BASE_ANCHOR = BLOCKS.register("base_anchor", () ->
            new com.evbeza.common.base.BaseStructureBlock(true,
                    BlockBehaviour.Properties.m_284310_()
                            .m_60913_(-1F, 3_600_000F).m_60955_()));
    public static final RegistryObject<Block> BASE_PART = BLOCKS.register("base_part", () ->
            new com.evbeza.common.base.BaseStructureBlock(false,
                    BlockBehaviour.Properties.m_284310_()
                            .m_60913_(-1F, 3_600_000F).m_60955_()));
    /**
     * The builder calls get() on the blocks, so this type can only be built once those blocks have
     * been registered; the same holds for every block entity type here.
     */
    public static final RegistryObject<BlockEntityType<com.evbeza.common.base.BaseStructureBlockEntity>> BASE_STRUCTURE =
            BLOCK_ENTITY_TYPES.register("base_structure", () -> BlockEntityType.Builder.m_155273_(
                    com.evbeza.common.base.BaseStructureBlockEntity::new, BASE_ANCHOR.get(), BASE_PART.get()).m_58966_(null));
    public static final RegistryObject<Block> LOOT_BAG = BLOCKS.register("loot_bag", () ->
            new com.evbeza.common.loot.LootBagBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(-1F, 3_600_000F).m_60955_()));
    public static final RegistryObject<BlockEntityType<com.evbeza.common.loot.LootBagBlockEntity>> LOOT_BAG_ENTITY =
            BLOCK_ENTITY_TYPES.register("loot_bag", () -> BlockEntityType.Builder.m_155273_(
                    com.evbeza.common.loot.LootBagBlockEntity::new, LOOT_BAG.get()).m_58966_(null));
    /**
     * Keyed by breeding block id in BreedingRegistry.BLOCK_IDS order; the values are the registry
     * objects, exposed as plain suppliers.
     */
    public static final Map<String, Supplier<Block>> BREEDING_BLOCKS = new LinkedHashMap<>();
    /**
     * These four finals are left blank here and assigned exactly once in the static block below.
     */
    public static final RegistryObject<BlockEntityType<com.evbeza.common.breeding.BreedingBlockEntity>> BREEDING_ENTITY;
    public static final RegistryObject<Block> PALDIUM_ORE;
    public static final RegistryObject<Block> PALDIUM_BOULDER;
    public static final RegistryObject<BlockEntityType<com.evbeza.common.block.PaldiumBoulderBlockEntity>> PALDIUM_BOULDER_ENTITY;
    static {
        // Runs in textual order with the field initializers, after BLOCKS and BLOCK_ENTITY_TYPES
        // exist; each iteration captures its own id, so each supplier creates the block for that
        // id.
        for (String id : com.evbeza.common.breeding.BreedingRegistry.BLOCK_IDS) {
            BREEDING_BLOCKS.put(id, BLOCKS.register(id, () -> com.evbeza.common.breeding.BreedingRegistry.createBlock(id)));
        }
        // The block array is collected when the type is built, not now, so it covers every entry
        // the loop above put in BREEDING_BLOCKS.
        BREEDING_ENTITY = BLOCK_ENTITY_TYPES.register("breeding", () -> BlockEntityType.Builder.m_155273_(
                com.evbeza.common.breeding.BreedingBlockEntity::new,
                BREEDING_BLOCKS.values().stream().map(Supplier::get).toArray(Block[]::new)).m_58966_(null));

        // Method references serve as the suppliers, so the paldium blocks are also created only
        // when the block register is filled.
        PALDIUM_ORE = BLOCKS.register("paldium_ore", com.evbeza.common.block.PalWorldBlocks::paldiumOre);
        PALDIUM_BOULDER = BLOCKS.register("paldium_boulder", com.evbeza.common.block.PalWorldBlocks::paldiumBoulder);
        PALDIUM_BOULDER_ENTITY = BLOCK_ENTITY_TYPES.register("paldium_boulder", () -> BlockEntityType.Builder.m_155273_(
                com.evbeza.common.block.PaldiumBoulderBlockEntity::new, PALDIUM_BOULDER.get()).m_58966_(null));
    }
    /**
     * Anchor and part are registered as separate blocks but both feed the single
     * FAST_TRAVEL_BLOCK_ENTITY type below.
     */
    public static final RegistryObject<Block> FAST_TRAVEL_ANCHOR = BLOCKS.register("fast_travel_anchor", () ->
            new com.evbeza.common.content.FastTravelAnchorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50729_)
                    .m_222994_().m_60913_(-1F, 3_600_000F)));
    public static final RegistryObject<Block> FAST_TRAVEL_PART = BLOCKS.register("fast_travel_part", () ->
            new com.evbeza.common.content.FastTravelPartBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50729_)
                    .m_222994_().m_60913_(-1F, 3_600_000F)));
    public static final RegistryObject<BlockEntityType<com.evbeza.common.content.FastTravelBlockEntity>> FAST_TRAVEL_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("fast_travel_block_entity", () -> BlockEntityType.Builder.m_155273_(
                    com.evbeza.common.content.FastTravelBlockEntity::new, FAST_TRAVEL_ANCHOR.get(), FAST_TRAVEL_PART.get()).m_58966_(null));

    public static final RegistryObject<Feature<?>> PALDIUM_BANK =
            FEATURES.register("paldium_bank", com.evbeza.common.content.PaldiumRiverBankFeature::new);
    /**
     * Surface, mountain and cave treasure share one feature class through three factory methods,
     * each under its own registry name.
     */
    public static final RegistryObject<Feature<?>> TREASURE_SURFACE =
            FEATURES.register("treasure_surface", com.evbeza.common.content.PalTreasureFeature::surface);
    public static final RegistryObject<Feature<?>> TREASURE_MOUNTAIN =
            FEATURES.register("treasure_mountain", com.evbeza.common.content.PalTreasureFeature::mountain);
    public static final RegistryObject<Feature<?>> TREASURE_CAVE =
            FEATURES.register("treasure_cave", com.evbeza.common.content.PalTreasureFeature::cave);

    
    /**
     * Filled in the second static block in PalSpecies.ALL order; registerAttributes and
     * registerSpawnPlacements look types up here by species id.
     */
    public static final Map<String, RegistryObject<EntityType<PalEntity>>> PALS = new LinkedHashMap<>();

    /**
     * Spawn eggs per species in the same order, which is also the order they are added to the
     * creative tab.
     */
    public static final Map<String, RegistryObject<Item>> SPAWN_EGGS = new LinkedHashMap<>();
    
    public static final Map<String, RegistryObject<Item>> SPHERES = new LinkedHashMap<>();
    /**
     * Items from PalContentItems.ALL plus any breeding extra ids not already present, keyed by
     * item id.
     */
    public static final Map<String, RegistryObject<Item>> CONTENT_ITEMS = new LinkedHashMap<>();
    /**
     * The block item reads the block when it is created, so it depends on the paldium blocks being
     * registered first.
     */
    public static final RegistryObject<Item> PALDIUM_ORE_ITEM = ITEMS.register("paldium_ore",
            () -> new BlockItem(PALDIUM_ORE.get(), new Item.Properties()));
    public static final RegistryObject<Item> PALDIUM_BOULDER_ITEM = ITEMS.register("paldium_boulder",
            () -> new BlockItem(PALDIUM_BOULDER.get(), new Item.Properties()));
    /**
     * One projectile type shared by all three sphere items, which receive this registry object
     * rather than a built type.
     */
    public static final RegistryObject<EntityType<PalSphereProjectile>> CAPTURE_SPHERE = ENTITY_TYPES.register(
            "capture_sphere",
            () -> EntityType.Builder.m_20704_(PalSphereProjectile::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(4)
                    .m_20717_(10)
                    .m_20712_(MOD_ID + ":capture_sphere")
    );
    /**
     * Grenade and missile use the same entity class and identical builder settings; only their
     * registry names differ.
     */
    public static final RegistryObject<EntityType<PartnerWeaponProjectile>> PARTNER_GRENADE = ENTITY_TYPES.register(
            "partner_grenade",
            () -> EntityType.Builder.m_20704_(PartnerWeaponProjectile::new, MobCategory.MISC)
                    .m_20699_(0.18F, 0.18F).m_20702_(4).m_20717_(1)
                    .m_20712_(MOD_ID + ":partner_grenade")
    );
    public static final RegistryObject<EntityType<PartnerWeaponProjectile>> PARTNER_MISSILE = ENTITY_TYPES.register(
            "partner_missile",
            () -> EntityType.Builder.m_20704_(PartnerWeaponProjectile::new, MobCategory.MISC)
                    .m_20699_(0.18F, 0.18F).m_20702_(4).m_20717_(1)
                    .m_20712_(MOD_ID + ":partner_missile")
    );

    /**
     * The merchant and both treasure chest types get their attributes in registerAttributes.
     */
    public static final RegistryObject<EntityType<MerchantEntity>> WANDERING_MERCHANT = ENTITY_TYPES.register(
            "wandering_merchant",
            () -> EntityType.Builder.m_20704_(MerchantEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.7F, 1.95F)
                    .m_20702_(10)
                    .m_20712_(MOD_ID + ":wandering_merchant")
    );
    /**
     * Medium and large chests share PalTreasureEntity and differ only in builder numbers and
     * names.
     */
    public static final RegistryObject<EntityType<PalTreasureEntity>> TREASURE_MEDIUM = ENTITY_TYPES.register(
            "treasure_chest_medium",
            () -> EntityType.Builder.m_20704_(PalTreasureEntity::new, MobCategory.MISC)
                    .m_20699_(0.7F, 0.42F).m_20702_(8).m_20712_(MOD_ID + ":treasure_chest_medium")
    );
    public static final RegistryObject<EntityType<PalTreasureEntity>> TREASURE_LARGE = ENTITY_TYPES.register(
            "treasure_chest_large",
            () -> EntityType.Builder.m_20704_(PalTreasureEntity::new, MobCategory.MISC)
                    .m_20699_(0.86F, 0.52F).m_20702_(8).m_20712_(MOD_ID + ":treasure_chest_large")
    );
    /**
     * ForgeSpawnEggItem takes the registry object rather than the type, so the egg can be built
     * without resolving the entity first; the two ints are the egg's base and spot colours.
     */
    public static final RegistryObject<Item> TREASURE_MEDIUM_EGG = ITEMS.register("treasure_chest_medium_spawn_egg",
            () -> new ForgeSpawnEggItem(TREASURE_MEDIUM, 0x80522F, 0xE9D783, new Item.Properties()));
    public static final RegistryObject<Item> TREASURE_LARGE_EGG = ITEMS.register("treasure_chest_large_spawn_egg",
            () -> new ForgeSpawnEggItem(TREASURE_LARGE, 0xCE9D2E, 0xE9D783, new Item.Properties()));
    public static final RegistryObject<Item> WANDERING_MERCHANT_EGG = ITEMS.register("wandering_merchant_spawn_egg",
            () -> new ForgeSpawnEggItem(WANDERING_MERCHANT, 0x532A28, 0xC1A879, new Item.Properties()));

    /**
     * Runs once when Forge loads the mod, after class initialization has queued every registry
     * supplier. Steps run in this order: GeckoLib init, channel messages 0 to 7, transport hooks,
     * attaching the registers, binding registry objects into common code, then event listeners.
     */
    public EvbezaForge() {
        GeckoLib.initialize();
        // Message ids 0 to 7 must be registered identically on both sides, and each encoder writes
        // fields in the order its decoder reads them: boolean, float, float here.
        CONTROL_CHANNEL.registerMessage(0, ClimbInput.class,
                (packet, buffer) -> {
                    buffer.writeBoolean(packet.jump());
                    buffer.writeFloat(packet.strafe());
                    buffer.writeFloat(packet.forward());
                },
                buffer -> new ClimbInput(buffer.readBoolean(), buffer.readFloat(), buffer.readFloat()),
                (packet, context) -> {
                    // getSender() is non-null only for packets a client sent to the server.
                    var ctx = context.get();
                    var player = ctx.getSender();
                    // The service call is queued with enqueueWork so it runs on the main thread
                    // rather than the network thread; a packet without a sender is ignored.
                    if (player != null) ctx.enqueueWork(() ->
                            com.evbeza.common.player.climb.PalClimbService.setInput(
                                    player, packet.jump(), packet.strafe(), packet.forward()));
                    // Marked handled on every path, including when nothing was queued.
                    ctx.setPacketHandled(true);
                });
        CONTROL_CHANNEL.registerMessage(1, com.evbeza.common.hud.PalHudSnapshot.class,
                com.evbeza.common.hud.PalHudSnapshot::write,
                com.evbeza.common.hud.PalHudSnapshot::read,
                (packet, context) -> {
                    var ctx = context.get();
                    // The sender is null only on the receiving client, so the snapshot is acted on
                    // there and ignored if a client sends one.
                    if (ctx.getSender() == null) ctx.enqueueWork(
                            () -> com.evbeza.common.hud.PalHudSnapshot.deliverToClient(packet));
                    ctx.setPacketHandled(true);
                });
        CONTROL_CHANNEL.registerMessage(2, FreezeState.class,
                (packet, buffer) -> {
                    // Encoded as UUID, boolean, then int; the decoder below reads them back in
                    // that same order.
                    buffer.m_130077_(packet.playerId());
                    buffer.writeBoolean(packet.frozen());
                    buffer.m_130130_(packet.remainingTicks());
                },
                buffer -> new FreezeState(buffer.m_130259_(), buffer.readBoolean(), buffer.m_130242_()),
                (packet, context) -> {
                    var ctx = context.get();
                    if (ctx.getSender() == null) ctx.enqueueWork(() ->
                            com.evbeza.common.combat.PalFreezeService.deliverToClient(
                                    packet.playerId(), packet.frozen(), packet.remainingTicks()));
                    ctx.setPacketHandled(true);
                });
        CONTROL_CHANNEL.registerMessage(3, MapFrame.class,
                (packet, buffer) -> buffer.m_130087_(packet.payload()),
                buffer -> new MapFrame(buffer.m_130101_(49152)),
                (packet, context) -> {
                    var ctx = context.get();
                    var player = ctx.getSender();
                    // With a sender this is a client request handled on the server; without one it
                    // is server data delivered to the client.
                    if (player != null) ctx.enqueueWork(() ->
                            com.evbeza.common.content.PalMapSync.handleRequest(player, packet.payload()));
                    else ctx.enqueueWork(() ->
                            com.evbeza.common.content.PalMapSync.deliverToClient(packet.payload()));
                    ctx.setPacketHandled(true);
                });
        CONTROL_CHANNEL.registerMessage(4, ClimbState.class,
                (packet, buffer) -> {
                    buffer.m_130077_(packet.playerId());
                    buffer.writeBoolean(packet.active());
                    // Writer and reader both pass 16 for the phase string, and the two values must
                    // stay equal.
                    buffer.m_130072_(packet.phase(), 16);
                    buffer.writeFloat(packet.heading());
                    buffer.writeFloat(packet.progress());
                },
                buffer -> new ClimbState(buffer.m_130259_(), buffer.readBoolean(),
                        buffer.m_130136_(16), buffer.readFloat(), buffer.readFloat()),
                (packet, context) -> {
                    var ctx = context.get();
                    if (ctx.getSender() == null) ctx.enqueueWork(() -> PalClimbService.deliverToClient(
                            packet.playerId(), packet.active(), packet.phase(), packet.heading(), packet.progress()));
                    ctx.setPacketHandled(true);
                });
        CONTROL_CHANNEL.registerMessage(5, DodgeState.class,
                (packet, buffer) -> {
                    buffer.m_130077_(packet.playerId());
                    buffer.writeBoolean(packet.active());
                    // Age is written as the third field, matching its position in the decoder.
                    buffer.m_130130_(packet.age());
                    buffer.writeFloat(packet.heading());
                },
                buffer -> new DodgeState(buffer.m_130259_(), buffer.readBoolean(),
                        buffer.m_130242_(), buffer.readFloat()),
                (packet, context) -> {
                    var ctx = context.get();
                    if (ctx.getSender() == null) ctx.enqueueWork(() -> PalDodgeService.deliverToClient(
                            packet.playerId(), packet.active(), packet.age(), packet.heading()));
                    ctx.setPacketHandled(true);
                });
        // Throw state follows the same pattern: UUID, boolean, int, acted on only when there is no
        // sender.
        CONTROL_CHANNEL.registerMessage(6, ThrowState.class,
                (packet, buffer) -> {
                    buffer.m_130077_(packet.playerId());
                    buffer.writeBoolean(packet.leftHand());
                    buffer.m_130130_(packet.age());
                },
                buffer -> new ThrowState(buffer.m_130259_(), buffer.readBoolean(), buffer.m_130242_()),
                (packet, context) -> {
                    var ctx = context.get();
                    if (ctx.getSender() == null) ctx.enqueueWork(() -> PalThrowService.deliverToClient(
                            packet.playerId(), packet.leftHand(), packet.age()));
                    ctx.setPacketHandled(true);
                });
        // VFX packets bring their own write and read pair and are acted on only on the client.
        CONTROL_CHANNEL.registerMessage(7, com.evbeza.common.combat.PalVfxPacket.class,
                com.evbeza.common.combat.PalVfxPacket::write,
                com.evbeza.common.combat.PalVfxPacket::read,
                (packet, context) -> {
                    var ctx = context.get();
                    if (ctx.getSender() == null) ctx.enqueueWork(
                            () -> com.evbeza.common.combat.PalCombatVfx.deliverToClient(packet));
                    ctx.setPacketHandled(true);
                });
        // Gives the combat effects code the transport it uses; the server runtime receives the
        // same instance in the tick and player handlers.
        PalCombatVfx.install(ForgeRuntimeTransport.INSTANCE);
        // PalMapSync sends map bytes to one player by wrapping them in a MapFrame on this channel
        // and addressing only that player.
        com.evbeza.common.content.PalMapSync.bind((player, payload) ->
                CONTROL_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MapFrame(payload)));
        // Register attachment and registration-phase listeners go on the mod bus; gameplay
        // listeners go on the general Forge bus.
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Attaching each register lets Forge create its queued objects when it fills that
        // registry; the RegistryObject fields resolve only after that.
        ENTITY_TYPES.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        FEATURES.register(modBus);
        SOUND_EVENTS.register(modBus);
        PARTICLE_TYPES.register(modBus);
        ITEMS.register(modBus);
        // Hand the registered blocks and block entity types to the common code.
        com.evbeza.common.base.BaseStructureRegistry.bind(BASE_ANCHOR, BASE_PART, BASE_STRUCTURE);
        com.evbeza.common.loot.LootBagRegistry.bind(LOOT_BAG, LOOT_BAG_ENTITY);
        com.evbeza.common.breeding.BreedingRegistry.bind(BREEDING_BLOCKS, BREEDING_ENTITY);
        com.evbeza.common.block.PaldiumBoulderRegistry.bind(PALDIUM_BOULDER_ENTITY);
        com.evbeza.common.content.FastTravelBlockRegistry.bind(FAST_TRAVEL_ANCHOR, FAST_TRAVEL_PART,
                FAST_TRAVEL_BLOCK_ENTITY);
        // Attribute, spawn placement and creative tab events are mod bus lifecycle events, so they
        // are added here rather than to the Forge bus.
        modBus.addListener(this::registerAttributes);
        modBus.addListener(this::registerSpawnPlacements);
        modBus.addListener(this::addCreativeItems);
        // Commands, ticks, player lifecycle, damage, right clicks and block changes all arrive on
        // the Forge bus.
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::serverTick);
        MinecraftForge.EVENT_BUS.addListener(this::serverStopped);
        MinecraftForge.EVENT_BUS.addListener(this::playerLogin);
        MinecraftForge.EVENT_BUS.addListener(this::playerRespawn);
        MinecraftForge.EVENT_BUS.addListener(this::playerLogout);
        MinecraftForge.EVENT_BUS.addListener(this::playerChangedDimension);
        MinecraftForge.EVENT_BUS.addListener(this::livingAttack);
        MinecraftForge.EVENT_BUS.addListener(this::livingHurt);
        MinecraftForge.EVENT_BUS.addListener(this::workshopUse);
        MinecraftForge.EVENT_BUS.addListener(this::rasterBlockBroken);
        MinecraftForge.EVENT_BUS.addListener(this::rasterBlockPlaced);
    }

    static {
        // Although written after the constructor, this block runs during class initialization,
        // after every static field above and before any instance exists, so everything here is
        // queued before the constructor attaches the registers.
        for (ResourceLocation id : com.evbeza.common.combat.PalCombatParticles.ids()) {
            // Each particle is registered under a name taken from its id but stored under the full
            // id, so names must differ across all four particle lists that share the one particle
            // register.
            COMBAT_PARTICLES.put(id, PARTICLE_TYPES.register(id.m_135815_(), com.evbeza.common.combat.PalCombatParticles::createType));
        }
        for (ResourceLocation id : com.evbeza.common.collection.PalCaptureParticles.ids()) {
            CAPTURE_PARTICLES.put(id, PARTICLE_TYPES.register(id.m_135815_(), com.evbeza.common.collection.PalCaptureParticles::createType));
        }
        for (ResourceLocation id : com.evbeza.common.content.PalTravelParticles.ids()) {
            TRAVEL_PARTICLES.put(id, PARTICLE_TYPES.register(id.m_135815_(), com.evbeza.common.content.PalTravelParticles::createType));
        }
        for (ResourceLocation id : com.evbeza.common.combat.PalFreezeParticles.ids()) {
            FREEZE_PARTICLES.put(id, PARTICLE_TYPES.register(id.m_135815_(), com.evbeza.common.combat.PalFreezeParticles::createType));
        }
        for (ResourceLocation id : com.evbeza.common.combat.PalCombatSounds.ids()) {
            // Sounds are only registered, not kept in a map; each SoundEvent is built from the
            // full id.
            SOUND_EVENTS.register(id.m_135815_(), () -> SoundEvent.m_262824_(id));
        }
        // Each content spec is registered under its own id and the item is built from the spec
        // when the item register is filled.
        for (var spec : com.evbeza.common.content.PalContentItems.ALL) {
            CONTENT_ITEMS.put(spec.id(), ITEMS.register(spec.id(),
                    () -> com.evbeza.common.content.PalContentItems.create(spec)));
        }
        // Extra breeding ids that the content loop already registered are skipped so each id is
        // registered once; an id listed in both places keeps the PalContentItems item.
        for (String id : com.evbeza.common.breeding.BreedingItems.EXTRA_ITEM_IDS) {
            if (!CONTENT_ITEMS.containsKey(id)) {
                CONTENT_ITEMS.put(id, ITEMS.register(id,
                        () -> com.evbeza.common.breeding.BreedingItems.create(id, new Item.Properties())));
            }
        }
        // Each sphere item gets the shared projectile type and its own namespaced id, such as
        // palforge:pal_sphere.
        for (String sphereId : new String[]{"pal_sphere", "mega_sphere", "giga_sphere"}) {
            SPHERES.put(sphereId, ITEMS.register(sphereId,
                    () -> new PalSphereItem(CAPTURE_SPHERE, MOD_ID + ":" + sphereId, new Item.Properties().m_41487_(64))));
        }
        // For each species, registers its entity type under the species id with that species'
        // width and height, and a spawn egg under the id plus "_spawn_egg".
        for (PalSpecies species : PalSpecies.ALL) {
            RegistryObject<EntityType<PalEntity>> type = ENTITY_TYPES.register(species.id(),
                    () -> EntityType.Builder.m_20704_(PalEntity::new, MobCategory.CREATURE)
                            .m_20699_(species.width(), species.height()).m_20702_(10)
                            .m_20712_(MOD_ID + ":" + species.id()));
            // type is effectively final, so the egg supplier below captures the registry object
            // for this same species.
            PALS.put(species.id(), type);
            SPAWN_EGGS.put(species.id(), ITEMS.register(species.id() + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(type, species.eggBase(), species.eggOverlay(), new Item.Properties())));
        }
    }

    /**
     * All five command sets are registered into the one dispatcher carried by the event.
     */
    private void registerCommands(RegisterCommandsEvent event) {
        PalCollectionCommands.register(event.getDispatcher());
        PalAdminCommands.register(event.getDispatcher());
        BreedingCommands.register(event.getDispatcher());
        com.evbeza.common.base.PalBaseCommands.register(event.getDispatcher());
        com.evbeza.common.content.arena.PalArenaCommands.register(event.getDispatcher());
    }

    // Main-hand right clicks: farm building, storage linking, or (while sneaking) opening the workshop.
    private void workshopUse(PlayerInteractEvent.RightClickBlock event) {
        // Returns early unless the event passes all three guards; the pattern binding also
        // provides player for the calls below.
        if (event.getLevel().f_46443_ || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The || chain stops at the first action that succeeds, so a click that builds a farm
        // never links storage or opens the workshop.
        if (com.evbeza.common.base.PalFarmMenu.tryBuild(player, event.getPos())
                || com.evbeza.common.base.PalBaseMenu.tryLinkStorage(player, event.getPos())
                || (player.m_6144_() && com.evbeza.common.base.PalBaseMenu.tryOpenWorkshop(player, event.getPos()))) {
            // Cancelling with SUCCESS reports the click as used, so the clicked block's own
            // interaction does not run.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    // Keep the map raster current across block changes.
    private void rasterBlockBroken(BlockEvent.BreakEvent event) {
        // Only server levels are handled; the level's server, the level and the changed position
        // are passed to invalidate.
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            com.evbeza.common.content.mapraster.PalMapRaster.invalidate(serverLevel.m_7654_(), serverLevel, event.getPos());
        }
    }

    /**
     * Placement by an entity is the counterpart of a break and calls the same invalidate.
     */
    private void rasterBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            com.evbeza.common.content.mapraster.PalMapRaster.invalidate(serverLevel.m_7654_(), serverLevel, event.getPos());
        }
    }

    private void serverTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in a START and an END phase each tick; keeping only END runs the
        // runtime once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The server is looked up through the lifecycle hooks and is null when none is running, in
        // which case the tick does nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            PalServerRuntime.tick(server, ForgeRuntimeTransport.INSTANCE);
        }
    }

    private void serverStopped(ServerStoppedEvent event) {
        // Hands the stopped server to the runtime.
        PalServerRuntime.stop(event.getServer());
    }

    /**
     * Player events are forwarded only for server-side players; login, logout and dimension change
     * also pass the transport, while respawn does not.
     */
    private void playerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PalServerRuntime.login(player, ForgeRuntimeTransport.INSTANCE);
        }
    }

    private void playerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PalServerRuntime.respawn(player);
        }
    }

    private void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PalServerRuntime.logout(player, ForgeRuntimeTransport.INSTANCE);
        }
    }

    private void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PalServerRuntime.dimensionChanged(player, ForgeRuntimeTransport.INSTANCE);
        }
    }

    /**
     * Cancelling the attack stops the hit before it reaches the hurt stage, so a protected dodge
     * bypasses the shield handling below.
     */
    private void livingAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && PalDodgeService.protects(player, event.getSource())) {
            event.setCanceled(true);
        }
    }

    // The shield absorbs damage first; fully absorbed hits are cancelled.
    private void livingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // absorb receives the incoming amount; for example, a hit of 6 with 4 absorbed leaves
        // remaining 2 and the event amount becomes 2, while absorbing all 6 leaves 0 and the hit
        // is cancelled.
        PalShieldService.Absorption shield =
                PalShieldService.absorb(player, event.getSource(), event.getAmount());
        // When nothing was absorbed, the event keeps its original amount.
        if (shield.absorbed()) {
            // Using <= also cancels when the remainder is negative.
            if (shield.remaining() <= 0.0F) {
                event.setCanceled(true);
            } else {
                event.setAmount(shield.remaining());
            }
        }
    }

    /**
     * Every custom living type needs its attribute map here, and each species builds its own from
     * its species data; PALS holds every species because it was filled from the same
     * PalSpecies.ALL.
     */
    private void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(WANDERING_MERCHANT.get(), MerchantEntity.createAttributes().m_22265_());
        event.put(TREASURE_MEDIUM.get(), PalTreasureEntity.createAttributes().m_22265_());
        event.put(TREASURE_LARGE.get(), PalTreasureEntity.createAttributes().m_22265_());
        for (var species : com.evbeza.common.PalSpecies.ALL) {
            event.put(PALS.get(species.id()).get(), PalEntity.createAttributes(species).m_22265_());
        }
    }

    private void registerSpawnPlacements(SpawnPlacementRegisterEvent event) {
        // Each natural spawn rule must name a species id present in PALS for the lookup to
        // succeed; REPLACE overwrites any placement already set for that type, so with several
        // rules for one species the last one applies.
        for (com.evbeza.common.PalNaturalSpawns.Rule spawn : com.evbeza.common.PalNaturalSpawns.ALL) {
            event.register(PALS.get(spawn.species()).get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.evbeza.common.entity.PalSpawning.forRule(spawn),
                    SpawnPlacementRegisterEvent.Operation.REPLACE);
        }
    }

    /**
     * Three tab keys are handled, and every other tab gets nothing from this method.
     */
    private void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256731_) {
            // Species eggs come first in PalSpecies order, followed by the three extra eggs.
            SPAWN_EGGS.values().forEach(egg -> event.m_246326_(egg.get()));
            event.m_246326_(WANDERING_MERCHANT_EGG.get());
            event.m_246326_(TREASURE_MEDIUM_EGG.get());
            event.m_246326_(TREASURE_LARGE_EGG.get());
        } else if (event.getTabKey() == CreativeModeTabs.f_256797_) {
            SPHERES.values().forEach(sphere -> event.m_246326_(sphere.get()));
        } else if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            for (var spec : com.evbeza.common.content.PalContentItems.ALL) {
                // Content items whose category is "none" are still registered but left out of the
                // tab.
                if (!"none".equals(spec.category())) {
                    event.m_246326_(CONTENT_ITEMS.get(spec.id()).get());
                }
            }
            for (String id : com.evbeza.common.breeding.BreedingItems.EXTRA_ITEM_IDS) {
                // An extra id that matches a core content item was not registered separately, so
                // it is skipped here as well; a core item with category "none" therefore stays
                // hidden even if it is also listed as an extra.
                boolean inCoreContent = com.evbeza.common.content.PalContentItems.ALL.stream()
                        .anyMatch(spec -> spec.id().equals(id));
                if (!inCoreContent) {
                    event.m_246326_(CONTENT_ITEMS.get(id).get());
                }
            }
            // The paldium block items are added last in this tab.
            event.m_246326_(PALDIUM_ORE_ITEM.get());
            event.m_246326_(PALDIUM_BOULDER_ITEM.get());
        }
    }
}
