/*
 * Builds an arena from four structure template tiles in three stages. preview checks the site
 * around the player and stores a Plan with an eight-character code that expires 600 ticks later.
 * confirm checks that code, the player's location and that all four templates exist, then
 * registers a Job and starts reading the first tile off-thread. tick resumes the Job on each call,
 * placing a bounded number of blocks tile by tile and starting the next tile's load when one runs
 * out. PLANS is keyed by player and JOBS by server, and the busy checks allow one job per server.
 */
package com.evbeza.common.content.arena;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Plans and applies the arena build in small per-tick steps so the server does not freeze. */
public final class PalArenaService {
    /**
     * The build box spans −48..+48 on x and z (97) and −4..+44 on y (49), or 461,041 positions.
     * The tiles cover it exactly: 49×49 + 48×49 + 49×48 + 48×48 = 9409 columns, times 49 layers.
     */
    public static final int TOTAL_BLOCKS = 97 * 49 * 97;
    private static final String[] TILES = {"nw", "ne", "sw", "se"};
    /**
     * Offsets from the box's minimum corner, index for index with TILES. Splitting at 49 makes the
     * west and north tiles 49 wide and the east and south tiles 48, matching TILE_WIDTH and
     * TILE_DEPTH.
     */
    private static final int[] TILE_X = {0, 49, 0, 49};
    private static final int[] TILE_Z = {0, 0, 49, 49};
    private static final int[] TILE_WIDTH = {49, 48, 49, 48};
    private static final int[] TILE_DEPTH = {49, 49, 48, 48};
    /**
     * prepareTile accepts a palette entry only if its Name is in this set; any other block aborts
     * the build.
     */
    private static final Set<String> BLOCKS = Set.of("minecraft:air", "minecraft:sandstone", "minecraft:smooth_sandstone",
        "minecraft:cut_sandstone", "minecraft:chiseled_sandstone", "minecraft:stone_bricks", "minecraft:polished_blackstone",
        "minecraft:gold_block", "minecraft:red_wool", "minecraft:sea_lantern", "minecraft:sandstone_stairs", "minecraft:glowstone");
    /**
     * Holds one pending preview per player, so a new preview replaces the old one. tick sweeps out
     * expired entries.
     */
    private static final Map<UUID, Plan> PLANS = new HashMap<>();
    /**
     * Weak keys let an entry for a discarded server be collected. preview and confirm refuse to
     * start a second job while a server has one.
     */
    private static final Map<MinecraftServer, Job> JOBS = new WeakHashMap<>();

    private record Plan(MinecraftServer server, UUID owner, ResourceKey<Level> dimension, BlockPos anchor, String variant, String facing, String token, int expiresAtTick) {}
    private static final class Job {
        /**
         * tile indexes TILES, and index is the position in the current tile's entries. completed
         * counts blocks handled across all tiles. entries and palette are null between tiles, and
         * loading holds the in-flight read. warnedAt starts at MIN_VALUE so the first pause always
         * warns.
         */
        final Plan plan; int tile; int index; int completed; ListTag entries; BlockState[] palette; CompletableFuture<CompoundTag> loading; int warnedAt = Integer.MIN_VALUE;
        Job(Plan plan) { this.plan = plan; }
    }

    private PalArenaService() {}

    public static void preview(ServerPlayer player, String variant, String facing) {
        requireOperator(player); validateNames(variant, facing);
        MinecraftServer server = player.m_20194_();
        if(JOBS.containsKey(server)) throw failure("busy");
        ServerLevel level = player.m_284548_();
        BlockPos anchor = player.m_20183_().m_7949_();
        validateSite(level, anchor);
        // The first eight characters of a random UUID's string form serve as the confirm code.
        String token = UUID.randomUUID().toString().substring(0, 8);
        Plan plan = new Plan(server, player.m_20148_(), level.m_46472_(), anchor, variant, facing, token, server.m_129921_() + 600);
        PLANS.put(player.m_20148_(), plan);
        BlockPos min = minimum(anchor), max = maximum(anchor);
        tell(player, text("preview", variant, facing, level.m_46472_().m_135782_().toString(), min.m_123344_(), max.m_123344_(), TOTAL_BLOCKS));
        tell(player, text("confirm_hint", "/evbeza arena confirm " + token));
    }

