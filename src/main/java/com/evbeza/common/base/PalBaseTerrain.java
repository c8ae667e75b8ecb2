/*
 * Prepares a 48×48 patch of terrain around a player's base in two stages. First a read-only
 * preview scans every column a few blocks at a time across server ticks and records a hash and
 * edit counts per column. Then a persisted job, created on confirmation, rescans each column,
 * requires its hash to match the preview, and applies the planned block edits within per-call
 * read, write and time budgets. The public command methods validate the caller's base and move
 * previews and jobs between states, while tick serves one eligible online player per call in
 * round-robin order. Previews, half-read column probes and protected-column caches live in static
 * maps keyed by owner UUID and are cleared when a different server instance appears; jobs,
 * including half-applied edit lists, live in world saved data so they resume after a restart. A
 * string identity of the base ties these together: a preview or job made for one identity is
 * dropped or paused once the base's layout changes.
 */
package com.evbeza.common.base;

import com.evbeza.common.content.mapraster.PalMapRaster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/** Resumable base terrain preparation, one job per base owner. */
public final class PalBaseTerrain {
    /**
     * A job covers WIDTH×WIDTH = 2304 columns, each probed from DOWN blocks below to UP+1 blocks
     * above the floor (the layer under the base origin); READS and WRITES cap block reads and
     * writes per tick call.
     */
    private static final int WIDTH = 48, COLUMNS = WIDTH * WIDTH, UP = 12, DOWN = 6, READS = 128, WRITES = 16;
    /**
     * Per-call time budget of 2 ms, checked together with the read and write caps.
     */
    private static final long NANOS = 2_000_000L;
    /**
     * A finished preview stays confirmable for 2400 server ticks after it becomes ready.
     */
    private static final int PREVIEW_TICKS = 2_400;
    /**
     * Removable plant names: CLEAR turns them into air, and LEVEL treats them as filler to be
     * replaced.
     */
    private static final Set<String> VEGETATION = vegetation();
    /**
     * Natural ground names; inspect leaves a column alone if any cell is neither air, vegetation
     * nor one of these, and LEVEL also needs the lowest cell to be one of these.
     */
    private static final Set<String> GROUND = Set.of("grass_block", "dirt", "coarse_dirt", "rooted_dirt",
            "podzol", "mycelium", "moss_block", "mud", "stone", "granite", "diorite", "andesite", "deepslate",
            "tuff", "calcite", "sand", "red_sand", "gravel", "snow_block", "clay");
    /**
     * Unconfirmed previews keyed by base owner; they are never saved, so a restart drops any
     * review still in progress.
     */
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    /**
     * Half-read column per owner, letting scan spread one column's reads across several calls and
     * ticks.
     */
    private static final Map<UUID, Probe> PROBES = new HashMap<>();
    private record Protection(String identity, Set<Long> columns) {}
    /**
     * Cache for protectedColumns, rebuilt when the owner's identity string changes.
     */
    private static final Map<UUID, Protection> PROTECTED = new HashMap<>();
    /**
     * Last server seen by runtime; a different instance clears the static maps above.
     */
    private static MinecraftServer runtimeServer;
    /**
     * Round-robin counter that tick uses to pick which eligible player is served.
     */
    private static int turn;

