/*
 * Manages a player's Palbox as a small state machine whose receipt is stored under KEY in the
 * trainer's features. With no receipt, the live base record counts as ACTIVE. Retire writes
 * RETIRING, deletes the empty base record, then writes DETACHED; collect writes REMOVING, removes
 * the owned structure blocks, then clears the receipt. Every public action first checks, through
 * requireAccess and valid, that the player is near an owned Palbox whose stored view still equals
 * the caller's expected Terminal. Each step compares the stored receipt before overwriting it, so
 * an interrupted retire or collect can be finished later by resume or by tick.
 */
package com.evbeza.common.base;

import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.collection.PalRecoveryErrors;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.content.mapraster.PalMapRaster;
import com.evbeza.common.merchant.MerchantTradeService;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class PalboxManagement {
    /**
     * Feature key holding the receipt compound; its presence alone marks a Palbox that is no
     * longer ACTIVE.
     */
    public static final String KEY = "palboxTerminal";

    /** A Palbox as seen by its owner: the live base while active, otherwise the stored receipt. */
    public record Terminal(UUID owner,UUID baseId,UUID token,ResourceLocation dimension,BlockPos origin,String facing,Phase phase){
        /**
         * Copy with only the phase changed; the token is kept, so one receipt identity runs
         * through RETIRING, DETACHED and REMOVING.
         */
        Terminal phase(Phase next){return new Terminal(owner,baseId,token,dimension,origin,facing,next);}
    }

    /**
     * ACTIVE exists only in memory for a live base; decode rejects it, so a stored receipt is
     * always one of the other three phases.
     */
    public enum Phase {ACTIVE,RETIRING,DETACHED,REMOVING}

    private PalboxManagement() {}
    /**
     * The message is a key suffix: for example error("busy") gives
     * "evbeza.palbox.manage.error.busy".
     */
    private static IllegalArgumentException error(String key){return new IllegalArgumentException("evbeza.palbox.manage.error."+key);}

    public static Terminal current(ServerPlayer player){return current(player.f_8924_,player.m_20148_());}
    private static Terminal current(MinecraftServer server,UUID owner){
        CompoundTag features=TrainerData.get(server).snapshot(owner).features;
        PalBaseSavedData.Base base=PalBaseSavedData.get(server).bases.get(owner);
        // Without a receipt the base record itself is the terminal, with its id reused as the
        // token; no base and no receipt yields null.
        if(!features.m_128441_(KEY))return base==null?null:new Terminal(owner,base.id,base.id,base.dimension,base.origin,base.palboxFacing,Phase.ACTIVE);
        if(!features.m_128425_(KEY,10))throw error("receipt");
        Terminal terminal=decode(owner,features.m_128469_(KEY));
        // A receipt may sit beside a base only while RETIRING that very base, which is the span
        // between writing the receipt and removing the record; any other overlap is an error.
        if(base!=null&&(terminal.phase!=Phase.RETIRING||!sameBase(base,terminal)))throw error("changed");
        return terminal;
    }

    private static Terminal decode(UUID player,CompoundTag tag){
        // Every field must be present with the expected tag type and the owner must match the
        // asking player; otherwise the whole receipt is rejected rather than partly used.
        if(tag.m_128451_("version")!=1||!tag.m_128403_("owner")||!player.equals(tag.m_128342_("owner"))||!tag.m_128403_("base")||!tag.m_128403_("token")
                ||!tag.m_128425_("origin",4)||!tag.m_128425_("dimension",8)
                ||!tag.m_128425_("facing",8)||!tag.m_128425_("phase",8))
            throw error("receipt");
        ResourceLocation dimension=ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        BlockPos origin=BlockPos.m_122022_(tag.m_128454_("origin"));
        // Keeps horizontal coordinates within 29999980, height within -2048..2048 and facing to
        // one of four horizontal names before any world lookup uses them.
        if(dimension==null||Math.abs((long)origin.m_123341_())>29999980L||Math.abs((long)origin.m_123343_())>29999980L
                ||origin.m_123342_()<-2048||origin.m_123342_()>2048
                ||!List.of("north","east","south","west").contains(tag.m_128461_("facing")))
            throw error("receipt");
        Phase phase;
        // An unknown phase name becomes a receipt error instead of valueOf's own message.
        try{phase=Phase.valueOf(tag.m_128461_("phase"));}catch(IllegalArgumentException e){throw error("receipt");}
        if(phase==Phase.ACTIVE)throw error("receipt");
        return new Terminal(player,tag.m_128342_("base"),tag.m_128342_("token"),dimension,origin,tag.m_128461_("facing"),phase);
    }

    private static CompoundTag encode(Terminal terminal){
        CompoundTag tag=new CompoundTag();
        // Writes version 1 and the same field names decode checks, so encoding a non-ACTIVE
        // terminal round-trips; the phase steps compare encoded tags to detect a receipt changed
        // in between.
        tag.m_128405_("version",1);tag.m_128362_("owner",terminal.owner);tag.m_128362_("base",terminal.baseId);tag.m_128362_("token",terminal.token);
        tag.m_128359_("dimension",terminal.dimension.toString());tag.m_128356_("origin",terminal.origin.m_121878_());
        tag.m_128359_("facing",terminal.facing);tag.m_128359_("phase",terminal.phase.name());return tag;
    }

    private static boolean sameBase(PalBaseSavedData.Base base,Terminal terminal){
        // The token is not compared, since a RETIRING receipt carries a fresh random token while
        // the base's implicit terminal uses the base id.
        return base.owner.equals(terminal.owner)&&base.id.equals(terminal.baseId)&&base.dimension.equals(terminal.dimension)
                &&base.origin.equals(terminal.origin)&&base.palboxFacing.equals(terminal.facing);
    }

    public static boolean valid(ServerPlayer player,Terminal expected){
        // Cheap checks run first: same player, alive, not a spectator, in the receipt's dimension,
        // and within squared distance 36 (6 blocks) of the origin's centre.
        if(expected==null||!player.m_20148_().equals(expected.owner)||!player.m_6084_()||player.m_5833_()||
                !player.m_9236_().m_46472_().m_135782_().equals(expected.dimension)||player.m_20238_(Vec3.m_82512_(expected.origin))>36)return false;
        // Record equality means the stored state has not moved on since the caller read it; for
        // example, a DETACHED terminal fails once collect has advanced it. Errors from a bad
        // receipt are reported and count as no access.
        try{return expected.equals(current(player))&&anyOwned(player.m_284548_(),expected);}
        catch(RuntimeException failure){PalRecoveryErrors.report(player.f_8924_,player.m_20148_(),"Palbox access",failure);return false;}
    }

    public static boolean canAccessDetached(ServerPlayer player){
        try{Terminal terminal=current(player);return terminal!=null&&terminal.phase!=Phase.ACTIVE&&valid(player,terminal);}
        catch(RuntimeException failure){PalRecoveryErrors.report(player.f_8924_,player.m_20148_(),"Palbox access",failure);return false;}
    }

    /** Throws while a former Palbox receipt has not been collected yet. */
    public static void requireNoTerminalReceipt(ServerPlayer player){
        // current runs first, so a malformed or conflicting receipt throws its own error instead
        // of collect_first.
        if(TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).features.m_128441_(KEY)){current(player);throw error("collect_first");}
    }

    private static void requireAccess(ServerPlayer player,Terminal expected){
        if(!valid(player,expected))throw error("access");
        MerchantTradeService.requireIdle(player);
        if(PalCaptureService.isOwnerBusy(player.m_20148_()))throw error("busy");
    }

    private static boolean anyOwned(ServerLevel level,Terminal terminal){
        return BaseStructureWorld.anyOwned(level,terminal.owner,"palbox","palbox",terminal.facing,terminal.origin);
    }

    private static boolean owned(ServerLevel level,Terminal terminal,BaseStructureGeometry.Part part){
        // The zero offset is the anchor block, and every other offset must be a plain part. The
        // block entity must also confirm owner, structure, facing, origin and offset.
        BlockPos at=terminal.origin.m_121955_(part.offset());boolean anchor=part.offset().equals(BlockPos.f_121853_);
        return level.m_8055_(at).m_60713_(anchor?BaseStructureRegistry.anchor():BaseStructureRegistry.part())&&
                level.m_7702_(at) instanceof BaseStructureBlockEntity member&&member.matches(terminal.owner,
                "palbox","palbox",terminal.facing,terminal.origin,part.offset(),anchor);
    }

    private static boolean loaded(ServerLevel level,Terminal terminal){
        // Every position of the rotated footprint must be loaded; one unloaded part makes the step
        // wait rather than act on half the structure.
        return BaseStructureGeometry.parts("palbox",terminal.facing).stream().allMatch(
                part->level.m_46805_(terminal.origin.m_121955_(part.offset())));
    }

    public static int repair(ServerPlayer player,Terminal expected){
        requireAccess(player,expected);
        // RETIRING and REMOVING receipts must be finished through resume before a repair.
        if(expected.phase!=Phase.ACTIVE&&expected.phase!=Phase.DETACHED)throw error("pending");
        ServerLevel level=player.m_284548_();
        if(!loaded(level,expected))throw error("loaded");
        // A check pass runs before anything is placed. Each missing part must be air with no block
        // entity and, for a part with collision, no living entity inside its box; otherwise the
        // repair stops.
        for(BaseStructureGeometry.Part part:BaseStructureGeometry.parts("palbox",expected.facing)){
            BlockPos at=expected.origin.m_121955_(part.offset());
            if(owned(level,expected,part))continue;
            if(!level.m_8055_(at).m_60795_()||level.m_7702_(at)!=null)throw error("obstruction");
            if(!part.collision().m_83281_()&&!level.m_6249_((Entity)null,
                    part.collision().m_83215_().m_82338_(at),Entity::m_6084_).isEmpty())throw error("occupied");
        }
        // An ACTIVE Palbox is rebuilt through the base service and a DETACHED one directly in the
        // world. The detached boundary is then hidden again, because no base record exists for it.
        int repaired=expected.phase==Phase.ACTIVE?PalBaseService.repairPalbox(player):
                BaseStructureWorld.repair(level,expected.owner,"palbox","palbox",expected.facing,expected.origin);
        if(expected.phase==Phase.DETACHED)BaseStructureWorld.boundaryVisible(level,expected.owner,expected.facing,expected.origin,false);
        // A full save follows the repair, and a failed save surfaces as the save error.
        if(!player.f_8924_.m_129885_(true,true,true))throw error("save");
        return repaired;
    }

    private static void requireEmpty(MinecraftServer server,PalBaseSavedData.Base base){
        // A base counts as empty only with no stations, workshops, workers or farms. It also needs
        // no pal of the owner that is assigned to it, in BASE state, or flagged adminBasePending.
        if(!base.stations.isEmpty()||!base.workshops.isEmpty()||!base.workers.isEmpty()||!base.farms.isEmpty()||
                TrainerData.get(server).snapshot(base.owner).pals.values().stream().anyMatch(pal->pal.assignedToBase||
                        pal.state==TrainerData.State.BASE||pal.features.m_128441_("adminBasePending")))throw error("not_empty");
    }

    /** Removes the empty base record and leaves a detached receipt for the remaining Palbox. */
    public static Terminal retire(ServerPlayer player,Terminal expected){
        requireAccess(player,expected);
        if(expected.phase!=Phase.ACTIVE)throw error("changed");
        PalBaseSavedData.Base base=PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        if(base==null||!sameBase(base,expected))throw error("changed");
        requireEmpty(player.f_8924_,base);
        // A fresh token sets this retirement apart, and the update below fails if any receipt
        // already exists.
        Terminal retiring=new Terminal(expected.owner,expected.baseId,UUID.randomUUID(),expected.dimension,expected.origin,expected.facing,Phase.RETIRING);
        TrainerData.get(player.f_8924_).update(player.m_20148_(),trainer->{
            if(trainer.features.m_128441_(KEY))throw error("changed");
            trainer.features.m_128365_(KEY,encode(retiring));return null;});
        finishRetire(player.f_8924_,retiring);
        // Re-reads the receipt so the caller gets the stored DETACHED terminal.
        return current(player);
    }

    private static void finishRetire(MinecraftServer server,Terminal expected){
        // Order matters for recovery: the RETIRING receipt is flushed before the base record is
        // removed, then the bases are flushed, and only then does the receipt become DETACHED.
        // After an interruption, tick or resume repeats the rest, and a base already removed is
        // skipped.
        if(!expected.equals(current(server,expected.owner)))throw error("changed");
        TrainerData.flushVerified(server);PalBaseSavedData bases=PalBaseSavedData.get(server);
        PalBaseSavedData.Base base=bases.bases.get(expected.owner);
        if(base!=null){requireEmpty(server,base);bases.bases.remove(expected.owner);}
        PalBaseSavedData.flushVerified(server);
        // If the level is absent or the origin unloaded, hiding the boundary is left to tick's
        // DETACHED branch.
        ServerLevel level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,expected.dimension));
        if(level!=null&&level.m_46805_(expected.origin))BaseStructureWorld.boundaryVisible(level,expected.owner,expected.facing,expected.origin,false);
        TrainerData.get(server).update(expected.owner,trainer->{
            if(!encode(expected).equals(trainer.features.m_128469_(KEY)))throw error("changed");
            trainer.features.m_128365_(KEY,encode(expected.phase(Phase.DETACHED)));return null;});
    }

    /** Removes the detached Palbox blocks, invalidates its map area and clears the receipt. */
    public static void collect(ServerPlayer player,Terminal expected){
        requireAccess(player,expected);
        if(expected.phase!=Phase.DETACHED)throw error("retire_first");
        if(!loaded(player.m_284548_(),expected))throw error("loaded");
        Terminal removing=expected.phase(Phase.REMOVING);
        TrainerData.get(player.f_8924_).update(player.m_20148_(),trainer->{
            if(!encode(expected).equals(trainer.features.m_128469_(KEY)))throw error("changed");
            trainer.features.m_128365_(KEY,encode(removing));return null;});
        // If the area is unloaded after the REMOVING write, the receipt stays REMOVING for resume
        // or tick to finish.
        if(!finishCollect(player.f_8924_,removing))throw error("loaded");
    }

    private static boolean finishCollect(MinecraftServer server,Terminal expected){
        if(!expected.equals(current(server,expected.owner)))throw error("changed");
        ServerLevel level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,expected.dimension));
        // Returns false without changing anything when the dimension is missing or any part is
        // unloaded.
        if(level==null||!loaded(level,expected))return false;
        TrainerData.flushVerified(server);
        for(BaseStructureGeometry.Part part:BaseStructureGeometry.parts("palbox",expected.facing)){
            BlockPos at=expected.origin.m_121955_(part.offset());
            // Only blocks still owned by this structure are removed, so a foreign block at a part
            // position is left in place.
            if(owned(level,expected,part)&&!level.m_7471_(at,false))throw error("remove");
        }
        PalMapRaster.invalidate(server,level,expected.origin);
        // The world is saved before the receipt is cleared, so an interruption leaves REMOVING to
        // retry, and a retry finds no owned parts left to remove.
        if(!server.m_129885_(true,true,true))throw error("save");
        TrainerData.get(server).update(expected.owner,trainer->{
            if(!encode(expected).equals(trainer.features.m_128469_(KEY)))throw error("changed");
            trainer.features.m_128473_(KEY);return null;});
        return true;
    }

    public static void resume(ServerPlayer player,Terminal expected){
        requireAccess(player,expected);
        // Retries the pending step the receipt records; ACTIVE and DETACHED have nothing to resume
        // and give changed.
        if(expected.phase==Phase.RETIRING)finishRetire(player.f_8924_,expected);
        else if(expected.phase==Phase.REMOVING&&!finishCollect(player.f_8924_,expected))throw error("loaded");
        else if(expected.phase!=Phase.REMOVING)throw error("changed");
    }

    /** Once a second, continues pending retire/collect steps and keeps detached boundaries hidden. */
    public static void tick(MinecraftServer server){
        // Runs on ticks divisible by 20, over online players only. Each player has its own try, so
        // one bad receipt does not stop the others.
        if(server.m_129921_()%20!=0)return;for(ServerPlayer player:server.m_6846_().m_11314_())try{
            TrainerData store=TrainerData.get(server);
            if(!store.snapshot(player.m_20148_()).features.m_128441_(KEY))continue;
            Terminal terminal=current(player);
            if(terminal.phase==Phase.RETIRING)finishRetire(server,terminal);
            else if(terminal.phase==Phase.REMOVING)finishCollect(server,terminal);
            else if(terminal.phase==Phase.DETACHED){ServerLevel level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,terminal.dimension));
                // The detached boundary is hidden again on every pass while its origin is loaded.
                if(level!=null&&level.m_46805_(terminal.origin))BaseStructureWorld.boundaryVisible(level,terminal.owner,terminal.facing,terminal.origin,false);}
        }catch(RuntimeException failure){PalRecoveryErrors.report(server,player.m_20148_(),"Palbox maintenance",failure);}
    }
}
