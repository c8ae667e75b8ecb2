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
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1317;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2400;
import net.minecraft.class_2540;
import net.minecraft.class_2591;
import net.minecraft.class_2893;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3031;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_4048;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import software.bernie.geckolib.GeckoLib;

public final class EvbezaFabric implements ModInitializer {
    public static final String MOD_ID = "palforge";
    public static final class_2960 CLIMB_INPUT = new class_2960("palforge", "climb_input");
    public static final class_2960 CLIMB_STATE = new class_2960("palforge", "climb_state");
    public static final class_2960 DODGE_STATE = new class_2960("palforge", "dodge_state");
    public static final class_2960 THROW_STATE = new class_2960("palforge", "throw_state");
    public static final class_2960 HUD_STATE = new class_2960("palforge", "hud_state");
    public static final class_2960 VFX_STATE = new class_2960("palforge", "vfx_state");
    public static final class_2960 FREEZE_STATE = new class_2960("palforge", "freeze_state");
    public static final class_2960 MAP_SYNC = new class_2960("palforge", "map_sync");
    public static final Map<String, class_1299<PalEntity>> PALS = new LinkedHashMap<>();
    public static final Map<String, class_1792> SPHERES = new LinkedHashMap<>();
    public static class_1299<PalSphereProjectile> CAPTURE_SPHERE;
    public static class_1299<PartnerWeaponProjectile> PARTNER_GRENADE;
    public static class_1299<PartnerWeaponProjectile> PARTNER_MISSILE;
    public static class_1299<MerchantEntity> WANDERING_MERCHANT;
    public static class_1299<PalTreasureEntity> TREASURE_MEDIUM;
    public static class_1299<PalTreasureEntity> TREASURE_LARGE;
    public static class_2248 PALDIUM_ORE;
    public static class_2248 PALDIUM_BOULDER;
    public static class_2591<PaldiumBoulderBlockEntity> PALDIUM_BOULDER_ENTITY;
    public static class_2248 FAST_TRAVEL_ANCHOR;
    public static class_2248 FAST_TRAVEL_PART;
    public static class_2591<FastTravelBlockEntity> FAST_TRAVEL_BLOCK_ENTITY;
    public static class_3031<?> PALDIUM_BANK;
    public static class_3031<?> TREASURE_SURFACE;
    public static class_3031<?> TREASURE_MOUNTAIN;
    public static class_3031<?> TREASURE_CAVE;
    public static final Map<class_2960, class_2400> COMBAT_PARTICLES = new LinkedHashMap<>();
    public static final Map<class_2960, class_2400> CAPTURE_PARTICLES = new LinkedHashMap<>();
    public static final Map<class_2960, class_2400> TRAVEL_PARTICLES = new LinkedHashMap<>();
    public static final Map<class_2960, class_2400> FREEZE_PARTICLES = new LinkedHashMap<>();
    public static class_2248 BASE_ANCHOR;
    public static class_2248 BASE_PART;
    public static class_2591<BaseStructureBlockEntity> BASE_STRUCTURE;
    public static class_2248 LOOT_BAG;
    public static class_2591<LootBagBlockEntity> LOOT_BAG_ENTITY;
    public static final Map<String, Supplier<class_2248>> BREEDING_BLOCKS = new LinkedHashMap<>();
    public static class_2591<BreedingBlockEntity> BREEDING_ENTITY;