    public static void confirm(ServerPlayer player, String token) {
        requireOperator(player);
        MinecraftServer server = player.m_20194_();
        Plan plan = PLANS.get(player.m_20148_());
        // Every mismatch (no plan, a plan from another server, a wrong code or an expired plan)
        // reports the same preview error.
        if(plan == null || plan.server() != server || !plan.token().equals(token) || server.m_129921_() > plan.expiresAtTick()) throw failure("preview");
        if(JOBS.containsKey(server)) throw failure("busy");
        // The player must still be in the planned dimension and within the allowed distance of the
        // anchor.
        if(player.m_284548_().m_46472_() != plan.dimension() || player.m_20183_().m_123331_(plan.anchor()) > 36D) throw failure("location");
        validateSite(player.m_284548_(), plan.anchor());
        // All four templates are looked up before any block changes, so a missing tile fails
        // early.
        for(String tile : TILES) {
            ResourceLocation id = resource(plan, tile);
            if(server.m_177941_().m_213713_(id).isEmpty()) throw failure("template_missing", id.toString());
        }
        // The plan is consumed only after every check passes, so a failed confirm leaves it usable
        // until it expires.
        PLANS.remove(player.m_20148_());
        Job job = new Job(plan); JOBS.put(server, job);
        // If the first tile cannot be scheduled, the job is unregistered again so the server is
        // not left marked busy.
        try { scheduleTile(server, job); } catch(RuntimeException problem) { JOBS.remove(server); throw problem; }
        tell(player, text("started", "/evbeza arena status", "/evbeza arena cancel"));
    }

    public static void status(ServerPlayer player) {
        requireOperator(player); Job job = JOBS.get(player.m_20194_());
        if(job == null) { tell(player, text("idle")); return; }
        // The tile is shown 1-based and capped at 4. If the time budget runs out right after the
        // last tile, tile can be 4 until the next tick removes the job.
        tell(player, text("status", job.plan.variant(), job.plan.facing(), job.plan.dimension().m_135782_().toString(), job.completed, TOTAL_BLOCKS, Math.min(4, job.tile + 1)));
    }

    public static void cancel(ServerPlayer player) {
        requireOperator(player); Job job = JOBS.get(player.m_20194_());
        if(job == null) throw failure("idle");
        // Only the owner, or a player passing the same check at level 4 instead of 2, may cancel
        // someone else's job.
        if(!job.plan.owner().equals(player.m_20148_()) && !player.m_20310_(4)) throw failure("cancel_permission");
        JOBS.remove(player.m_20194_());
        // Cancelling does not revert anything: the blocks already counted in completed stay in the
        // world.
        if(job.loading != null) job.loading.cancel(true);
        tell(player, text("cancelled", job.completed));
    }

