// Stand-in for Minecraft's Level (plain: block states in a map over a flat ground, block entities, entities, clocks).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    /** Top block of the flat ground (grass); stone below down to the minimum build height, air above. */
    public static final int GROUND_TOP = 63;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.create();
    private final ResourceKey<Level> dimension;
    /** Changed blocks by column (x, z packed as a chunk-style long), then by y. */
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    protected long gameTime;
    protected long dayTime;
    public int soundCount;
    public int particleCount;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.registryAccess.add(Biome.REGISTRY);
        this.registryAccess.add(net.minecraft.world.damagesource.DamageTypes.registry());
    }

    public ResourceKey<Level> m_46472_() {
        return this.dimension;
    }

    public boolean isClientSide() {
        return this.f_46443_;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public RandomSource getRandom() {
        return this.f_46441_;
    }

    // ---- clocks ----
    public long m_46467_() {
        return this.gameTime;
    }

    public long m_46468_() {
        return this.dayTime;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /**
     * Decided by the day clock alone here, whereas the game asks whether the dimension has fixed
     * time and how dark the sky is.
     */
    public boolean isDay() {
        return Math.floorMod(this.dayTime, 24000L) < 12000L;
    }

    // ---- rules, border, heights ----
    public GameRules m_46469_() {
        return this.gameRules;
    }

    public WorldBorder m_6857_() {
        return this.worldBorder;
    }

    /**
     * Fixed at -64 up to 320 in every dimension here; in the game the dimension type sets the
     * build range.
     */
    @Override
    public int m_141937_() {
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    // ---- blocks ----
    private static long key(BlockPos pos) {
        return pos.m_121878_();
    }

    protected BlockState groundState(int y) {
        if (y > GROUND_TOP || y < this.m_141937_()) return Blocks.f_50016_.m_49966_();
        if (y == GROUND_TOP) return Blocks.f_50440_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Unset positions fall back to a flat world: grass at 63, stone below, air above, whatever
        // the dimension.
        TreeMap<Integer, BlockState> column = this.columns.get(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()));
        BlockState state = column == null ? null : column.get(pos.m_123342_());
        return state != null ? state : this.groundState(pos.m_123342_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.m_8055_(pos).m_60819_();
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (this.m_151570_(pos)) return false;
        BlockState old = this.m_8055_(pos);
        if (old == state) return false;
        long key = key(pos);
        long columnKey = ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_());
        TreeMap<Integer, BlockState> column = this.columns.computeIfAbsent(columnKey, k -> new TreeMap<>());
        if (state.equals(this.groundState(pos.m_123342_()))) column.remove(pos.m_123342_());
        else column.put(pos.m_123342_(), state);
        if (column.isEmpty()) this.columns.remove(columnKey);
        BlockPos at = pos.m_7949_();
        // Only the moving bit (64) of flags is read; the neighbour updates and client sync that
        // flags 1 and 2 ask for in the game never happen here.
        boolean moving = (flags & 64) != 0;
        boolean sameBlock = old.m_60734_() == state.m_60734_();
        if (!this.f_46443_) old.onRemove(this, at, state, moving);
        else if (!sameBlock) this.removeBlockEntity(at);
        BlockEntity existing = this.blockEntities.get(key);
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            if (existing == null) {
                BlockEntity created = entityBlock.m_142194_(at, state);
                if (created != null) this.setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        } else if (existing != null) {
            this.removeBlockEntity(at);
        }
        if (!this.f_46443_ && !sameBlock) state.onPlace(this, at, old, moving);
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return this.m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean moving) {
        // Air here, where the game puts back the block of the fluid that stood there.
        return this.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    /** destroyBlock: the block becomes air; with drop, its loot table is dropped where it stood. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = this.m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.dropResources(state, this, pos);
        // The block always becomes air and no break effects play; the game leaves the fluid's own
        // block, such as water.
        return this.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.blockEntities.get(key(pos));
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        blockEntity.setLevel(this);
        BlockEntity old = this.blockEntities.put(key(pos), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    /** The block entities of this level, in placing order (for the client's render pass). */
    public java.util.Collection<BlockEntity> blockEntities() {
        return java.util.Collections.unmodifiableCollection(this.blockEntities.values());
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = this.blockEntities.remove(key(pos));
        if (old != null) old.setRemoved();
    }

    /**
     * Empty here, so no block update reaches clients.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Empty: neighbours are never told of a change here.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < this.m_141937_() || pos.m_123342_() >= this.m_151558_();
    }

    /** Highest y whose block is not air in column (x, z), or min build height - 1. */
    public int highestBlockY(int x, int z) {
        int top = GROUND_TOP;
        TreeMap<Integer, BlockState> column = this.columns.get(ChunkPos.m_45589_(x, z));
        if (column != null) {
            for (Map.Entry<Integer, BlockState> entry : column.descendingMap().entrySet()) {
                if (entry.getKey() <= GROUND_TOP) break;
                if (!entry.getValue().m_60795_()) {
                    top = entry.getKey();
                    break;
                }
            }
        }
        while (top >= this.m_141937_() && this.m_8055_(new BlockPos(x, top, z)).m_60795_()) top--;
        return top;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return this.highestBlockY(x, z) + 1;
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return this.chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return this.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return Biome.plains();
    }

    @Override
    public int m_46803_(BlockPos pos) {
        return this.m_45527_(pos) ? 15 : 0;
    }

    @Override
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= this.highestBlockY(pos.m_123341_(), pos.m_123343_());
    }

    public int m_45524_(BlockPos pos, int skyDarken) {
        return this.m_45527_(pos) ? Math.max(0, 15 - skyDarken) : 0;
    }

    /** Whether the player may change the block at pos (inside the world border). */
    public boolean m_7966_(Player player, BlockPos pos) {
        return this.worldBorder.m_61937_(pos);
    }

    // ---- entities ----
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        if (this.entitiesByUuid.containsKey(entity.m_20148_())) return false;
        this.entitiesByUuid.put(entity.m_20148_(), entity);
        this.entitiesById.put(entity.m_19879_(), entity);
        return true;
    }

    /** Drops an entity from this level's lists (used when it is removed or changes level). */
    public void removeEntity(Entity entity) {
        if (this.entitiesByUuid.get(entity.m_20148_()) == entity) this.entitiesByUuid.remove(entity.m_20148_());
        if (this.entitiesById.get(entity.m_19879_()) == entity) this.entitiesById.remove(entity.m_19879_());
    }

    public Entity m_6815_(int id) {
        Entity entity = this.entitiesById.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : this.entitiesByUuid.values()) if (!entity.m_213877_()) out.add(entity);
        return out;
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : this.getAllEntities()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && (filter == null || filter.test(entity))) out.add(entity);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : this.getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.m_20191_().m_82381_(box) && (filter == null || filter.test(cast))) out.add(cast);
        }
        return out;
    }

    /** Adds the matching entities to out, stopping once out holds limit entries. */
    public <T extends Entity> void m_260826_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int limit) {
        for (Entity entity : this.getAllEntities()) {
            if (out.size() >= limit) return;
            T cast = test.tryCast(entity);
            if (cast != null && entity.m_20191_().m_82381_(box) && (filter == null || filter.test(cast))) out.add(cast);
        }
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : this.getAllEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T cast = type.cast(entity);
                if (filter == null || filter.test(cast)) out.add(cast);
            }
        }
        return out;
    }

    @Override
    public abstract List<? extends Player> m_6907_();

    public Player m_46003_(UUID uuid) {
        for (Player player : this.m_6907_()) if (player.m_20148_().equals(uuid)) return player;
        return null;
    }

    // ---- effects: recorded as counters only ----
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.soundCount++;
    }

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.soundCount++;
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        this.soundCount++;
    }

    /**
     * Empty: no game-event listeners hear of anything here.
     */
    public void m_142346_(Entity entity, GameEvent event, BlockPos pos) {
    }

    public RegistryAccess m_9598_() {
        return this.registryAccess;
    }

    // ---- ticking ----
    /** One tick: clocks, entities' tick, block-entity tickers. */
    public void tick() {
        this.gameTime++;
        if (this.gameRules.m_46207_(GameRules.RULE_DAYLIGHT)) this.dayTime++;
        for (Entity entity : new ArrayList<>(this.entitiesByUuid.values())) {
            if (entity.m_213877_()) {
                this.removeEntity(entity);
                continue;
            }
            if (entity.m_20159_()) continue;
            entity.m_8119_();
            if (!entity.m_213877_()) entity.tickPassengers();
            if (entity.m_213877_()) this.removeEntity(entity);
        }
        for (BlockEntity blockEntity : new ArrayList<>(this.blockEntities.values())) {
            if (blockEntity.m_58901_()) continue;
            BlockState state = blockEntity.m_58900_();
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                @SuppressWarnings("unchecked")
                BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) entityBlock.m_142354_(this, state, blockEntity.getType());
                if (ticker != null) ticker.tick(this, blockEntity.m_58899_(), state, blockEntity);
            }
        }
    }

    @Override
    public void close() {
    }
}
