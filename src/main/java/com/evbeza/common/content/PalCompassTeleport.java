/*
 * Teleports a player holding the compass to a target, at once when the destination chunk is
 * already available, or after an asynchronous chunk load when it is not. jump checks permission,
 * holding, target validity, dimension and world border, then either calls finish directly or
 * stores a Request in the static pending slot, registers a chunk ticket and starts the load
 * future. tick polls that request, cancels it when the player disappears, loses permission, stops
 * holding or the load expires, and calls finish once the future is done. Only one load can be
 * pending at a time across all players, and release guards against handing the ticket back twice.
 */
package com.evbeza.common.content;

import com.mojang.datafixers.util.Either;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PalCompassTeleport {
    private static final Logger LOGGER=LoggerFactory.getLogger("EvbezaCompass");
    /**
     * When entity is non-null, finish replaces point with that entity's current position before
     * computing the landing.
     */
    record Target(String dimension,Vec3 point,PalCompassJumpRules.Kind kind,UUID entity,Component label) {}
    /**
     * Tickets are ordered by the string form of their UUID, so each request's random ticket id
     * keeps its registration distinct.
     */
    private static final TicketType<UUID> TICKET=TicketType.m_9462_("evbeza_compass",Comparator.comparing(UUID::toString));
    /**
     * Single slot shared by all players and servers; while it is set, jump answers any further
     * loading jump with "busy".
     */
    private static Request pending;
    private static final class Request {
        final MinecraftServer server;
        final UUID player;
        final UUID ticket=UUID.randomUUID();
        final ServerLevel level;
        final Target target;
        final BooleanSupplier valid;
        final ChunkPos chunk;
        final long started;
        final long startedNanos;
        /**
         * Written by the future's completion callback, which can run off the server thread, hence
         * volatile; stays -1 until the load finishes.
         */
        volatile long completedAfterNanos=-1;
        CompletableFuture<Either<ChunkAccess,ChunkHolder.ChunkLoadingFailure>> future;
        /**
         * cancelled stops finish from running, while released only tracks whether the ticket was
         * already handed back.
         */
        boolean cancelled;
        boolean released;
        Request(ServerPlayer player,ServerLevel level,Target target,BooleanSupplier valid,ChunkPos chunk){this.server=player.f_8924_;this.player=player.m_20148_();this.level=level;this.target=target;this.valid=valid;this.chunk=chunk;this.started=server.m_129921_();this.startedNanos=System.nanoTime();}
    }
    private PalCompassTeleport() {}
    public static boolean allowed(ServerPlayer player) {
        return PalCompassJumpRules.allowed(player.m_7500_(),player.m_20310_(2));
    }
    static void jump(ServerPlayer player,Target target,BooleanSupplier valid) {
        if(!allowed(player)){tell(player,"permission");return;}
        if(!player.m_6084_()||!PalCompassService.holding(player)){tell(player,"unavailable");return;}
        // valid is checked again in finish, because the target can change while the chunk loads.
        if(target==null||!valid.getAsBoolean()){tell(player,"changed");return;}
        try{
            PalCompassJumpRules.Point point=landing(target);
            ServerLevel level=player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(target.dimension)));
            if(level==null){tell(player,"dimension");return;}
            // The fixed y of 64 only serves the border test and the chunk choice, which depend on
            // x and z alone.
            BlockPos probe=BlockPos.m_274561_(point.x(),64,point.z());
            if(!level.m_6857_().m_61937_(probe)){tell(player,"border");return;}
            ChunkPos chunk=new ChunkPos(probe);
            // PLANNED targets always go through a load; other kinds load only when the chunk
            // lookup returns null.
            boolean load=target.kind==PalCompassJumpRules.Kind.PLANNED||level.m_7726_().m_7131_(chunk.f_45578_,chunk.f_45579_)==null;
            // Only loading jumps are refused here, so an immediate jump can still run while
            // another player's load is pending.
            if(load&&pending!=null){tell(player,"busy");return;}
            // A loading jump only reaches this point with pending null, so leave matters for
            // immediate jumps, cancelling this player's own outstanding load.
            leave(player);player.m_6915_();
            Request request=new Request(player,level,target,valid,chunk);
            if(!load){finish(player,request);return;}
            level.m_7726_().m_8387_(TICKET,chunk,0,request.ticket);
            pending=request;
            // thenCompose flattens the future returned inside supplyAsync, and whenComplete
            // records the finish time on success or failure so loadExpired can use it.
            request.future=CompletableFuture.supplyAsync(()->level.m_7726_().m_8431_(chunk.f_45578_,chunk.f_45579_,ChunkStatus.f_62326_,true)).thenCompose(value->value).whenComplete((ignored,failure)->request.completedAfterNanos=System.nanoTime()-request.startedNanos);
            tell(player,"loading");
        } catch(RuntimeException ignored) {
            // Cleans up only when the request was stored but its future was never assigned, so a
            // load already under way is left for tick.
            if(pending!=null&&pending.player.equals(player.m_20148_())&&pending.future==null){release(pending);pending=null;}
            tell(player,"failed");
        }
    }
    public static void tick(MinecraftServer server) {
        Request request=pending;
        if(request==null||request.server!=server)return;
        ServerPlayer player=server.m_6846_().m_11259_(request.player);
        if(!request.cancelled&&(player==null||!player.m_6084_()||!allowed(player)||!PalCompassService.holding(player))){
            request.cancelled=true;release(request);
        }
        long elapsed=System.nanoTime()-request.startedNanos;
        // Example: if loadExpired reports expiry, the ticket is released and the warning logs
        // elapsed time in milliseconds, with completedMs -1 when the load never completed.
        if(!request.cancelled&&PalCompassJumpRules.loadExpired(elapsed,request.completedAfterNanos)){
            request.cancelled=true;release(request);
            LOGGER.warn("Compass test load timed out: player={}, dimension={}, chunk={}, ticks={}, elapsedMs={}, completedMs={}",request.player,request.target.dimension,request.chunk,server.m_129921_()-request.started,elapsed/1_000_000,request.completedAfterNanos<0?-1:request.completedAfterNanos/1_000_000);
            if(player!=null)tell(player,"timeout");
        }
        // A cancelled request keeps occupying pending until its future is done, so other loading
        // jumps stay "busy" until then.
        if(request.future==null||!request.future.isDone())return;
        // An empty left side of the Either means the chunk load reported a failure instead of a
        // chunk.
        try{if(!request.cancelled&&player!=null){if(request.future.join().left().isEmpty())tell(player,"failed");else finish(player,request);}}
        catch(RuntimeException ignored){if(!request.cancelled&&player!=null)tell(player,"failed");}
        finally{release(request);if(pending==request)pending=null;}
    }
    private static PalCompassJumpRules.Point landing(Target target) {
        return PalCompassJumpRules.landing(target.kind,new PalCompassJumpRules.Point(target.point.f_82479_,target.point.f_82480_,target.point.f_82481_),target.entity!=null);
    }
    private static void finish(ServerPlayer player,Request request) {
        // Every condition from jump is rechecked, since permission, held item or target may have
        // changed during the load.
        if(!allowed(player)||!player.m_6084_()||!PalCompassService.holding(player)||!request.valid.getAsBoolean()){tell(player,"changed");return;}
        Target target=request.target;
        if(target.entity!=null){
            Entity entity=request.level.m_8791_(target.entity);
            if(entity==null||!entity.m_6084_()){tell(player,"changed");return;}
            target=new Target(target.dimension,entity.m_20182_(),target.kind,target.entity,target.label);
        }
        PalCompassJumpRules.Point point=landing(target);
        BlockPos position=BlockPos.m_274561_(point.x(),64,point.z());
        if(!request.level.m_6857_().m_61937_(position)){tell(player,"border");return;}
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x=-17 gives chunk -2.
        LevelChunk chunk=request.level.m_7726_().m_7131_(position.m_123341_()>>4,position.m_123343_()>>4);
        if(chunk==null){tell(player,"changed");return;}
        double y=point.y();
        if(target.kind==PalCompassJumpRules.Kind.PLANNED){y=standingY(request.level,chunk,position);}
        // Needs room for the player: with a height limit of 320, y=317 fails because 317+2 reaches
        // 319... only y below 318 passes.
        if(!Double.isFinite(y)||y<request.level.m_141937_()||y+2>=request.level.m_151558_()){tell(player,"no_floor");return;}
        player.m_8127_();player.m_20256_(Vec3.f_82478_);
        player.f_19789_=0;
        player.m_8999_(request.level,point.x(),y,point.z(),player.m_146908_(),player.m_146909_());
        if(target.kind==PalCompassJumpRules.Kind.PLANNED||target.kind==PalCompassJumpRules.Kind.STATUE||target.kind==PalCompassJumpRules.Kind.PALBOX){
            // PLANNED faces a point at the landing height, other kinds face the target's own y;
            // the eye offset is 1 for PALBOX and 1.5 otherwise.
            double eyeY=target.kind==PalCompassJumpRules.Kind.PLANNED?y:target.point.f_82480_;
            player.m_7618_(EntityAnchorArgument.Anchor.EYES,new Vec3(target.point.f_82479_,eyeY+(target.kind==PalCompassJumpRules.Kind.PALBOX?1:1.5),target.point.f_82481_));
        }
        player.m_213846_(Component.m_237110_("evbeza.compass.jump.success",target.label));
    }
    private static double standingY(ServerLevel level,LevelChunk chunk,BlockPos position) {
        if(!PalToolTravel.dimension(level).equals("minecraft:the_nether")){
            int top=chunk.m_5885_(Heightmap.Types.WORLD_SURFACE,position.m_123341_()&15,position.m_123343_()&15);
            // Stands one block above the surface column, e.g. top 70 gives y 71; a column below
            // the minimum height yields NaN, which finish rejects as "no_floor".
            return top<level.m_141937_()?Double.NaN:top+1;
        }
        // Nether: scan down for a solid, dry block with two air blocks above it
        for(int y=Math.min(level.m_151558_()-3,PalTravelRules.floorLimit("minecraft:the_nether"));y>=5;y--){
            BlockPos floor=new BlockPos(position.m_123341_(),y,position.m_123343_());
            BlockState floorState=chunk.m_8055_(floor);
            if(!floorState.m_60795_()&&floorState.m_60819_().m_76178_()&&chunk.m_8055_(floor.m_7494_()).m_60795_()&&chunk.m_8055_(floor.m_6630_(2)).m_60795_())return y+1;
        }
        return Double.NaN;
    }
    /**
     * Safe to call repeatedly; only the first call hands back the ticket registered in jump with
     * the same arguments.
     */
    private static void release(Request request) {
        if(request.released)return;
        request.level.m_7726_().m_8438_(TICKET,request.chunk,0,request.ticket);
        request.released=true;
    }
    public static void leave(ServerPlayer player) {
        // Marks the request cancelled but leaves it in pending, so tick clears it once the future
        // completes.
        if(pending!=null&&pending.server==player.f_8924_&&pending.player.equals(player.m_20148_())){pending.cancelled=true;release(pending);}
    }
    public static void stop(MinecraftServer server) {
        // Unlike leave, drops the request immediately without waiting for its future.
        if(pending!=null&&pending.server==server){release(pending);pending=null;}
    }
    private static void tell(ServerPlayer player,String key) {
        player.m_213846_(Component.m_237115_("evbeza.compass.jump."+key));
    }
}