    public static void tick(MinecraftServer server) {
        // Expired previews for this server are dropped on every tick, so old codes go away even if
        // they are never confirmed.
        PLANS.entrySet().removeIf(entry -> entry.getValue().server() == server && server.m_129921_() > entry.getValue().expiresAtTick());
        Job job = JOBS.get(server); if(job == null) return;
        ServerLevel level = server.m_129880_(job.plan.dimension());
        if(level == null) { stop(server, job, text("error.dimension")); return; }
        try { validateSite(level, job.plan.anchor()); }
        catch(IllegalStateException problem) {
            // While the site fails validation, the job pauses with no progress, and the owner is
            // warned at most once per 200 ticks. The MIN_VALUE test is needed because, for
            // example, 1000 − MIN_VALUE overflows to a negative int, so the subtraction alone
            // would never fire.
            if(server.m_129921_() - job.warnedAt >= 200 || job.warnedAt == Integer.MIN_VALUE) {
                job.warnedAt = server.m_129921_(); notifyOwner(server, job, text("paused", failureMessage(problem)));
            }
            return;
        }
        // Each tick's work stops at 128 blocks or a 2 ms wall-clock budget, whichever comes first.
        long deadline = System.nanoTime() + 2_000_000L; int processed = 0;
        try {
            while(processed < 128 && System.nanoTime() < deadline) {
                if(job.tile >= TILES.length) {
                    JOBS.remove(server); notifyOwner(server, job, text("complete", TOTAL_BLOCKS, job.plan.dimension().m_135782_().toString())); return;
                }
                // With no tile prepared, the async read is started if needed and the tick returns
                // until it is done. join rethrows a read failure as a CompletionException.
                if(job.entries == null) {
                    if(job.loading == null) scheduleTile(server, job);
                    if(!job.loading.isDone()) return;
                    CompoundTag root = job.loading.join(); job.loading = null; prepareTile(job, root);
                }
                // When a tile is used up, the code advances to the next one and clears the
                // per-tile data, so the next pass schedules that tile's load.
                if(job.index >= job.entries.size()) { job.tile++; job.index = 0; job.entries = null; job.palette = null; continue; }
                int width = TILE_WIDTH[job.tile], depth = TILE_DEPTH[job.tile];
                // Entries are read in x, then y, then z order: index = x·49·depth + y·depth + z.
                // On a 48-deep tile, index 2400 gives x = 2400/2352 = 1, rem = 48, y = 1, z = 0.
                int x = job.index / (49 * depth), rem = job.index % (49 * depth), y = rem / depth, z = rem % depth;
                if(x >= width) throw failure("template_index");
                CompoundTag entry = job.entries.m_128728_(job.index);
                int state = entry.m_128451_("state");
                // The stored state must index the palette built by prepareTile.
                if(state < 0 || state >= job.palette.length) throw failure("template_state");
                BlockPos at = minimum(job.plan.anchor()).m_7918_(TILE_X[job.tile] + x, y, TILE_Z[job.tile] + z);
                BlockState desired = job.palette[state];
                // A block that already matches is not written but still counts as completed. A
                // write that returns false stops the job and reports the position.
                if(!level.m_8055_(at).equals(desired) && !level.m_7731_(at, desired, 2)) throw failure("write", at.m_123344_());
                job.index++; job.completed++; processed++;
            }
        } catch(RuntimeException problem) {
            // The CompletionException from join is unwrapped so the player sees the underlying
            // read error.
            Throwable cause = problem instanceof CompletionException && problem.getCause() != null ? problem.getCause() : problem;
            // stop removes the job but leaves the blocks placed so far.
            stop(server, job, text("interrupted", job.completed, failureMessage(cause)));
        }
    }

    /**
     * The resource is looked up on the calling thread, and its stream is read on the common async
     * pool. An IOException is wrapped so it surfaces through join in tick.
     */
    private static void scheduleTile(MinecraftServer server, Job job) {
        ResourceLocation id = resource(job.plan, TILES[job.tile]);
        Resource resource = server.m_177941_().m_213713_(id).orElseThrow(() -> failure("template_missing", id.toString()));
        job.loading = CompletableFuture.supplyAsync(() -> {
            try(InputStream stream = resource.m_215507_()) { return NbtIo.m_128939_(stream); }
            catch(IOException problem) { throw new CompletionException(problem); }
        });
    }