    private PalBaseTerrain() {}
    /**
     * Builds a translatable message under the evbeza.base.terrain. key prefix.
     */
    private static Component text(String key, Object... args) { return Component.m_237110_("evbeza.base.terrain." + key, args); }
    /**
     * CLEAR only removes vegetation above the floor, while LEVEL also flattens down to the floor
     * and fills below it. RUNNING and PAUSED count as active jobs; DONE and CANCELED are final.
     */
    private enum Mode { CLEAR, LEVEL } private enum Phase { RUNNING, PAUSED, DONE, CANCELED }
    /**
     * One planned block change: before is the full block-state text seen while scanning, after is
     * one of three target block names.
     */
    private record Edit(BlockPos pos, String before, String after) {
        /**
         * The position is stored as a packed long.
         */
        CompoundTag save() { CompoundTag tag=new CompoundTag(); tag.m_128356_("Pos",pos.m_121878_()); tag.m_128359_("Before",before); tag.m_128359_("After",after); return tag; }
        /**
         * Rejects entries whose target is not air, dirt or grass_block, whose position is missing
         * or not a long tag, or whose recorded state is empty, so a corrupted journal fails the
         * whole job load.
         */
        static Edit load(CompoundTag tag) { String after=tag.m_128461_("After"); if(!Set.of("air","dirt","grass_block").contains(after)||!tag.m_128425_("Pos",4)||tag.m_128461_("Before").isEmpty()) throw new IllegalArgumentException("terrain edit"); return new Edit(BlockPos.m_122022_(tag.m_128454_("Pos")),tag.m_128461_("Before"),after); }
    }
    /**
     * Counters for one preview or job. The reason counters mirror Inspection reasons, changed
     * counts columns or edits found different from the plan, and occupied counts columns skipped
     * because of entities.
     */
    private static final class Totals { int remove,fill,columns,protectedColumns,unloaded,tall,deep,changed,occupied;
        /**
         * Every inspected column counts once, and its reason adds at most one more counter; each
         * planned edit counts as a removal when its target is air and as a fill otherwise.
         */
        void add(Inspection inspection) { columns++; switch(inspection.reason){case "protected"->protectedColumns++; case "unloaded"->unloaded++; case "tall"->tall++; case "deep"->deep++; default->{}} for(Edit e:inspection.edits)if("air".equals(e.after))remove++;else fill++; }
        CompoundTag save(){CompoundTag tag=new CompoundTag();tag.m_128405_("Remove",remove);tag.m_128405_("Fill",fill);tag.m_128405_("Columns",columns);tag.m_128405_("Protected",protectedColumns);tag.m_128405_("Unloaded",unloaded);tag.m_128405_("Tall",tall);tag.m_128405_("Deep",deep);tag.m_128405_("Changed",changed);tag.m_128405_("Occupied",occupied);return tag;}
        /**
         * Missing keys read as zero, and any negative counter makes the whole job invalid.
         */
        static Totals load(CompoundTag tag){Totals totals=new Totals();totals.remove=tag.m_128451_("Remove");totals.fill=tag.m_128451_("Fill");totals.columns=tag.m_128451_("Columns");totals.protectedColumns=tag.m_128451_("Protected");totals.unloaded=tag.m_128451_("Unloaded");totals.tall=tag.m_128451_("Tall");totals.deep=tag.m_128451_("Deep");totals.changed=tag.m_128451_("Changed");totals.occupied=tag.m_128451_("Occupied");if(totals.remove<0||totals.fill<0||totals.columns<0||totals.protectedColumns<0||totals.unloaded<0||totals.tall<0||totals.deep<0||totals.changed<0||totals.occupied<0)throw new IllegalArgumentException("terrain totals");return totals;}
    }
    /**
     * hashes grows by eight hex characters per inspected column, so a complete preview holds
     * COLUMNS×8 = 18432 characters. cursor is the next column index, and expires is the server
     * tick after which confirmation is refused.
     */
    private static final class Preview { final UUID player,owner; final String identity; final Mode mode; final UUID token=UUID.randomUUID(); final StringBuilder hashes=new StringBuilder(COLUMNS*8); final Totals totals=new Totals(); final Set<Long> protectedColumns; int cursor,expires; boolean ready;
        /**
         * Protected columns are taken once, at creation, from the cached set for the base's
         * current identity.
         */
        Preview(ServerPlayer requester,PalBaseSavedData.Base base,Mode selectedMode){player=requester.m_20148_();owner=base.owner;identity=PalBaseTerrain.identity(base);mode=selectedMode;protectedColumns=PalBaseTerrain.protectedColumns(base);} }
    /**
     * cursor is the column being worked and done counts applied or already-correct edits. pending,
     * read from pendingCursor onward, is the journal of edits still to try in the current column.
     */
    private static final class Job { final UUID owner; final String identity; final Mode mode; final String hashes; final Totals totals; Phase phase=Phase.RUNNING; String reason=""; int cursor,done,pendingCursor; List<Edit> pending=List.of();
        /**
         * A confirmed job copies the reviewed hashes but starts with fresh totals, which are
         * rebuilt as columns are rescanned.
         */
        Job(Preview preview){owner=preview.owner;identity=preview.identity;mode=preview.mode;hashes=preview.hashes.toString();totals=new Totals();}
        Job(UUID owner,String identity,Mode mode,String hashes,Totals totals){this.owner=owner;this.identity=identity;this.mode=mode;this.hashes=hashes;this.totals=totals;}
        /**
         * The pending edit list is saved too, so a restart resumes inside a half-edited column
         * instead of replanning it.
         */
        CompoundTag save(){CompoundTag tag=new CompoundTag();tag.m_128362_("Owner",owner);tag.m_128359_("Identity",identity);tag.m_128359_("Mode",mode.name());tag.m_128359_("Hashes",hashes);tag.m_128359_("Phase",phase.name());tag.m_128359_("Reason",reason);tag.m_128405_("Cursor",cursor);tag.m_128405_("Done",done);tag.m_128405_("PendingCursor",pendingCursor);ListTag rows=new ListTag();pending.forEach(e->rows.add(e.save()));tag.m_128365_("Pending",rows);tag.m_128365_("Totals",totals.save());return tag;}
        /**
         * Checks everything a resumed job relies on. The hash string must be exactly 18432
         * lowercase hex characters, pending may hold at most UP+DOWN+1 = 19 edits (the most a
         * LEVEL column plans), and both cursors must be in range. Any failure throws, including an
         * unknown mode or phase name.
         */
        static Job load(CompoundTag tag){if(!tag.m_128403_("Owner")||tag.m_128461_("Identity").isEmpty())throw new IllegalArgumentException("terrain identity");String hashes=tag.m_128461_("Hashes");if(!hashes.matches("[a-f0-9]{"+COLUMNS*8+"}"))throw new IllegalArgumentException("terrain hashes");Job job=new Job(tag.m_128342_("Owner"),tag.m_128461_("Identity"),Mode.valueOf(tag.m_128461_("Mode")),hashes,Totals.load(tag.m_128469_("Totals")));job.phase=Phase.valueOf(tag.m_128461_("Phase"));job.reason=tag.m_128461_("Reason");job.cursor=tag.m_128451_("Cursor");job.done=tag.m_128451_("Done");job.pendingCursor=tag.m_128451_("PendingCursor");ListTag rows=tag.m_128437_("Pending",10);if(rows.size()>UP+DOWN+1)throw new IllegalArgumentException("terrain pending");List<Edit>edits=new ArrayList<>();for(int i=0;i<rows.size();i++)edits.add(Edit.load(rows.m_128728_(i)));job.pending=List.copyOf(edits);if(job.cursor<0||job.cursor>COLUMNS||job.done<0||job.pendingCursor<0||job.pendingCursor>job.pending.size())throw new IllegalArgumentException("terrain cursor");return job;}
    }
    /**
     * World saved data holding at most one job per owner. rejected keeps copies of stored job rows
     * that failed to load, so they are written back rather than lost.
     */
    private static final class TerrainData extends SavedData { private static final String KEY="palforge_base_terrain_v1"; final Map<UUID,Job> jobs=new LinkedHashMap<>(); final ListTag rejected=new ListTag();
        /**
         * Always fetched from the overworld's data storage, whatever dimension the base is in.
         */
        static TerrainData get(MinecraftServer server){return server.m_129783_().m_8895_().m_164861_(TerrainData::load,TerrainData::new,KEY);}
        /**
         * Each row loads on its own: a row that throws, or that repeats an owner already loaded,
         * is copied into rejected, and previously rejected rows are carried over.
         */
        static TerrainData load(CompoundTag tag){TerrainData data=new TerrainData();ListTag rows=tag.m_128437_("Jobs",10);for(int i=0;i<rows.size();i++){CompoundTag raw=rows.m_128728_(i);try{Job job=Job.load(raw);if(data.jobs.putIfAbsent(job.owner,job)!=null)throw new IllegalArgumentException("duplicate terrain owner");}catch(RuntimeException e){data.rejected.add(raw.m_6426_());}}ListTag old=tag.m_128437_("Rejected",10);for(int i=0;i<old.size();i++)data.rejected.add(old.m_128728_(i).m_6426_());return data;}
        /**
         * Jobs are written in map insertion order, followed by the rejected rows.
         */
        public CompoundTag m_7176_(CompoundTag tag){tag.m_128405_("Schema",1);ListTag rows=new ListTag();jobs.values().forEach(job->rows.add(job.save()));tag.m_128365_("Jobs",rows);tag.m_128365_("Rejected",rejected.m_6426_());return tag;}
    }
    /**
     * One block read during a column probe.
     */
    private record Cell(BlockPos pos, BlockState state) {}
    /**
     * Result for one column. An empty reason means edits were planned, possibly none; tall,
     * protected, deep or unloaded mean the column is skipped with no edits.
     */
    private record Inspection(String hash,List<Edit>edits,String reason) {}
    /**
     * Collects one column's blocks from low up to high+1 inclusive; nextY is the next height to
     * read.
     */
    private static final class Probe { final int column; final Mode mode; final int low,high; final List<Cell>cells=new ArrayList<>(); int nextY;
        /**
         * With floor 63, LEVEL reads y 57..76 (20 cells) and CLEAR reads y 64..76 (13 cells); the
         * extra cell above high is the headroom check used by inspect.
         */
        Probe(int columnIndex,Mode selectedMode,int floor){column=columnIndex;mode=selectedMode;low=selectedMode==Mode.LEVEL?floor-DOWN:floor+1;high=floor+UP;nextY=low;} }

