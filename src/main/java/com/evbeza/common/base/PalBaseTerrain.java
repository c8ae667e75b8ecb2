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
    private static final int WIDTH = 48, COLUMNS = WIDTH * WIDTH, UP = 12, DOWN = 6, READS = 128, WRITES = 16;
    private static final long NANOS = 2_000_000L;
    private static final int PREVIEW_TICKS = 2_400;
    private static final Set<String> VEGETATION = vegetation();
    private static final Set<String> GROUND = Set.of("grass_block", "dirt", "coarse_dirt", "rooted_dirt",
            "podzol", "mycelium", "moss_block", "mud", "stone", "granite", "diorite", "andesite", "deepslate",
            "tuff", "calcite", "sand", "red_sand", "gravel", "snow_block", "clay");
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    private static final Map<UUID, Probe> PROBES = new HashMap<>();
    private record Protection(String identity, Set<Long> columns) {}
    private static final Map<UUID, Protection> PROTECTED = new HashMap<>();
    private static MinecraftServer runtimeServer;
    private static int turn;

    private PalBaseTerrain() {}
    private static Component text(String key, Object... args) { return Component.m_237110_("evbeza.base.terrain." + key, args); }
    private enum Mode { CLEAR, LEVEL } private enum Phase { RUNNING, PAUSED, DONE, CANCELED }
    private record Edit(BlockPos pos, String before, String after) {
        CompoundTag save() { CompoundTag t=new CompoundTag(); t.m_128356_("Pos",pos.m_121878_()); t.m_128359_("Before",before); t.m_128359_("After",after); return t; }
        /**
         * Only air, dirt and grass_block are accepted as targets, matching the states after() can
         * build.
         */
        static Edit load(CompoundTag t) { String a=t.m_128461_("After"); if(!Set.of("air","dirt","grass_block").contains(a)||!t.m_128425_("Pos",4)||t.m_128461_("Before").isEmpty()) throw new IllegalArgumentException("terrain edit"); return new Edit(BlockPos.m_122022_(t.m_128454_("Pos")),t.m_128461_("Before"),a); }
    }
    private static final class Totals { int remove,fill,columns,protectedColumns,unloaded,tall,deep,changed,occupied;
        void add(Inspection i) { columns++; switch(i.reason){case "protected"->protectedColumns++; case "unloaded"->unloaded++; case "tall"->tall++; case "deep"->deep++; default->{}} for(Edit e:i.edits)if("air".equals(e.after))remove++;else fill++; }
        CompoundTag save(){CompoundTag t=new CompoundTag();t.m_128405_("Remove",remove);t.m_128405_("Fill",fill);t.m_128405_("Columns",columns);t.m_128405_("Protected",protectedColumns);t.m_128405_("Unloaded",unloaded);t.m_128405_("Tall",tall);t.m_128405_("Deep",deep);t.m_128405_("Changed",changed);t.m_128405_("Occupied",occupied);return t;}
        static Totals load(CompoundTag t){Totals x=new Totals();x.remove=t.m_128451_("Remove");x.fill=t.m_128451_("Fill");x.columns=t.m_128451_("Columns");x.protectedColumns=t.m_128451_("Protected");x.unloaded=t.m_128451_("Unloaded");x.tall=t.m_128451_("Tall");x.deep=t.m_128451_("Deep");x.changed=t.m_128451_("Changed");x.occupied=t.m_128451_("Occupied");if(x.remove<0||x.fill<0||x.columns<0||x.protectedColumns<0||x.unloaded<0||x.tall<0||x.deep<0||x.changed<0||x.occupied<0)throw new IllegalArgumentException("terrain totals");return x;}
    }
    private static final class Preview { final UUID player,owner; final String identity; final Mode mode; final UUID token=UUID.randomUUID(); final StringBuilder hashes=new StringBuilder(COLUMNS*8); final Totals totals=new Totals(); final Set<Long> protectedColumns; int cursor,expires; boolean ready;
        Preview(ServerPlayer s,PalBaseSavedData.Base b,Mode m){player=s.m_20148_();owner=b.owner;identity=PalBaseTerrain.identity(b);mode=m;protectedColumns=PalBaseTerrain.protectedColumns(b);} }
    private static final class Job { final UUID owner; final String identity; final Mode mode; final String hashes; final Totals totals; Phase phase=Phase.RUNNING; String reason=""; int cursor,done,pendingCursor; List<Edit> pending=List.of();
        Job(Preview p){owner=p.owner;identity=p.identity;mode=p.mode;hashes=p.hashes.toString();totals=new Totals();}
        Job(UUID owner,String identity,Mode mode,String hashes,Totals totals){this.owner=owner;this.identity=identity;this.mode=mode;this.hashes=hashes;this.totals=totals;}
        CompoundTag save(){CompoundTag t=new CompoundTag();t.m_128362_("Owner",owner);t.m_128359_("Identity",identity);t.m_128359_("Mode",mode.name());t.m_128359_("Hashes",hashes);t.m_128359_("Phase",phase.name());t.m_128359_("Reason",reason);t.m_128405_("Cursor",cursor);t.m_128405_("Done",done);t.m_128405_("PendingCursor",pendingCursor);ListTag r=new ListTag();pending.forEach(e->r.add(e.save()));t.m_128365_("Pending",r);t.m_128365_("Totals",totals.save());return t;}
        /**
         * Hashes must be exactly eight lowercase hex digits per column, and pending edits may not
         * exceed the window height of UP+DOWN+1 cells.
         */
        static Job load(CompoundTag t){if(!t.m_128403_("Owner")||t.m_128461_("Identity").isEmpty())throw new IllegalArgumentException("terrain identity");String h=t.m_128461_("Hashes");if(!h.matches("[a-f0-9]{"+COLUMNS*8+"}"))throw new IllegalArgumentException("terrain hashes");Job j=new Job(t.m_128342_("Owner"),t.m_128461_("Identity"),Mode.valueOf(t.m_128461_("Mode")),h,Totals.load(t.m_128469_("Totals")));j.phase=Phase.valueOf(t.m_128461_("Phase"));j.reason=t.m_128461_("Reason");j.cursor=t.m_128451_("Cursor");j.done=t.m_128451_("Done");j.pendingCursor=t.m_128451_("PendingCursor");ListTag r=t.m_128437_("Pending",10);if(r.size()>UP+DOWN+1)throw new IllegalArgumentException("terrain pending");List<Edit>l=new ArrayList<>();for(int i=0;i<r.size();i++)l.add(Edit.load(r.m_128728_(i)));j.pending=List.copyOf(l);if(j.cursor<0||j.cursor>COLUMNS||j.done<0||j.pendingCursor<0||j.pendingCursor>j.pending.size())throw new IllegalArgumentException("terrain cursor");return j;}
    }
    private static final class TerrainData extends SavedData { private static final String KEY="palforge_base_terrain_v1"; final Map<UUID,Job> jobs=new LinkedHashMap<>(); final ListTag rejected=new ListTag();
        static TerrainData get(MinecraftServer s){return s.m_129783_().m_8895_().m_164861_(TerrainData::load,TerrainData::new,KEY);}
        /**
         * Unreadable or duplicate-owner jobs are kept in the rejected list instead of being
         * dropped, and earlier rejects are carried forward.
         */
        static TerrainData load(CompoundTag t){TerrainData d=new TerrainData();ListTag r=t.m_128437_("Jobs",10);for(int i=0;i<r.size();i++){CompoundTag raw=r.m_128728_(i);try{Job j=Job.load(raw);if(d.jobs.putIfAbsent(j.owner,j)!=null)throw new IllegalArgumentException("duplicate terrain owner");}catch(RuntimeException e){d.rejected.add(raw.m_6426_());}}ListTag old=t.m_128437_("Rejected",10);for(int i=0;i<old.size();i++)d.rejected.add(old.m_128728_(i).m_6426_());return d;}
        public CompoundTag m_7176_(CompoundTag t){t.m_128405_("Schema",1);ListTag r=new ListTag();jobs.values().forEach(j->r.add(j.save()));t.m_128365_("Jobs",r);t.m_128365_("Rejected",rejected.m_6426_());return t;}
    }
    private record Cell(BlockPos pos, BlockState state) {}
    private record Inspection(String hash,List<Edit>edits,String reason) {}
    private static final class Probe { final int column; final Mode mode; final int low,high; final List<Cell>cells=new ArrayList<>(); int nextY;
        Probe(int c,Mode m,int floor){column=c;mode=m;low=m==Mode.LEVEL?floor-DOWN:floor+1;high=floor+UP;nextY=low;} }

    public static String analyze(ServerPlayer player,String mode){return analyzeMessage(player,mode).getString();}

    /**
     * Starting an analysis cancels a running or paused job only when the base has changed since it
     * began; otherwise a live job blocks new analysis.
     */
    public static Component analyzeMessage(ServerPlayer player,String mode){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);Mode m=switch(mode){case"clear"->Mode.CLEAR;case"level"->Mode.LEVEL;default->throw new BaseProgressionException("evbeza.base.terrain.error.mode");};TerrainData data=TerrainData.get(player.f_8924_);Job old=data.jobs.get(base.owner);if(old!=null&&(old.phase==Phase.RUNNING||old.phase==Phase.PAUSED)){if(old.identity.equals(identity(base)))throw new BaseProgressionException("evbeza.base.terrain.error.active");old.phase=Phase.CANCELED;old.reason="evbeza.base.terrain.reason.base_version";data.m_77762_();}int floor=base.origin.m_123342_()-1;if(floor-DOWN<player.m_284548_().m_141937_()||floor+UP+1>=player.m_284548_().m_151558_())throw new BaseProgressionException("evbeza.base.terrain.error.height");PREVIEWS.put(base.owner,new Preview(player,base,m));PROBES.remove(base.owner);return text("analysis_started",COLUMNS);}

    public static String confirm(ServerPlayer player){return confirmMessage(player).getString();}

    /**
     * Confirm requires the same player who analysed, a ready, unexpired preview and an unchanged
     * base identity.
     */
    public static Component confirmMessage(ServerPlayer player){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);Preview p=PREVIEWS.get(base.owner);if(p==null||!p.ready||!p.player.equals(player.m_20148_())||p.expires<player.f_8924_.m_129921_()||!p.identity.equals(identity(base)))throw new BaseProgressionException("evbeza.base.terrain.error.stale");TerrainData data=TerrainData.get(player.f_8924_);Job old=data.jobs.get(base.owner);if(old!=null&&(old.phase==Phase.RUNNING||old.phase==Phase.PAUSED))throw new BaseProgressionException("evbeza.base.terrain.error.running");data.jobs.put(base.owner,new Job(p));data.m_77762_();PREVIEWS.remove(base.owner);PROBES.remove(base.owner);return text("confirmed",p.totals.remove,p.totals.fill);}

    public static String cancel(ServerPlayer player){return cancelMessage(player).getString();}

    public static Component cancelMessage(ServerPlayer player){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);PREVIEWS.remove(base.owner);PROBES.remove(base.owner);TerrainData data=TerrainData.get(player.f_8924_);Job job=data.jobs.get(base.owner);if(job!=null&&(job.phase==Phase.RUNNING||job.phase==Phase.PAUSED)){job.phase=Phase.CANCELED;job.reason="evbeza.base.terrain.reason.owner_stopped";data.m_77762_();}return text("canceled");}

    public static String resume(ServerPlayer player){return resumeMessage(player).getString();}

    public static Component resumeMessage(ServerPlayer player){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);TerrainData data=TerrainData.get(player.f_8924_);Job job=data.jobs.get(base.owner);if(job==null||job.phase!=Phase.PAUSED||!job.identity.equals(identity(base)))throw new BaseProgressionException("evbeza.base.terrain.error.changed");job.phase=Phase.RUNNING;job.reason="";data.m_77762_();PROBES.remove(base.owner);return text("resumed");}

    public static String status(ServerPlayer player){return statusMessage(player).getString();}

    public static Component statusMessage(ServerPlayer player){runtime(player.f_8924_);PalBaseSavedData.Base base=access(player);Preview p=PREVIEWS.get(base.owner);if(p!=null&&p.ready&&p.expires<player.f_8924_.m_129921_()){PREVIEWS.remove(base.owner);p=null;}if(p!=null)return p.ready?text("review",text("mode."+p.mode.name().toLowerCase(Locale.ROOT)),p.totals.remove,p.totals.fill,p.totals.protectedColumns,p.totals.unloaded):text("analyzing",p.cursor,COLUMNS);TerrainData data=TerrainData.get(player.f_8924_);Job j=data.jobs.get(base.owner);if(j==null)return text("empty");MutableComponent out=text("status",text("phase."+j.phase.name().toLowerCase(Locale.ROOT)),j.cursor,COLUMNS,j.done,j.totals.changed,j.totals.occupied).m_6881_();if(!j.reason.isEmpty())out.m_7220_(Component.m_237113_(" · ")).m_7220_(reason(j.reason));return out;}

    /** Maps stored plain-text reasons to translation keys; keys and other text pass through. */
    private static Component reason(String raw){String key=switch(raw){case"La revisión pertenecía a otra versión de la base"->"base_version";case"Detenido por el propietario; se conservan los cambios"->"owner_stopped";case"La base cambió; detén y analiza otra vez"->"base_changed";case"Columna descargada; acércate y reanuda"->"unloaded";case"Diario de terreno fuera del área revisada"->"journal_area";case"Escritura rechazada; reanuda tras revisar"->"write_refused";default->"";};return!key.isEmpty()?text("reason."+key):raw.startsWith("evbeza.base.terrain.reason.")?Component.m_237115_(raw):Component.m_237113_(raw);}

    /**
     * Only one eligible player is served per tick, rotated by a turn counter; the player must
     * still be alive, inside their active base and in its dimension, or the tick does nothing.
     */
    public static void tick(MinecraftServer server){runtime(server);List<ServerPlayer>eligible=new ArrayList<>();for(ServerPlayer sp:server.m_6846_().m_11314_()){UUID id=sp.m_20148_();Preview p=PREVIEWS.get(id);Job j=TerrainData.get(server).jobs.get(id);if((p!=null&&!p.ready)||(j!=null&&j.phase==Phase.RUNNING))eligible.add(sp);}if(eligible.isEmpty())return;ServerPlayer player=eligible.get((turn++)%eligible.size());PalBaseSavedData.Base base=PalBaseSavedData.get(server).bases.get(player.m_20148_());if(base==null||!base.dimension.equals(player.m_9236_().m_46472_().m_135782_())||!"active".equals(base.palboxState)||!base.contains(player.m_20183_())||!player.m_6084_())return;Preview p=PREVIEWS.get(base.owner);Job j=TerrainData.get(server).jobs.get(base.owner);if(p!=null&&!p.ready)runPreview(server,player,base,p);else if(j!=null&&j.phase==Phase.RUNNING)runJob(server,player,base,j);}

    private static PalBaseSavedData.Base access(ServerPlayer p){PalBaseSavedData.Base b=PalBaseSavedData.get(p.f_8924_).bases.get(p.m_20148_());if(b==null||!"active".equals(b.palboxState)||!b.dimension.equals(p.m_9236_().m_46472_().m_135782_())||!b.contains(p.m_20183_())||!p.m_6084_())throw new BaseProgressionException("evbeza.base.terrain.error.access");return b;}
    /**
     * Preview, probe and protection caches live only in memory and are cleared when a different
     * server instance is seen.
     */
    private static void runtime(MinecraftServer s){if(runtimeServer!=s){runtimeServer=s;PREVIEWS.clear();PROBES.clear();PROTECTED.clear();turn=0;}}

    /**
     * The identity string covers the base's id, owner, dimension, origin, palbox and every
     * station, workshop, farm and storage, so any layout change invalidates previews and pauses
     * jobs.
     */
    private static String identity(PalBaseSavedData.Base b){StringBuilder s=new StringBuilder(b.id.toString()).append('|').append(b.owner).append('|').append(b.dimension).append('|').append(b.origin.m_121878_()).append('|').append(b.palboxState).append('|').append(b.palboxFacing);for(var st:b.stations.values())s.append('|').append(st.id).append(':').append(st.kind.id()).append(':').append(st.pos.m_121878_()).append(':').append(st.facing).append(':').append(st.state);for(var w:b.workshops.values())s.append('|').append(w.id).append(':').append(w.kind).append(':').append(w.pos.m_121878_());for(PalFarmData f:b.farms.values())s.append('|').append(f.id).append(':').append(f.crop.id()).append(':').append(f.position.m_121878_());if(b.storage!=null)s.append('|').append(b.storage.m_121878_());return s.toString();}
    /**
     * Cover radius 3 around origin and farms and radius 1 around station parts, workshops and
     * storage mark columns that are never scanned or edited.
     */
    private static Set<Long> protection(PalBaseSavedData.Base b){Set<Long>keys=new HashSet<>();cover(keys,b.origin,3);for(var st:b.stations.values())for(var p:BaseStructureGeometry.parts(st.kind.id(),st.facing))cover(keys,st.pos.m_121955_(p.offset()),1);for(var w:b.workshops.values())cover(keys,w.pos,1);for(PalFarmData f:b.farms.values())cover(keys,f.position,3);if(b.storage!=null)cover(keys,b.storage,1);return keys;}

    private static Set<Long> protectedColumns(PalBaseSavedData.Base base){String id=identity(base);Protection p=PROTECTED.get(base.owner);if(p==null||!p.identity.equals(id)){p=new Protection(id,protection(base));PROTECTED.put(base.owner,p);}return p.columns;}
    private static void cover(Set<Long>s,BlockPos c,int r){for(int x=c.m_123341_()-r;x<=c.m_123341_()+r;x++)for(int z=c.m_123343_()-r;z<=c.m_123343_()+r;z++)s.add(key(x,z));}
    /**
     * Packs x into the high 32 bits and z into the low 32 bits; masking z keeps a negative z from
     * setting the high bits.
     */
    private static long key(int x,int z){return((long)x<<32)^(z&0xFFFFFFFFL);}
    /**
     * Columns run row by row over a 48 by 48 square centred on the origin; index 49 is one column
     * east of the west edge, one row south of the north edge.
     */
    private static BlockPos column(PalBaseSavedData.Base b,int index){return new BlockPos(b.origin.m_123341_()-WIDTH/2+index%WIDTH,b.origin.m_123342_()-1,b.origin.m_123343_()-WIDTH/2+index/WIDTH);}

    private static Set<String> vegetation(){Set<String>s=new HashSet<>(Set.of("short_grass","grass","tall_grass","fern","large_fern","dead_bush","vine","glow_lichen","moss_carpet","snow","dandelion","poppy","blue_orchid","allium","azure_bluet","red_tulip","orange_tulip","white_tulip","pink_tulip","oxeye_daisy","cornflower","lily_of_the_valley","sunflower","lilac","rose_bush","peony","brown_mushroom","red_mushroom"));for(String w:List.of("oak","spruce","birch","jungle","acacia","dark_oak","mangrove","cherry")){s.add(w+"_log");s.add(w+"_leaves");}return Set.copyOf(s);}
    private static String name(BlockState s){ResourceLocation id=BuiltInRegistries.f_256975_.m_7981_(s.m_60734_());return"minecraft".equals(id.m_135827_())?id.m_135815_():id.toString();}
    /** FNV-1a over the column's block states, joined by '|'. */
    private static String hash(List<Cell>c){int h=0x811C9DC5;for(int i=0;i<c.size();i++)for(String part:List.of(c.get(i).state.toString()+(i+1<c.size()?"|":"")))for(int j=0;j<part.length();j++)h=(h^part.charAt(j))*0x01000193;return String.format(Locale.ROOT,"%08x",h);}
    /**
     * The top cell, one above the window, must be air; otherwise the column is reported tall and
     * left untouched.
     */
    private static Inspection inspect(ServerLevel level,Probe p){List<Cell>c=p.cells;String hash=hash(c);if(!c.get(c.size()-1).state.m_60795_())return new Inspection(hash,List.of(),"tall");for(Cell cell:c){String n=name(cell.state);if(!cell.state.m_60819_().m_76178_()||level.m_7702_(cell.pos)!=null||!(cell.state.m_60795_()||VEGETATION.contains(n)||GROUND.contains(n)))return new Inspection(hash,List.of(),"protected");}if(p.mode==Mode.LEVEL&&!GROUND.contains(name(c.get(0).state)))return new Inspection(hash,List.of(),"deep");int surface=p.high-UP;List<Edit>edits=new ArrayList<>();for(int i=0;i<c.size()-1;i++){Cell cell=c.get(i);String n=name(cell.state),after=n;if(p.mode==Mode.CLEAR){if(VEGETATION.contains(n))after="air";}else if(cell.pos.m_123342_()>surface){if(!cell.state.m_60795_())after="air";}else if(cell.pos.m_123342_()==surface)after="grass_block";else if(cell.state.m_60795_()||VEGETATION.contains(n))after="dirt";if(!after.equals(n))edits.add(new Edit(cell.pos,cell.state.toString(),after));}edits.sort(Comparator.comparingInt((Edit e)->"air".equals(e.after)?1:0).thenComparingInt(e->"air".equals(e.after)?-e.pos.m_123342_():e.pos.m_123342_()));return new Inspection(hash,List.copyOf(edits),"");}

    /**
     * Reads one block per call and keeps the partial probe per owner, returning null until the
     * column is finished; an unloaded block drops the probe so the column is read again from the
     * bottom.
     */
    private static Inspection scan(ServerLevel level,PalBaseSavedData.Base base,UUID owner,int index,Mode mode,Set<Long>protectedColumns){BlockPos c=column(base,index);if(protectedColumns.contains(key(c.m_123341_(),c.m_123343_())))return new Inspection("00000000",List.of(),"protected");Probe p=PROBES.get(owner);if(p==null||p.column!=index||p.mode!=mode){p=new Probe(index,mode,c.m_123342_());PROBES.put(owner,p);}BlockPos pos=new BlockPos(c.m_123341_(),p.nextY,c.m_123343_());if(!level.m_46805_(pos)){PROBES.remove(owner);return new Inspection("00000000",List.of(),"unloaded");}p.cells.add(new Cell(pos,level.m_8055_(pos)));p.nextY++;if(p.nextY<=p.high+1)return null;PROBES.remove(owner);return inspect(level,p);}

    /**
     * Reads are capped both by count and by about two milliseconds per tick; the preview expires
     * PREVIEW_TICKS ticks after it becomes ready.
     */
    private static void runPreview(MinecraftServer server,ServerPlayer player,PalBaseSavedData.Base base,Preview p){if(!p.identity.equals(identity(base))){PREVIEWS.remove(base.owner);PROBES.remove(base.owner);return;}long started=System.nanoTime();int reads=0;while(reads<READS&&System.nanoTime()-started<NANOS){if(p.cursor==COLUMNS){p.ready=true;p.expires=server.m_129921_()+PREVIEW_TICKS;player.m_213846_(text("analysis_ready"));return;}Inspection result=scan(player.m_284548_(),base,base.owner,p.cursor,p.mode,p.protectedColumns);reads++;if(result==null)continue;p.hashes.append(result.hash);p.totals.add(result);p.cursor++;}}

    /**
     * Journal replay re-reads the column in full once per cursor before applying the first pending
     * edit, so edits saved before a restart are only replayed onto a column that still passes
     * inspection; "checked" keeps that re-read to one per column within a tick.
     */
    private static void runJob(MinecraftServer server,ServerPlayer player,PalBaseSavedData.Base base,Job job){TerrainData data=TerrainData.get(server);if(!job.identity.equals(identity(base))){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.base_changed";data.m_77762_();return;}Set<Long>protectedColumns=protectedColumns(base);Set<Long>invalidated=new HashSet<>();long started=System.nanoTime();int reads=0,writes=0,steps=0,checked=-1;while(steps++<READS&&reads<READS&&writes<WRITES&&System.nanoTime()-started<NANOS){if(job.cursor==COLUMNS){job.phase=Phase.DONE;data.m_77762_();player.m_213846_(text("done",job.done));return;}BlockPos c=column(base,job.cursor);if(occupied(player.m_284548_(),c,job.mode)){job.totals.occupied++;job.cursor++;job.pending=List.of();job.pendingCursor=0;PROBES.remove(base.owner);data.m_77762_();continue;}if(!job.pending.isEmpty()){if(checked!=job.cursor){int probeCost=job.mode==Mode.LEVEL?DOWN+UP+2:UP+2;if(reads+probeCost>READS)return;Inspection current=scanColumnNow(player.m_284548_(),base,job.cursor,job.mode,protectedColumns);reads+=probeCost;if("unloaded".equals(current.reason)){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.unloaded";data.m_77762_();return;}if(!current.reason.isEmpty()){job.totals.changed++;job.pending=List.of();job.pendingCursor=0;job.cursor++;data.m_77762_();continue;}checked=job.cursor;}if(job.pendingCursor>=job.pending.size()){job.pending=List.of();job.pendingCursor=0;job.cursor++;data.m_77762_();continue;}Edit entry=job.pending.get(job.pendingCursor);if(entry.pos.m_123341_()!=c.m_123341_()||entry.pos.m_123343_()!=c.m_123343_()||entry.pos.m_123342_()<c.m_123342_()-DOWN||entry.pos.m_123342_()>c.m_123342_()+UP||protectedColumns.contains(key(c.m_123341_(),c.m_123343_()))){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.journal_area";data.m_77762_();return;}BlockState current=player.m_284548_().m_8055_(entry.pos);reads++;BlockState after=after(entry.after);if(current.toString().equals(entry.before)){if(!player.m_284548_().m_7731_(entry.pos,after,3)){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.write_refused";data.m_77762_();return;}if(invalidated.add(ChunkPos.m_45589_(entry.pos.m_123341_()>>4,entry.pos.m_123343_()>>4)))PalMapRaster.invalidate(server,player.m_284548_(),entry.pos);writes++;job.done++;}else if(current.equals(after))job.done++;else job.totals.changed++;job.pendingCursor++;data.m_77762_();continue;}Inspection result=scan(player.m_284548_(),base,base.owner,job.cursor,job.mode,protectedColumns);reads++;if(result==null)continue;if("unloaded".equals(result.reason)){job.phase=Phase.PAUSED;job.reason="evbeza.base.terrain.reason.unloaded";data.m_77762_();return;}if(!result.hash.equals(job.hashes.substring(job.cursor*8,job.cursor*8+8))){job.totals.changed++;job.cursor++;data.m_77762_();continue;}job.totals.add(result);if(result.edits.isEmpty()){job.cursor++;data.m_77762_();continue;}job.pending=result.edits;job.pendingCursor=0;data.m_77762_();checked=job.cursor;}}
    /**
     * Reads the whole column in one call, used before replaying journaled edits.
     */
    private static Inspection scanColumnNow(ServerLevel level,PalBaseSavedData.Base base,int index,Mode mode,Set<Long>protectedColumns){BlockPos c=column(base,index);if(protectedColumns.contains(key(c.m_123341_(),c.m_123343_())))return new Inspection("00000000",List.of(),"protected");Probe p=new Probe(index,mode,c.m_123342_());for(int y=p.low;y<=p.high+1;y++){BlockPos pos=new BlockPos(c.m_123341_(),y,c.m_123343_());if(!level.m_46805_(pos))return new Inspection("00000000",List.of(),"unloaded");p.cells.add(new Cell(pos,level.m_8055_(pos)));}return inspect(level,p);}
    /**
     * Only living non-item, non-orb entities inside the column's edit window, plus one block
     * above, block a column; such a column is skipped and counted as occupied.
     */
    private static boolean occupied(ServerLevel level,BlockPos c,Mode m){AABB box=new AABB(c.m_123341_(),m==Mode.LEVEL?c.m_123342_()-DOWN:c.m_123342_()+1,c.m_123343_(),c.m_123341_()+1,c.m_123342_()+UP+2,c.m_123343_()+1);return!level.m_6249_((Entity)null,box,entity->entity.m_6084_()&&!(entity instanceof ItemEntity)&&!(entity instanceof ExperienceOrb)).isEmpty();}
    private static BlockState after(String name){return switch(name){case"air"->Blocks.f_50016_.m_49966_();case"dirt"->Blocks.f_50493_.m_49966_();case"grass_block"->Blocks.f_50440_.m_49966_();default->throw new IllegalArgumentException("Bloque de terreno inválido");};}
}