    private static void prepareTile(Job job, CompoundTag root) {
        ListTag size = root.m_128437_("size", 3);
        int width = TILE_WIDTH[job.tile], depth = TILE_DEPTH[job.tile];
        // A template is rejected if its data version is not 3465, its size is not this tile's
        // width × 49 × depth, or it has any entities.
        if(root.m_128451_("DataVersion") != 3465 || size.size() != 3 || size.m_128763_(0) != width || size.m_128763_(1) != 49 || size.m_128763_(2) != depth || !root.m_128437_("entities", 10).isEmpty()) throw failure("template_shape", TILES[job.tile]);
        ListTag palette = root.m_128437_("palette", 10);
        // A template must have between 1 and 16 palette entries.
        if(palette.isEmpty() || palette.size() > 16) throw failure("template_palette", TILES[job.tile]);
        BlockState[] states = new BlockState[palette.size()];
        for(int i = 0; i < states.length; i++) {
            CompoundTag encoded = palette.m_128728_(i);
            if(!BLOCKS.contains(encoded.m_128461_("Name"))) throw failure("template_block", TILES[job.tile], encoded.m_128461_("Name"));
            states[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), encoded);
        }
        ListTag entries = root.m_128437_("blocks", 10);
        // There must be exactly one block entry per position, which lets tick derive coordinates
        // from the index alone.
        if(entries.size() != width * 49 * depth) throw failure("template_volume", TILES[job.tile]);
        job.entries = entries; job.palette = states;
    }

    /**
     * For example, variant original, facing north and tile nw give
     * palforge:structures/arena/original/north_nw.nbt.
     */
    private static ResourceLocation resource(Plan plan, String tile) { return new ResourceLocation("palforge", "structures/arena/" + plan.variant() + "/" + plan.facing() + "_" + tile + ".nbt"); }
    /**
     * The service checks names itself, so callers other than the fixed command tree are held to
     * the same eight combinations.
     */
    private static void validateNames(String variant, String facing) { if((!variant.equals("original") && !variant.equals("ornate")) || (!facing.equals("north") && !facing.equals("east") && !facing.equals("south") && !facing.equals("west"))) throw failure("names"); }
    /**
     * Checks the box against the level's vertical limits, tests both corners against the border,
     * and checks every chunk the box overlaps. floorDiv keeps negative coordinates in the right
     * chunk: x = −1 maps to chunk −1, not 0.
     */
    private static void validateSite(ServerLevel level, BlockPos anchor) {
        BlockPos min = minimum(anchor), max = maximum(anchor);
        if(min.m_123342_() < level.m_141937_() || max.m_123342_() >= level.m_151558_()) throw failure("height");
        if(!level.m_6857_().m_61937_(min) || !level.m_6857_().m_61937_(max)) throw failure("border");
        for(int cx = Math.floorDiv(min.m_123341_(), 16); cx <= Math.floorDiv(max.m_123341_(), 16); cx++) for(int cz = Math.floorDiv(min.m_123343_(), 16); cz <= Math.floorDiv(max.m_123343_(), 16); cz++) {
            if(!level.m_7726_().m_5563_(cx, cz)) throw failure("chunks");
        }
    }
    /**
     * The corners sit 48 blocks from the anchor each way horizontally, 4 below and 44 above, which
     * gives the 97×49×97 box.
     */
    private static BlockPos minimum(BlockPos anchor) { return anchor.m_7918_(-48, -4, -48); }
    private static BlockPos maximum(BlockPos anchor) { return anchor.m_7918_(48, 44, 48); }
    private static void requireOperator(ServerPlayer player) { if(!player.m_20310_(2)) throw failure("permission"); }
    /**
     * The shared failure exit: it unregisters the job, cancels any pending read and tells the
     * owner if they are online.
     */
    private static void stop(MinecraftServer server, Job job, Component reason) { JOBS.remove(server); if(job.loading != null) job.loading.cancel(true); notifyOwner(server, job, text("retained", reason)); }
    private static void notifyOwner(MinecraftServer server, Job job, Component message) { ServerPlayer owner = server.m_6846_().m_11259_(job.plan.owner()); if(owner != null) tell(owner, message); }
    private static Component text(String key, Object... args) { return Component.m_237110_("evbeza.arena." + key, args); }
    /**
     * The failure carries a translatable message that failureMessage returns directly; the
     * exception's own message holds the raw key.
     */
    private static final class ArenaFailure extends IllegalStateException { final Component message; ArenaFailure(String key, Object... args) { super("evbeza.arena.error." + key); this.message = text("error." + key, args); } }
    private static ArenaFailure failure(String key, Object... args) { return new ArenaFailure(key, args); }
    /**
     * Other exceptions become a generic error showing their message, or their class name when the
     * message is null.
     */
    static Component failureMessage(Throwable problem) { if(problem instanceof ArenaFailure failure) return failure.message; String diagnostic = problem.getMessage() == null ? problem.getClass().getSimpleName() : problem.getMessage(); return text("error.failed", Component.m_237113_(diagnostic)); }
    private static void tell(ServerPlayer player, Component message) { player.m_213846_(Component.m_237119_().m_7220_(Component.m_237113_("[EvbeZa Arena] ").m_130940_(ChatFormatting.AQUA)).m_7220_(message)); }
}