    public void onInitialize() {
        GeckoLib.initialize();
        // Any broken block in a server world invalidates the cached map raster around that
        // position so map data does not show removed blocks.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
            if (level instanceof class_3218 serverLevel) {
                PalMapRaster.invalidate(serverLevel.method_8503(), serverLevel, pos);
            }
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only a main-hand use of a block item on the logical server invalidates the map
            // raster, and it invalidates the neighbouring position the hit face points to, where
            // the placed block will land.
            if (!level.field_9236 && hand == class_1268.field_5808
                    && player.method_5998(hand).method_7909() instanceof class_1747
                    && level instanceof class_3218 serverLevel) {
                PalMapRaster.invalidate(serverLevel.method_8503(), serverLevel, hit.method_17777().method_10093(hit.method_17780()));
            }
            // Farm building is tried before storage linking; the first that claims the click
            // consumes it, and the || stops the second from running.
            if (!level.field_9236 && hand == class_1268.field_5808 && player instanceof class_3222 serverPlayer
                    && (PalFarmMenu.tryBuild(serverPlayer, hit.method_17777())
                    || PalBaseMenu.tryLinkStorage(serverPlayer, hit.method_17777()))) {
                return class_1269.field_5812;
            }
            // The workshop opens only while sneaking, so a normal right click on the same block
            // still reaches the farm and storage checks above.
            if (!level.field_9236 && hand == class_1268.field_5808 && player instanceof class_3222 serverPlayer
                    && player.method_5715() && PalBaseMenu.tryOpenWorkshop(serverPlayer, hit.method_17777())) {
                return class_1269.field_5812;
            }
            // PASS lets vanilla and other mods handle every click not claimed above.
            return class_1269.field_5811;
        });
        PalMapSync.bind((player, payload) -> {
            // Players whose client never registered MAP_SYNC are skipped silently, since sending
            // an unknown channel to them is not possible.
            if (!ServerPlayNetworking.canSend(player, MAP_SYNC)) {
                return;
            }
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10813(payload);
            ServerPlayNetworking.send(player, MAP_SYNC, buffer);
        });
        ServerPlayNetworking.registerGlobalReceiver(CLIMB_INPUT, (server, player, handler, buf, responseSender) -> {
            boolean jump = buf.readBoolean();
            float strafe = buf.readFloat();
            float forward = buf.readFloat();
            // Network handlers run off the server thread, so the decoded values are captured and
            // the climb update is handed to server.execute to touch player state on the main
            // thread.
            server.execute(() -> PalClimbService.setInput(player, jump, strafe, forward));
        });
        ServerPlayNetworking.registerGlobalReceiver(MAP_SYNC, (server, player, handler, buf, responseSender) -> {
            byte[] request = buf.method_10803(49152);
            // The request bytes are read here on the network thread and only the handling is
            // deferred to the server thread, because the buffer cannot be used once this handler
            // returns.
            server.execute(() -> PalMapSync.handleRequest(player, request));
        });
        for (class_2960 particleId : PalCombatParticles.ids()) {
            class_2400 type = class_2378.method_10230(class_7923.field_41180, particleId, PalCombatParticles.createType());
            COMBAT_PARTICLES.put(particleId, type);
        }
        for (class_2960 particleId : PalCaptureParticles.ids()) {
            class_2400 type = class_2378.method_10230(class_7923.field_41180, particleId, PalCaptureParticles.createType());
            CAPTURE_PARTICLES.put(particleId, type);
        }
        for (class_2960 particleId : PalTravelParticles.ids()) {
            class_2400 type = class_2378.method_10230(class_7923.field_41180, particleId, PalTravelParticles.createType());
            TRAVEL_PARTICLES.put(particleId, type);
        }
        for (class_2960 particleId : PalFreezeParticles.ids()) {
            class_2400 type = class_2378.method_10230(class_7923.field_41180, particleId, PalFreezeParticles.createType());
            FREEZE_PARTICLES.put(particleId, type);
        }
        for (class_2960 soundId : PalCombatSounds.ids()) {
            class_2378.method_10230(class_7923.field_41172, soundId, class_3414.method_47908(soundId));
        }
        // Hardness -1 makes these blocks unbreakable by mining and the large resistance keeps
        // explosions from removing them; method_22488 marks them non-opaque.
        BASE_ANCHOR = class_2378.method_10230(class_7923.field_41175, new class_2960("palforge", "base_anchor"),
                new BaseStructureBlock(true, class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F).method_22488()));
        BASE_PART = class_2378.method_10230(class_7923.field_41175, new class_2960("palforge", "base_part"),
                new BaseStructureBlock(false, class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F).method_22488()));
        // The block entity type lists both anchor and part blocks, so both must be registered
        // before this line; the same holds for every block entity type below.
        BASE_STRUCTURE = class_2378.method_10230(class_7923.field_41181,
                new class_2960("palforge", "base_structure"),
                class_2591.class_2592.method_20528(BaseStructureBlockEntity::new, BASE_ANCHOR, BASE_PART).method_11034(null));
        // Suppliers are bound rather than values so common code reads the fields at call time and
        // never captures a not-yet-assigned null.
        BaseStructureRegistry.bind(() -> BASE_ANCHOR, () -> BASE_PART, () -> BASE_STRUCTURE);
        LOOT_BAG = class_2378.method_10230(class_7923.field_41175, new class_2960("palforge", "loot_bag"),
                new LootBagBlock(class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F).method_22488()));
        LOOT_BAG_ENTITY = class_2378.method_10230(class_7923.field_41181,
                new class_2960("palforge", "loot_bag"),
                class_2591.class_2592.method_20528(LootBagBlockEntity::new, LOOT_BAG).method_11034(null));
        LootBagRegistry.bind(() -> LOOT_BAG, () -> LOOT_BAG_ENTITY);
        // Each breeding block is registered separately and wrapped in a supplier, so
        // BREEDING_BLOCKS keeps BLOCK_IDS order and all blocks exist before the shared block
        // entity type is built.
        for (String id : BreedingRegistry.BLOCK_IDS) {
            class_2248 block = class_2378.method_10230(class_7923.field_41175, new class_2960("palforge", id),
                    BreedingRegistry.createBlock(id));
            BREEDING_BLOCKS.put(id, () -> block);
        }
        BREEDING_ENTITY = class_2378.method_10230(class_7923.field_41181,
                new class_2960("palforge", "breeding"),
                class_2591.class_2592.method_20528(BreedingBlockEntity::new,
                        BREEDING_BLOCKS.values().stream().map(Supplier::get).toArray(class_2248[]::new)).method_11034(null));
        BreedingRegistry.bind(BREEDING_BLOCKS, () -> BREEDING_ENTITY);
        PALDIUM_ORE = class_2378.method_10230(class_7923.field_41175, new class_2960("palforge", "paldium_ore"), PalWorldBlocks.paldiumOre());
        PALDIUM_BOULDER = class_2378.method_10230(class_7923.field_41175, new class_2960("palforge", "paldium_boulder"), PalWorldBlocks.paldiumBoulder());
        PALDIUM_BOULDER_ENTITY = class_2378.method_10230(class_7923.field_41181,
                new class_2960("palforge", "paldium_boulder"),
                class_2591.class_2592.method_20528(PaldiumBoulderBlockEntity::new, PALDIUM_BOULDER).method_11034(null));
        PaldiumBoulderRegistry.bind(() -> PALDIUM_BOULDER_ENTITY);
        FAST_TRAVEL_ANCHOR = class_2378.method_10230(class_7923.field_41175,
                new class_2960("palforge", "fast_travel_anchor"),
                new FastTravelAnchorBlock(class_4970.class_2251.method_9630(class_2246.field_23261)
                        .method_42327().method_9629(-1.0F, 3600000.0F)));
        FAST_TRAVEL_PART = class_2378.method_10230(class_7923.field_41175,
                new class_2960("palforge", "fast_travel_part"),
                new FastTravelPartBlock(class_4970.class_2251.method_9630(class_2246.field_23261)
                        .method_42327().method_9629(-1.0F, 3600000.0F)));
        FAST_TRAVEL_BLOCK_ENTITY = class_2378.method_10230(class_7923.field_41181,
                new class_2960("palforge", "fast_travel_block_entity"),
                class_2591.class_2592.method_20528(FastTravelBlockEntity::new,
                        FAST_TRAVEL_ANCHOR, FAST_TRAVEL_PART).method_11034(null));
        FastTravelBlockRegistry.bind(() -> FAST_TRAVEL_ANCHOR, () -> FAST_TRAVEL_PART, () -> FAST_TRAVEL_BLOCK_ENTITY);
        class_1792 oreItem = class_2378.method_10230(class_7923.field_41178, new class_2960("palforge", "paldium_ore"), new class_1747(PALDIUM_ORE, new class_1792.class_1793()));
        class_1792 boulderItem = class_2378.method_10230(class_7923.field_41178, new class_2960("palforge", "paldium_boulder"), new class_1747(PALDIUM_BOULDER, new class_1792.class_1793()));
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41062).register(entries -> {
            entries.method_45421(oreItem);
            entries.method_45421(boulderItem);
        });
        PALDIUM_BANK = class_2378.method_10230(class_7923.field_41144, new class_2960("palforge", "paldium_bank"), new PaldiumRiverBankFeature());
        TREASURE_SURFACE = class_2378.method_10230(class_7923.field_41144, new class_2960("palforge", "treasure_surface"),
                PalTreasureFeature.surface());
        TREASURE_MOUNTAIN = class_2378.method_10230(class_7923.field_41144, new class_2960("palforge", "treasure_mountain"),
                PalTreasureFeature.mountain());
        TREASURE_CAVE = class_2378.method_10230(class_7923.field_41144, new class_2960("palforge", "treasure_cave"),
                PalTreasureFeature.cave());
        // The treasure feature keys must match the feature ids registered just above; the placed
        // features themselves come from data files under the same ids.
        for (String treasure : new String[]{"treasure_surface", "treasure_mountain", "treasure_cave"}) {
            BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(), class_2893.class_2895.field_13173,
                    class_5321.method_29179(class_7924.field_41245, new class_2960("palforge", treasure)));
        }
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(), class_2893.class_2895.field_13176,
                class_5321.method_29179(class_7924.field_41245, new class_2960("palforge", "paldium_ore")));
        // The river bank feature is added only to the two listed biomes, not to the whole
        // overworld.
        BiomeModifications.addFeature(BiomeSelectors.includeByKey(class_1972.field_9438, class_1972.field_9463), class_2893.class_2895.field_13178,
                class_5321.method_29179(class_7924.field_41245, new class_2960("palforge", "paldium_bank")));
        for (PalContentItems.Spec spec : PalContentItems.ALL) {
            class_1792 item = class_2378.method_10230(class_7923.field_41178, new class_2960("palforge", spec.id()), PalContentItems.create(spec));
            // Items whose category is "none" are registered but not shown in the creative tab.
            if (!"none".equals(spec.category())) {
                ItemGroupEvents.modifyEntriesEvent(class_7706.field_41062).register(entries -> entries.method_45421(item));
            }
        }
        for (String id : BreedingItems.EXTRA_ITEM_IDS) {
            // Ids already created from PalContentItems are skipped, since registering the same id
            // twice in the item registry fails.
            if (PalContentItems.ALL.stream().anyMatch(spec -> spec.id().equals(id))) {
                continue;
            }
            class_1792 item = class_2378.method_10230(class_7923.field_41178, new class_2960("palforge", id),
                    BreedingItems.create(id, new class_1792.class_1793()));
            ItemGroupEvents.modifyEntriesEvent(class_7706.field_41062).register(entries -> entries.method_45421(item));
        }
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            PalCollectionCommands.register(dispatcher);
            PalAdminCommands.register(dispatcher);
            BreedingCommands.register(dispatcher);
            PalBaseCommands.register(dispatcher);
            PalArenaCommands.register(dispatcher);
        });
        // The transport is installed before the tick, join, logout and dimension handlers that
        // pass it, so vfx sends have a channel by the first tick.
        PalCombatVfx.install(FabricRuntimeTransport.INSTANCE);
        ServerTickEvents.END_SERVER_TICK.register(server -> PalServerRuntime.tick(server, FabricRuntimeTransport.INSTANCE));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PalServerRuntime.stop(server));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                PalServerRuntime.login(handler.field_14140, FabricRuntimeTransport.INSTANCE));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> PalServerRuntime.respawn(newPlayer));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                PalServerRuntime.logout(handler.field_14140, FabricRuntimeTransport.INSTANCE));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                PalServerRuntime.dimensionChanged(player, FabricRuntimeTransport.INSTANCE));
        // Returning false cancels the damage, so a server player is spared only when the dodge
        // service says the source is covered.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) ->
                !(victim instanceof class_3222 player && PalDodgeService.protects(player, source)));
        class_2960 projectileId = new class_2960("palforge", "capture_sphere");
        CAPTURE_SPHERE = class_2378.method_10230(class_7923.field_41177, projectileId,
                class_1299.class_1300.method_5903(PalSphereProjectile::new, class_1311.field_17715).method_17687(0.25F, 0.25F).method_27299(4).method_27300(10).method_5905(projectileId.toString()));
        class_2960 merchantId = new class_2960("palforge", "wandering_merchant");
        class_2960 grenadeId = new class_2960("palforge", "partner_grenade");
        class_2960 missileId = new class_2960("palforge", "partner_missile");
        PARTNER_GRENADE = class_2378.method_10230(class_7923.field_41177, grenadeId,
                class_1299.class_1300.method_5903(PartnerWeaponProjectile::new, class_1311.field_17715)
                        .method_17687(0.18F, 0.18F).method_27299(4).method_27300(1)
                        .method_5905(grenadeId.toString()));
        PARTNER_MISSILE = class_2378.method_10230(class_7923.field_41177, missileId,
                class_1299.class_1300.method_5903(PartnerWeaponProjectile::new, class_1311.field_17715)
                        .method_17687(0.18F, 0.18F).method_27299(4).method_27300(1)
                        .method_5905(missileId.toString()));
        WANDERING_MERCHANT = class_2378.method_10230(class_7923.field_41177, merchantId,
                class_1299.class_1300.method_5903(MerchantEntity::new, class_1311.field_6294)
                        .method_17687(0.7F, 1.95F).method_27299(10).method_5905(merchantId.toString()));
        // Living entity types need default attributes registered, or spawning them fails; the same
        // applies to the treasure chests and every pal.
        FabricDefaultAttributeRegistry.register(WANDERING_MERCHANT, MerchantEntity.createAttributes());
        class_2960 mediumId = new class_2960("palforge", "treasure_chest_medium");
        TREASURE_MEDIUM = class_2378.method_10230(class_7923.field_41177, mediumId,
                class_1299.class_1300.method_5903(PalTreasureEntity::new, class_1311.field_17715)
                        .method_17687(0.7F, 0.42F).method_27299(8).method_5905(mediumId.toString()));
        class_2960 largeId = new class_2960("palforge", "treasure_chest_large");
        TREASURE_LARGE = class_2378.method_10230(class_7923.field_41177, largeId,
                class_1299.class_1300.method_5903(PalTreasureEntity::new, class_1311.field_17715)
                        .method_17687(0.86F, 0.52F).method_27299(8).method_5905(largeId.toString()));
        FabricDefaultAttributeRegistry.register(TREASURE_MEDIUM, PalTreasureEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(TREASURE_LARGE, PalTreasureEntity.createAttributes());
        class_1792 mediumEgg = class_2378.method_10230(class_7923.field_41178,
                new class_2960("palforge", "treasure_chest_medium_spawn_egg"),
                new class_1826(TREASURE_MEDIUM, 0x80522F, 0xE9D783, new class_1792.class_1793()));
        class_1792 largeEgg = class_2378.method_10230(class_7923.field_41178,
                new class_2960("palforge", "treasure_chest_large_spawn_egg"),
                new class_1826(TREASURE_LARGE, 0xCE9D2E, 0xE9D783, new class_1792.class_1793()));
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(entries -> {
            entries.method_45421(mediumEgg);
            entries.method_45421(largeEgg);
        });
        class_1792 merchantEgg = class_2378.method_10230(class_7923.field_41178,
                new class_2960("palforge", "wandering_merchant_spawn_egg"),
                new class_1826(WANDERING_MERCHANT, 0x532A28, 0xC1A879, new class_1792.class_1793()));
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(entries -> entries.method_45421(merchantEgg));
        for (String sphereId : new String[]{"pal_sphere", "mega_sphere", "giga_sphere"}) {
            class_1792 item = class_2378.method_10230(class_7923.field_41178,
                    new class_2960("palforge", sphereId),
                    new PalSphereItem(() -> CAPTURE_SPHERE, "palforge:" + sphereId,
                            new class_1792.class_1793().method_7889(64)));
            SPHERES.put(sphereId, item);
            ItemGroupEvents.modifyEntriesEvent(class_7706.field_40202).register(entries -> entries.method_45421(item));
        }
        for (PalSpecies species : PalSpecies.ALL) {
            class_2960 id = new class_2960("palforge", species.id());
            // Species with a natural spawn rule are built with a spawn restriction so natural
            // spawning checks placement on the ground heightmap; others use the plain builder
            // without one.
            PalNaturalSpawns.Rule spawn = PalNaturalSpawns.find(species.id());
            class_1299<PalEntity> unregistered = spawn != null
                    ? FabricEntityTypeBuilder.createMob().entityFactory(PalEntity::new)
                            .spawnGroup(class_1311.field_6294)
                            .dimensions(class_4048.method_18384(species.width(), species.height()))
                            .spawnRestriction(class_1317.class_1319.field_6317,
                                    class_2902.class_2903.field_13203,
                                    PalSpawning.forRule(spawn))
                            .build()
                    : class_1299.class_1300.method_5903(PalEntity::new, class_1311.field_6294)
                            .method_17687(species.width(), species.height()).method_27299(10)
                            .method_5905(id.toString());
            // PALS keeps species order, and the spawn loop below relies on every rule's species
            // already being in it.
            class_1299<PalEntity> type = class_2378.method_10230(class_7923.field_41177, id, unregistered);
            PALS.put(species.id(), type);
            FabricDefaultAttributeRegistry.register(type, PalEntity.createAttributes(species));
            class_2960 eggId = new class_2960("palforge", species.id() + "_spawn_egg");
            class_1792 egg = class_2378.method_10230(class_7923.field_41178, eggId,
                    new class_1826(type, species.eggBase(), species.eggOverlay(), new class_1792.class_1793()));
            ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(entries -> entries.method_45421(egg));
        }
        // A rule whose biome is "overworld" spans every overworld biome; any other value is read
        // as a vanilla biome path under the minecraft namespace, for example "plains" becoming
        // minecraft:plains.
        for (PalNaturalSpawns.Rule spawn : PalNaturalSpawns.ALL) {
            if ("overworld".equals(spawn.biome())) {
                BiomeModifications.addSpawn(BiomeSelectors.foundInOverworld(),
                        class_1311.field_6294, PALS.get(spawn.species()), spawn.weight(),
                        spawn.minGroup(), spawn.maxGroup());
            } else {
                class_5321<class_1959> biome = class_5321.method_29179(
                        class_7924.field_41236, new class_2960("minecraft", spawn.biome()));
                BiomeModifications.addSpawn(BiomeSelectors.includeByKey(biome),
                        class_1311.field_6294, PALS.get(spawn.species()), spawn.weight(),
                        spawn.minGroup(), spawn.maxGroup());
            }
        }
    }
}