    /**
     * Plain-text form of analyzeMessage; the other string methods below wrap their message methods
     * the same way.
     */
    public static String analyze(ServerPlayer player,String mode){return analyzeMessage(player,mode).getString();}

    /**
     * Refuses a new analysis while an active job exists for the same base identity, but cancels an
     * active job made for a different identity. The height check keeps every probed y, from
     * floor-DOWN to floor+UP+1, inside the world's build range. The old probe is dropped so that
     * scanning column 0 cannot reuse a stale probe.
     */
    public static Component analyzeMessage(ServerPlayer player,String mode){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);Mode selected=switch(mode){case"clear"->Mode.CLEAR;case"level"->Mode.LEVEL;default->throw new BaseProgressionException("evbeza.base.terrain.error.mode");};TerrainData data=TerrainData.get(player.f_8924_);Job old=data.jobs.get(base.owner);if(old!=null&&(old.phase==Phase.RUNNING||old.phase==Phase.PAUSED)){if(old.identity.equals(identity(base)))throw new BaseProgressionException("evbeza.base.terrain.error.active");old.phase=Phase.CANCELED;old.reason="evbeza.base.terrain.reason.base_version";data.m_77762_();}int floor=base.origin.m_123342_()-1;if(floor-DOWN<player.m_284548_().m_141937_()||floor+UP+1>=player.m_284548_().m_151558_())throw new BaseProgressionException("evbeza.base.terrain.error.height");PREVIEWS.put(base.owner,new Preview(player,base,selected));PROBES.remove(base.owner);return text("analysis_started",COLUMNS);}

    public static String confirm(ServerPlayer player){return confirmMessage(player).getString();}

    /**
     * Confirmation needs a finished, unexpired preview made by this same player for the base's
     * current identity, and no active job; a DONE or CANCELED job is replaced. The reported counts
     * come from the preview, not from the new job's empty totals.
     */
    public static Component confirmMessage(ServerPlayer player){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);Preview preview=PREVIEWS.get(base.owner);if(preview==null||!preview.ready||!preview.player.equals(player.m_20148_())||preview.expires<player.f_8924_.m_129921_()||!preview.identity.equals(identity(base)))throw new BaseProgressionException("evbeza.base.terrain.error.stale");TerrainData data=TerrainData.get(player.f_8924_);Job old=data.jobs.get(base.owner);if(old!=null&&(old.phase==Phase.RUNNING||old.phase==Phase.PAUSED))throw new BaseProgressionException("evbeza.base.terrain.error.running");data.jobs.put(base.owner,new Job(preview));data.m_77762_();PREVIEWS.remove(base.owner);PROBES.remove(base.owner);return text("confirmed",preview.totals.remove,preview.totals.fill);}

    public static String cancel(ServerPlayer player){return cancelMessage(player).getString();}

    /**
     * Stops the preview and any active job but leaves blocks already changed in place; it succeeds
     * even when nothing was running.
     */
    public static Component cancelMessage(ServerPlayer player){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);PREVIEWS.remove(base.owner);PROBES.remove(base.owner);TerrainData data=TerrainData.get(player.f_8924_);Job job=data.jobs.get(base.owner);if(job!=null&&(job.phase==Phase.RUNNING||job.phase==Phase.PAUSED)){job.phase=Phase.CANCELED;job.reason="evbeza.base.terrain.reason.owner_stopped";data.m_77762_();}return text("canceled");}

    public static String resume(ServerPlayer player){return resumeMessage(player).getString();}

    /**
     * Only a PAUSED job whose base identity still matches can resume. Clearing PROBES makes the
     * next scan reread its column from the bottom.
     */
    public static Component resumeMessage(ServerPlayer player){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);TerrainData data=TerrainData.get(player.f_8924_);Job job=data.jobs.get(base.owner);if(job==null||job.phase!=Phase.PAUSED||!job.identity.equals(identity(base)))throw new BaseProgressionException("evbeza.base.terrain.error.changed");job.phase=Phase.RUNNING;job.reason="";data.m_77762_();PROBES.remove(base.owner);return text("resumed");}

    public static String status(ServerPlayer player){return statusMessage(player).getString();}

    /**
     * A ready preview past its expiry is dropped here, so status falls through to the stored job.
     * Otherwise the preview takes precedence, showing either the review counts or the analysis
     * progress.
     */
    public static Component statusMessage(ServerPlayer player){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);Preview preview=PREVIEWS.get(base.owner);if(preview!=null&&preview.ready&&preview.expires<player.f_8924_.m_129921_()){PREVIEWS.remove(base.owner);preview=null;}if(preview!=null)return preview.ready?text("review",text("mode."+preview.mode.name().toLowerCase(Locale.ROOT)),preview.totals.remove,preview.totals.fill,preview.totals.protectedColumns,preview.totals.unloaded):text("analyzing",preview.cursor,COLUMNS);TerrainData data=TerrainData.get(player.f_8924_);Job job=data.jobs.get(base.owner);if(job==null)return text("empty");MutableComponent out=text("status",text("phase."+job.phase.name().toLowerCase(Locale.ROOT)),job.cursor,COLUMNS,job.done,job.totals.changed,job.totals.occupied).m_6881_();if(!job.reason.isEmpty())out.m_7220_(Component.m_237113_(" · ")).m_7220_(reason(job.reason));return out;}

    /** Maps stored plain-text reasons to translation keys; keys and other text pass through. */
    private static Component reason(String raw){String key=switch(raw){case"La revisión pertenecía a otra versión de la base"->"base_version";case"Detenido por el propietario; se conservan los cambios"->"owner_stopped";case"La base cambió; detén y analiza otra vez"->"base_changed";case"Columna descargada; acércate y reanuda"->"unloaded";case"Diario de terreno fuera del área revisada"->"journal_area";case"Escritura rechazada; reanuda tras revisar"->"write_refused";default->"";};return!key.isEmpty()?text("reason."+key):raw.startsWith("evbeza.base.terrain.reason.")?Component.m_237115_(raw):Component.m_237113_(raw);}

    /**
     * Collects online players with an unfinished preview or a running job, then serves at most one
     * per call, chosen by turn modulo the list size. If that player fails the same base checks as
     * access, the call does nothing rather than trying another player. A pending preview is served
     * before a running job.
     */
    public static void tick(MinecraftServer server){runtime(server);List<ServerPlayer>eligible=new ArrayList<>();for(ServerPlayer candidate:server.m_6846_().m_11314_()){UUID id=candidate.m_20148_();Preview preview=PREVIEWS.get(id);Job job=TerrainData.get(server).jobs.get(id);if((preview!=null&&!preview.ready)||(job!=null&&job.phase==Phase.RUNNING))eligible.add(candidate);}if(eligible.isEmpty())return;ServerPlayer player=eligible.get((turn++)%eligible.size());PalBaseSavedData.Base base=PalBaseSavedData.get(server).bases.get(player.m_20148_());if(base==null||!base.dimension.equals(player.m_9236_().m_46472_().m_135782_())||!"active".equals(base.palboxState)||!base.contains(player.m_20183_())||!player.m_6084_())return;Preview preview=PREVIEWS.get(base.owner);Job job=TerrainData.get(server).jobs.get(base.owner);if(preview!=null&&!preview.ready)runPreview(server,player,base,preview);else if(job!=null&&job.phase==Phase.RUNNING)runJob(server,player,base,job);}

    /**
     * Shared guard for every command: the base found under the caller's UUID must have an active
     * palbox, and the caller must be alive, in its dimension and inside it.
     */
    private static PalBaseSavedData.Base access(ServerPlayer player){PalBaseSavedData.Base base=PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());if(base==null||!"active".equals(base.palboxState)||!base.dimension.equals(player.m_9236_().m_46472_().m_135782_())||!base.contains(player.m_20183_())||!player.m_6084_())throw new BaseProgressionException("evbeza.base.terrain.error.access");return base;}
    /**
     * Static state belongs to one server instance; seeing a different one clears previews, probes,
     * protection caches and the round-robin counter.
     */
    private static void runtime(MinecraftServer server){if(runtimeServer!=server){runtimeServer=server;PREVIEWS.clear();PROBES.clear();PROTECTED.clear();turn=0;}}

    /**
     * Joins the base id, owner, dimension, origin, palbox state and facing, plus every station,
     * workshop, farm and the storage position. Any change to these yields a different string,
     * which invalidates previews and pauses jobs.
     */
    private static String identity(PalBaseSavedData.Base base){StringBuilder builder=new StringBuilder(base.id.toString()).append('|').append(base.owner).append('|').append(base.dimension).append('|').append(base.origin.m_121878_()).append('|').append(base.palboxState).append('|').append(base.palboxFacing);for(var station:base.stations.values())builder.append('|').append(station.id).append(':').append(station.kind.id()).append(':').append(station.pos.m_121878_()).append(':').append(station.facing).append(':').append(station.state);for(var workshop:base.workshops.values())builder.append('|').append(workshop.id).append(':').append(workshop.kind).append(':').append(workshop.pos.m_121878_());for(PalFarmData farm:base.farms.values())builder.append('|').append(farm.id).append(':').append(farm.crop.id()).append(':').append(farm.position.m_121878_());if(base.storage!=null)builder.append('|').append(base.storage.m_121878_());return builder.toString();}
    /**
     * Marks the columns no edit may touch: 7×7 squares around the origin and each farm, and 3×3
     * squares around every station part, every workshop and the storage block.
     */
    private static Set<Long> protection(PalBaseSavedData.Base base){Set<Long>keys=new HashSet<>();cover(keys,base.origin,3);for(var station:base.stations.values())for(var part:BaseStructureGeometry.parts(station.kind.id(),station.facing))cover(keys,station.pos.m_121955_(part.offset()),1);for(var workshop:base.workshops.values())cover(keys,workshop.pos,1);for(PalFarmData farm:base.farms.values())cover(keys,farm.position,3);if(base.storage!=null)cover(keys,base.storage,1);return keys;}

    /**
     * Recomputes protection only when the owner's identity string differs from the cached one.
     */
    private static Set<Long> protectedColumns(PalBaseSavedData.Base base){String id=identity(base);Protection cached=PROTECTED.get(base.owner);if(cached==null||!cached.identity.equals(id)){cached=new Protection(id,protection(base));PROTECTED.put(base.owner,cached);}return cached.columns;}
    /**
     * Adds every (x,z) in the square of side 2·radius+1 around centre; radius 1 gives 9 keys.
     */
    private static void cover(Set<Long>keys,BlockPos centre,int radius){for(int x=centre.m_123341_()-radius;x<=centre.m_123341_()+radius;x++)for(int z=centre.m_123343_()-radius;z<=centre.m_123343_()+radius;z++)keys.add(key(x,z));}
    /**
     * Packs x into the high 32 bits and z into the low 32 bits. Masking z stops a negative z from
     * flipping the high bits, so key(1,-1) is 0x00000001FFFFFFFF.
     */
    private static long key(int x,int z){return((long)x<<32)^(z&0xFFFFFFFFL);}
    /**
     * Columns run row by row along x. Index 0 is (origin.x-24, origin.z-24), index 47 is
     * (origin.x+23, origin.z-24), and index 2303 is (origin.x+23, origin.z+23); y is always the
     * floor.
     */
    private static BlockPos column(PalBaseSavedData.Base base,int index){return new BlockPos(base.origin.m_123341_()-WIDTH/2+index%WIDTH,base.origin.m_123342_()-1,base.origin.m_123343_()-WIDTH/2+index/WIDTH);}

    /**
     * Adds the log and leaves of eight wood types to the plant names, so tree trunks and canopies
     * inside the probed range become removable.
     */
    private static Set<String> vegetation(){Set<String>names=new HashSet<>(Set.of("short_grass","grass","tall_grass","fern","large_fern","dead_bush","vine","glow_lichen","moss_carpet","snow","dandelion","poppy","blue_orchid","allium","azure_bluet","red_tulip","orange_tulip","white_tulip","pink_tulip","oxeye_daisy","cornflower","lily_of_the_valley","sunflower","lilac","rose_bush","peony","brown_mushroom","red_mushroom"));for(String wood:List.of("oak","spruce","birch","jungle","acacia","dark_oak","mangrove","cherry")){names.add(wood+"_log");names.add(wood+"_leaves");}return Set.copyOf(names);}
    /**
     * Vanilla blocks are named by path alone and other namespaces by their full id, matching the
     * plain names in VEGETATION and GROUND.
     */
    private static String name(BlockState state){ResourceLocation id=BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());return"minecraft".equals(id.m_135827_())?id.m_135815_():id.toString();}
    /** FNV-1a over the column's block states, joined by '|'. */
    private static String hash(List<Cell>cells){int h=0x811C9DC5;for(int i=0;i<cells.size();i++)for(String part:List.of(cells.get(i).state.toString()+(i+1<cells.size()?"|":"")))for(int j=0;j<part.length();j++)h=(h^part.charAt(j))*0x01000193;return String.format(Locale.ROOT,"%08x",h);}
    /**
     * The hash is computed before any check. The top cell (high+1) must be air or the column is
     * tall. Any fluid, block entity, or block outside air, VEGETATION and GROUND makes it
     * protected, and LEVEL also needs GROUND at the lowest cell or it is deep. Otherwise edits are
     * planned for every cell except the top one. CLEAR turns vegetation into air, while LEVEL
     * clears above the floor, sets grass_block at the floor and fills air or vegetation below with
     * dirt. Fills are then ordered bottom-up, ahead of removals ordered top-down.
     */
    private static Inspection inspect(ServerLevel level,Probe probe){List<Cell>cells=probe.cells;String hash=hash(cells);if(!cells.get(cells.size()-1).state.m_60795_())return new Inspection(hash,List.of(),"tall");for(Cell cell:cells){String blockName=name(cell.state);if(!cell.state.m_60819_().m_76178_()||level.m_7702_(cell.pos)!=null||!(cell.state.m_60795_()||VEGETATION.contains(blockName)||GROUND.contains(blockName)))return new Inspection(hash,List.of(),"protected");}if(probe.mode==Mode.LEVEL&&!GROUND.contains(name(cells.get(0).state)))return new Inspection(hash,List.of(),"deep");int surface=probe.high-UP;List<Edit>edits=new ArrayList<>();for(int i=0;i<cells.size()-1;i++){Cell cell=cells.get(i);String blockName=name(cell.state),after=blockName;if(probe.mode==Mode.CLEAR){if(VEGETATION.contains(blockName))after="air";}else if(cell.pos.m_123342_()>surface){if(!cell.state.m_60795_())after="air";}else if(cell.pos.m_123342_()==surface)after="grass_block";else if(cell.state.m_60795_()||VEGETATION.contains(blockName))after="dirt";if(!after.equals(blockName))edits.add(new Edit(cell.pos,cell.state.toString(),after));}edits.sort(Comparator.comparingInt((Edit e)->"air".equals(e.after)?1:0).thenComparingInt(e->"air".equals(e.after)?-e.pos.m_123342_():e.pos.m_123342_()));return new Inspection(hash,List.copyOf(edits),"");}

    /**
     * Reads one block per call and returns null until the probe has read high+1, then inspects the
     * column. A protected column answers at once with hash 00000000, which the preview also
     * records. An unloaded block discards the probe, so the column is later reread from the
     * bottom. A probe left over for another column or mode is replaced.
     */
    private static Inspection scan(ServerLevel level,PalBaseSavedData.Base base,UUID owner,int index,Mode mode,Set<Long>protectedColumns){BlockPos columnPos=column(base,index);if(protectedColumns.contains(key(columnPos.m_123341_(),columnPos.m_123343_())))return new Inspection("00000000",List.of(),"protected");Probe probe=PROBES.get(owner);if(probe==null||probe.column!=index||probe.mode!=mode){probe=new Probe(index,mode,columnPos.m_123342_());PROBES.put(owner,probe);}BlockPos pos=new BlockPos(columnPos.m_123341_(),probe.nextY,columnPos.m_123343_());if(!level.m_46805_(pos)){PROBES.remove(owner);return new Inspection("00000000",List.of(),"unloaded");}probe.cells.add(new Cell(pos,level.m_8055_(pos)));probe.nextY++;if(probe.nextY<=probe.high+1)return null;PROBES.remove(owner);return inspect(level,probe);}

    /**
     * Each scan call counts as one read, so a call makes up to 128 scan calls or runs 2 ms. A
     * column's hash and totals are added only once its last block is read. Reaching COLUMNS marks
     * the preview ready, starts its 2400-tick expiry and notifies the player; a changed base
     * identity drops the preview instead.
     */
    private static void runPreview(MinecraftServer server,ServerPlayer player,PalBaseSavedData.Base base,Preview preview){if(!preview.identity.equals(identity(base))){PREVIEWS.remove(base.owner);PROBES.remove(base.owner);return;}long started=System.nanoTime();int reads=0;while(reads<READS&&System.nanoTime()-started<NANOS){if(preview.cursor==COLUMNS){preview.ready=true;preview.expires=server.m_129921_()+PREVIEW_TICKS;player.m_213846_(text("analysis_ready"));return;}Inspection result=scan(player.m_284548_(),base,base.owner,preview.cursor,preview.mode,preview.protectedColumns);reads++;if(result==null)continue;preview.hashes.append(result.hash);preview.totals.add(result);preview.cursor++;}}

    /**
     * Works within 128 steps and reads, 16 writes and 2 ms per call, marking the data dirty after
     * every step. A column holding a living entity other than items or experience orbs is skipped
     * as occupied. Without pending edits the column is scanned and must match its 8-character
     * preview hash at cursor*8, or it counts as changed; its planned edits then become pending.
     * Edits left pending from an earlier call run only after the column is fully rechecked. Each
     * edit is written only while the block still shows its recorded before state, and a block
     * already at its target counts as done.
     */
    private static void runJob(MinecraftServer server,ServerPlayer player,PalBaseSavedData.Base base,Job job){TerrainData data=TerrainData.get(server);if(!job.identity.equals(identity(base))){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.base_changed";data.m_77762_();return;}Set<Long>protectedColumns=protectedColumns(base);Set<Long>invalidated=new HashSet<>();long started=System.nanoTime();int reads=0,writes=0,steps=0,checked=-1;while(steps++<READS&&reads<READS&&writes<WRITES&&System.nanoTime()-started<NANOS){if(job.cursor==COLUMNS){job.phase=Phase.DONE;data.m_77762_();player.m_213846_(text("done",job.done));return;}BlockPos columnPos=column(base,job.cursor);if(occupied(player.m_284548_(),columnPos,job.mode)){job.totals.occupied++;job.cursor++;job.pending=List.of();job.pendingCursor=0;PROBES.remove(base.owner);data.m_77762_();continue;}if(!job.pending.isEmpty()){if(checked!=job.cursor){int probeCost=job.mode==Mode.LEVEL?DOWN+UP+2:UP+2;if(reads+probeCost>READS)return;Inspection current=scanColumnNow(player.m_284548_(),base,job.cursor,job.mode,protectedColumns);reads+=probeCost;if("unloaded".equals(current.reason)){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.unloaded";data.m_77762_();return;}if(!current.reason.isEmpty()){job.totals.changed++;job.pending=List.of();job.pendingCursor=0;job.cursor++;data.m_77762_();continue;}checked=job.cursor;}if(job.pendingCursor>=job.pending.size()){job.pending=List.of();job.pendingCursor=0;job.cursor++;data.m_77762_();continue;}Edit entry=job.pending.get(job.pendingCursor);if(entry.pos.m_123341_()!=columnPos.m_123341_()||entry.pos.m_123343_()!=columnPos.m_123343_()||entry.pos.m_123342_()<columnPos.m_123342_()-DOWN||entry.pos.m_123342_()>columnPos.m_123342_()+UP||protectedColumns.contains(key(columnPos.m_123341_(),columnPos.m_123343_()))){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.journal_area";data.m_77762_();return;}BlockState current=player.m_284548_().m_8055_(entry.pos);reads++;BlockState after=after(entry.after);if(current.toString().equals(entry.before)){if(!player.m_284548_().m_7731_(entry.pos,after,3)){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.write_refused";data.m_77762_();return;}if(invalidated.add(ChunkPos.m_45589_(entry.pos.m_123341_()>>4,entry.pos.m_123343_()>>4)))PalMapRaster.invalidate(server,player.m_284548_(),entry.pos);writes++;job.done++;}else if(current.equals(after))job.done++;else job.totals.changed++;job.pendingCursor++;data.m_77762_();continue;}Inspection result=scan(player.m_284548_(),base,base.owner,job.cursor,job.mode,protectedColumns);reads++;if(result==null)continue;if("unloaded".equals(result.reason)){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.unloaded";data.m_77762_();return;}if(!result.hash.equals(job.hashes.substring(job.cursor*8,job.cursor*8+8))){job.totals.changed++;job.cursor++;data.m_77762_();continue;}job.totals.add(result);if(result.edits.isEmpty()){job.cursor++;data.m_77762_();continue;}job.pending=result.edits;job.pendingCursor=0;data.m_77762_();checked=job.cursor;}}
    /**
     * Reads the whole column at once, without PROBES, for the pending-edit recheck in runJob. Only
     * the reason of the result is used there, because edits already applied change the hash.
     */
    private static Inspection scanColumnNow(ServerLevel level,PalBaseSavedData.Base base,int index,Mode mode,Set<Long>protectedColumns){BlockPos columnPos=column(base,index);if(protectedColumns.contains(key(columnPos.m_123341_(),columnPos.m_123343_())))return new Inspection("00000000",List.of(),"protected");Probe probe=new Probe(index,mode,columnPos.m_123342_());for(int y=probe.low;y<=probe.high+1;y++){BlockPos pos=new BlockPos(columnPos.m_123341_(),y,columnPos.m_123343_());if(!level.m_46805_(pos))return new Inspection("00000000",List.of(),"unloaded");probe.cells.add(new Cell(pos,level.m_8055_(pos)));}return inspect(level,probe);}
    /**
     * The box is one block wide and covers the same cells the mode probes, from floor-DOWN (LEVEL)
     * or floor+1 (CLEAR) through floor+UP+1. Only entities that are alive and are neither dropped
     * items nor experience orbs count.
     */
    private static boolean occupied(ServerLevel level,BlockPos columnPos,Mode mode){AABB box=new AABB(columnPos.m_123341_(),mode==Mode.LEVEL?columnPos.m_123342_()-DOWN:columnPos.m_123342_()+1,columnPos.m_123343_(),columnPos.m_123341_()+1,columnPos.m_123342_()+UP+2,columnPos.m_123343_()+1);return!level.m_6249_((Entity)null,box,entity->entity.m_6084_()&&!(entity instanceof ItemEntity)&&!(entity instanceof ExperienceOrb)).isEmpty();}
    /**
     * Turns an edit's target name into that block's default state; any other name throws.
     */
    private static BlockState after(String name){return switch(name){case"air"->Blocks.f_50016_.m_49966_();case"dirt"->Blocks.f_50493_.m_49966_();case"grass_block"->Blocks.f_50440_.m_49966_();default->throw new IllegalArgumentException("Bloque de terreno inválido");};}
}
