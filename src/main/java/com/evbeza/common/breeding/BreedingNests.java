/*
 * Tracks egg nests in BreedingWorldData and spawns new ones near players. tick acts every 40 game
 * ticks, and on every 200th tick it first drops nest and incubator records whose loaded block no
 * longer matches, plus finish requests whose incubator record or cycle is gone. It then, if
 * spawning is on and the global cap is not reached, visits up to two players in rotation and tries
 * up to three surface spots for each. place, placeAt and registerPlaced check the block and the
 * cap before writing a record, nearest searches the same records, and clearRegistered removes
 * recorded nest blocks and empties the table.
 */
package com.evbeza.common.breeding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

public final class BreedingNests {
    /**
     * Round-robin index kept across ticks and taken modulo the current player count, so with more
     * than two players each gets a turn over successive runs.
     */
    private static int cursor;

    private BreedingNests() {}

    public static Optional<BreedingWorldData.Nest> nearest(ServerPlayer player) { return nearest(player, ""); }

    public static Optional<BreedingWorldData.Nest> nearest(ServerPlayer player, String egg) {
        BreedingWorldData data = BreedingWorldData.get(player.f_8924_);
        // The radius in chunks is compassRadius if positive, else nestRadius, else the server view
        // distance; e.g. 8 chunks gives 128 blocks and radiusSquared 16384.
        int chunks = data.compassRadius > 0 ? data.compassRadius : data.nestRadius > 0 ? data.nestRadius : player.f_8924_.m_6846_().m_11312_();
        double radiusSquared = (double) chunks * 16.0D * chunks * 16.0D;
        // A candidate must be in the player's dimension, match the egg filter (null or empty
        // matches all), lie within the radius, sit in a loaded chunk and still hold a matching egg
        // block; the horizontally closest one wins.
        return data.nests.values().stream()
                .filter(nest -> nest.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())
                        && (egg == null || egg.isEmpty() || nest.egg().equals(egg))
                        && horizontalDistance(nest.pos(), player.m_20183_()) <= radiusSquared
                        && player.m_284548_().m_7726_().m_5563_(nest.pos().m_123341_() >> 4, nest.pos().m_123343_() >> 4)
                        && matches(player.m_284548_().m_8055_(nest.pos()), nest.egg()))
                .min(Comparator.comparingDouble(nest -> horizontalDistance(nest.pos(), player.m_20183_())));
    }

    public static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // Timing follows overworld game time, so every dimension shares the same 40-tick rhythm.
        if (now % 40L != 0L) return;
        BreedingWorldData data = BreedingWorldData.get(server);
        // Cleanup runs every 200 ticks; missing treats unloaded chunks as present, so their
        // records survive.
        if (now % 200L == 0L) {
            boolean removed = data.nests.values().removeIf(nest -> missing(server, nest, false));
            removed |= data.incubators.values().removeIf(nest -> missing(server, nest, true));
            // A finish request is kept only while an incubator record exists at its key with the
            // same cycle.
            removed |= data.finishRequests.entrySet().removeIf(entry -> !data.incubators.containsKey(entry.getKey()) || !entry.getValue().equals(data.incubators.get(entry.getKey()).cycle()));
            // Data is marked dirty only when something was removed.
            if (removed) data.m_77762_();
        }
        if (!data.spawnNests || data.nests.size() >= BreedingRules.MAX_NESTS) return;
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) return;
        // At most two players are visited per run.
        for (int index = 0; index < Math.min(2, players.size()); index++) {
            ServerPlayer player = players.get(Math.floorMod(cursor++, players.size()));
            if (player.m_5833_()) continue;
            ServerLevel level = player.m_284548_();
            int chunks = data.nestRadius > 0 ? data.nestRadius : server.m_6846_().m_11312_();
            // The spawn radius is at least 32 blocks; e.g. nestRadius 4 gives 64.
            double radius = Math.max(32.0D, chunks * 16.0D);
            long count = data.nests.values().stream().filter(n -> n.dimension().equals(level.m_46472_().m_135782_().toString()) && horizontalDistance(n.pos(), player.m_20183_()) <= radius * radius).count();
            // Players already surrounded by the target number of nests for that radius are
            // skipped.
            if (count >= BreedingRules.targetNests(radius)) continue;
            for (int attempt = 0; attempt < 3; attempt++) {
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                // The distance is uniform between 24 blocks and the radius, so spawns never land
                // within 24 blocks of the player.
                double range = 24.0D + level.f_46441_.m_188500_() * (radius - 24.0D);
                int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * range);
                int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * range);
                if (!level.m_7726_().m_5563_(x >> 4, z >> 4)) continue;
                BlockPos pos = surface(level, x, z);
                // nests keep at least 64 blocks of horizontal distance from each other
                if (pos == null || !level.m_6857_().m_61937_(pos) || data.nests.values().stream().anyMatch(n -> n.dimension().equals(level.m_46472_().m_135782_().toString()) && horizontalDistance(n.pos(), pos) < 4096.0D)) continue;
                String biome = level.m_204166_(pos).m_203543_().map(key -> key.m_135782_().toString()).orElse("");
                String egg = BreedingCatalog.INSTANCE.biomeEgg(level.m_46472_().m_135782_().toString(), biome, level.f_46441_::m_188500_);
                // The egg's rarity acts as a spawn chance; e.g. rarity 0.25 lets about a quarter
                // of rolls proceed, and a failed roll uses up the attempt.
                if (level.f_46441_.m_188500_() >= BreedingCatalog.INSTANCE.eggs.get(egg).rarity()) continue;
                // The first successful placement ends this player's attempts.
                if (place(level, pos, egg)) break;
            }
        }
    }

    public static boolean place(ServerLevel level, BlockPos pos, String egg) { return place(level, pos, egg, true); }
    public static boolean placeAt(ServerLevel level, BlockPos pos, String egg) { return place(level, pos, egg, false); }

    private static boolean place(ServerLevel level, BlockPos pos, String egg, boolean natural) {
        // Unknown eggs, unloaded chunks, spots outside the world border or the build height, and
        // spots that are not clear are refused; natural placement also requires suitable ground
        // below.
        if (!BreedingCatalog.INSTANCE.eggs.containsKey(egg) || !level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) || !level.m_6857_().m_61937_(pos) || level.m_151570_(pos) || !clear(level, pos) || (natural && !ground(level.m_8055_(pos.m_7495_())))) return false;
        BreedingWorldData data = BreedingWorldData.get(level.m_7654_());
        BreedingWorldData.Nest nest = new BreedingWorldData.Nest(level.m_46472_().m_135782_().toString(), pos.m_7949_(), egg);
        // A record that already exists at this key may be replaced even at the cap; only new keys
        // are limited.
        if (!data.nests.containsKey(nest.key()) && data.nests.size() >= BreedingRules.MAX_NESTS) return false;
        // Facing is a random horizontal direction.
        BlockState state = BreedingRegistry.block(egg + "_egg_nest").m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.m_122407_(level.f_46441_.m_188503_(4)));
        // The record is written only after the block has been set, so a failed set leaves no
        // record behind.
        if (!level.m_7731_(pos, state, 3)) return false;
        data.nests.put(nest.key(), nest); data.m_77762_(); return true;
    }

    public static boolean registerPlaced(ServerLevel level, BlockPos pos) {
        // Only a plain egg block qualifies here, not an incubator or a nest block.
        if (!level.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) || !(level.m_8055_(pos).m_60734_() instanceof BreedingBlock block) || block.incubator() || block.nest()) return false;
        BreedingWorldData data = BreedingWorldData.get(level.m_7654_());
        BreedingWorldData.Nest entry = new BreedingWorldData.Nest(level.m_46472_().m_135782_().toString(), pos.m_7949_(), block.eggKey());
        if (!data.nests.containsKey(entry.key()) && data.nests.size() >= BreedingRules.MAX_NESTS) return false;
        data.nests.remove(entry.key()); data.nests.put(entry.key(), entry); data.m_77762_(); return true;
    }

    public static int clearRegistered(MinecraftServer server) {
        // Entries are copied before the loop because the map is cleared afterwards; the returned
        // count includes records whose block was skipped.
        BreedingWorldData data = BreedingWorldData.get(server); ArrayList<BreedingWorldData.Nest> entries = new ArrayList<>(data.nests.values());
        for (BreedingWorldData.Nest entry : entries) {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(entry.dimension())));
            if (level == null || !level.m_7726_().m_5563_(entry.pos().m_123341_() >> 4, entry.pos().m_123343_() >> 4)) continue;
            BlockState state = level.m_8055_(entry.pos());
            // Only a block that is still a nest of the recorded egg is removed; matches has
            // already shown the cast will succeed.
            if (!matches(state, entry.egg()) || !((BreedingBlock) state.m_60734_()).nest()) continue;
            // A nest with a block entity is discarded through it, otherwise the block itself is
            // removed.
            if (level.m_7702_(entry.pos()) instanceof BreedingBlockEntity entity) entity.discardNest(); else level.m_7471_(entry.pos(), false);
        }
        data.nests.clear(); BreedingWorldData.flush(server); return entries.size();
    }

    static boolean matches(BlockState state, String egg) { return state.m_60734_() instanceof BreedingBlock block && !block.incubator() && block.eggKey().equals(egg); }
    private static boolean missing(MinecraftServer server, BreedingWorldData.Nest nest, boolean incubator) {
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(nest.dimension())));
        // An unknown dimension or unloaded chunk counts as present, so records are never dropped
        // on unloaded data.
        if (level == null || !level.m_7726_().m_5563_(nest.pos().m_123341_() >> 4, nest.pos().m_123343_() >> 4)) return false;
        Block block = level.m_8055_(nest.pos()).m_60734_();
        // Incubator records need any incubator block at the spot, while nest records need a
        // matching egg block.
        return incubator ? !(block instanceof BreedingBlock breeding && breeding.incubator()) : !matches(level.m_8055_(nest.pos()), nest.egg());
    }
    private static BlockPos surface(ServerLevel level, int x, int z) {
        // This dimension skips the heightmap: a downward scan from y 100 to 32 takes the first
        // spot with ground below and two clear blocks.
        if (level.m_46472_().equals(Level.f_46429_)) {
            for (int y = 100; y >= 32; y--) { BlockPos pos = new BlockPos(x, y, z); if (ground(level.m_8055_(pos.m_7495_())) && clear(level, pos) && clear(level, pos.m_7494_())) return pos; }
            return null;
        }
        BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        // Steps down at most four blocks through replaceable blocks below the heightmap top, such
        // as plants.
        for (int i = 0; i < 4 && level.m_8055_(pos.m_7495_()).m_247087_(); i++) pos = pos.m_7495_();
        return ground(level.m_8055_(pos.m_7495_())) && clear(level, pos) && clear(level, pos.m_7494_()) ? pos : null;
    }
    /**
     * A clear spot has no fluid and is either air or replaceable.
     */
    private static boolean clear(ServerLevel level, BlockPos pos) { BlockState state = level.m_8055_(pos); return state.m_60819_().m_76178_() && (state.m_60795_() || state.m_247087_()); }
    private static boolean ground(BlockState state) {
        // Ground must be solid, fluid-free, in neither checked block tag and a minecraft block
        // whose path contains none of the listed words; e.g. oak_stairs fails on "stairs".
        if (!state.m_280296_() || !state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13106_)) return false;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (!id.m_135827_().equals("minecraft")) return false;
        String path = id.m_135815_();
        for (String excluded : new String[] { "wood", "stem", "fence", "wall", "vine", "cactus", "bamboo", "glass", "door", "bed", "torch", "sign", "rail", "carpet", "water", "lava", "fire", "kelp", "seagrass", "coral", "lily_pad", "mushroom", "chest", "slab", "stairs", "farmland", "path", "bedrock", "portal" }) if (path.contains(excluded)) return false;
        return true;
    }
    /**
     * Returns the squared horizontal distance and ignores Y; e.g. dx 3 and dz 4 give 25, so
     * callers compare it with squared radii.
     */
    private static double horizontalDistance(BlockPos first, BlockPos second) { double x = (double) first.m_123341_() - second.m_123341_(), z = (double) first.m_123343_() - second.m_123343_(); return x * x + z * z; }
}
