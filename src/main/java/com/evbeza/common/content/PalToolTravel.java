/*
 * Manages fast-travel statues and journeys. It builds the seven-block statue structure against a
 * reservation in PalToolData, either in one call (creative or generated placement) or one member
 * per call, and rolls back or clears partial work. It also checks that a statue is still intact,
 * and handles discovering, lighting and selecting destinations. A journey starts in begin, which
 * validates both ends and records a Transition. tick then advances each Transition, teleports the
 * player once DEPARTURE_TICKS have passed, and moves them into ARRIVALS, where tickArrivals plays
 * arrival effects until finishAt. The three static maps are shared by every player;
 * resetTransitions wipes them when a different server instance appears, and COMBAT_UNTIL blocks
 * travel after recordCombat. Each failure is an IllegalStateException whose message is a
 * translation key.
 */
package com.evbeza.common.content;

import com.evbeza.common.base.BaseStructureWorld;
import com.evbeza.common.base.PalboxTravelAuthority;
import com.evbeza.common.collection.PalCaptureService;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.climb.PalClimbService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PalToolTravel {
    /**
     * Palbox endpoints are accepted only when their dimension string equals this value (see
     * validatePalboxEndpoint).
     */
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * One block of a statue. Part 0 is the anchor block and parts 1 to 6 are part blocks. x, y and
     * z are offsets from the anchor position.
     */
    private record Member(int part, int x, int y, int z) {}
    /**
     * Layout is a column from the anchor up to y=2, with arms at x=±1 on y=2 and y=3, all on z=0.
     * That makes it 3 wide and 4 tall, which lies inside the 3x3x4 box that validateFootprint
     * clears.
     */
    private static final List<Member> MEMBERS = List.of(
            new Member(0, 0, 0, 0), new Member(1, 0, 1, 0), new Member(2, 0, 2, 0),
            new Member(3, 1, 2, 0), new Member(4, -1, 2, 0), new Member(5, 1, 3, 0), new Member(6, -1, 3, 0));
    // Arrival offsets around a statue, tried in order.
    private static final int[][] ARRIVAL_PADS = {{0, -2}, {2, 0}, {0, 2}, {-2, 0}, {2, -2}, {-2, -2}, {2, 2}, {-2, 2}};
    /**
     * Snapshot of a player's palbox taken from PalboxTravelAuthority. Record equality with a fresh
     * snapshot is how later checks detect that the base moved, turned or changed owner.
     */
    public record PalboxEndpoint(java.util.UUID baseId, java.util.UUID owner, String dimension, BlockPos origin, String facing) {}
    /**
     * One end of a journey. A usable end has a statue or a palbox, and begin and validateEnd
     * reject one with neither. The accessors read the statue when it is present and otherwise the
     * palbox.
     */
    private record JourneyEnd(PalToolData.Statue statue, PalboxEndpoint palbox) {
        java.util.UUID id() { return statue != null ? statue.id() : palbox.baseId(); }
        String dimension() { return statue != null ? statue.dimension() : palbox.dimension(); }
        BlockPos origin() { return statue != null ? statue.pos() : palbox.origin(); }
    }
    /**
     * Pending departure recorded by begin. departure and initialHealth are the baseline for tick's
     * stay_near checks. started (server tick counter) and startedNanos (wall clock) both feed
     * validateOpaqueWindow. selectedBound makes tick cancel if the player's selected statue
     * changes.
     */
    private record Transition(ServerPlayer actor, JourneyEnd source, JourneyEnd destination,
            boolean selectedBound, Vec3 departure, float initialHealth, long started, long startedNanos) {
        java.util.UUID playerId() { return actor.m_20148_(); }
    }
    /**
     * at is the position right after teleport; moving more than 0.25 away from it by the distance
     * measure used ends the arrival early. finishAt is the tick at which arrival effects stop.
     */
    private record Arrival(java.util.UUID playerId, String dimension, Vec3 at, long started, long finishAt) {}
    /**
     * Keyed by player UUID, insertion-ordered so tick handles journeys in the order they began.
     * validateAdmission keeps at most one entry per player across this map and ARRIVALS, and at
     * most 16 entries in both together.
     */
    private static final Map<java.util.UUID, Transition> TRANSITIONS = new LinkedHashMap<>();
    private static final Map<java.util.UUID, Arrival> ARRIVALS = new LinkedHashMap<>();
    /**
     * Server tick before which validateActor refuses travel for that player; expired or offline
     * entries are pruned each tick.
     */
    private static final Map<java.util.UUID, Long> COMBAT_UNTIL = new LinkedHashMap<>();
    /**
     * Server instance that the three maps belong to, compared by identity in resetTransitions.
     */
    private static MinecraftServer transitionServer;

    private PalToolTravel() {}

    /**
     * The player becomes the statue's author, so placeReserved lights the finished statue. Any
     * failed check throws before any block is touched.
     */
    public static void placeCreative(ServerPlayer player, BlockPos target) {
        validateCreativePlacement(player, target);
        placeStructure(player.m_284548_(), player.m_20148_(), target);
        tell(player, Component.m_237110_("evbeza.travel.registered", new Object[]{target.m_123344_()}));
    }

    /**
     * Checks run in a fixed order, so the key reported is the first one that fails. The cell test
     * uses floorDiv so negative coordinates land in the right cell: for x=-1, floorDiv gives -1
     * for any positive CELL_SIZE, where plain division would give 0 and share a cell with x=0.
     */
    public static void validateCreativePlacement(ServerPlayer player, BlockPos target) {
        ServerLevel level = player.m_284548_();
        if (!player.m_7500_()) throw new IllegalStateException("evbeza.travel.creative_only");
        if (!PalTravelRules.DIMENSIONS.contains(dimension(level)))
            throw new IllegalStateException("evbeza.travel.dimension");
        // Threshold 64.0 is compared with the m_20238_ value for the centre of the target block.
        if (player.m_20238_(Vec3.m_82512_(target)) > 64.0D)
            throw new IllegalStateException("evbeza.travel.near_placement");
        if (!level.m_6857_().m_61937_(target))
            throw new IllegalStateException("evbeza.travel.border");
        if (PalTravelGeneration.nearBase(level, target))
            throw new IllegalStateException("evbeza.travel.outside_base");
        validateFootprint(level, target);
        if (PalTravelGeneration.occupied(level, target))
            throw new IllegalStateException("evbeza.travel.occupied");
        if (PalToolData.get(player.m_20194_()).hasStatueInCell(dimension(level),
                Math.floorDiv(target.m_123341_(), PalTravelGeneration.CELL_SIZE),
                Math.floorDiv(target.m_123343_(), PalTravelGeneration.CELL_SIZE)))
            throw new IllegalStateException("evbeza.travel.cell_occupied");
    }

    /**
     * Unlike creative placement, only the dimension and the footprint are checked here; distance,
     * base, occupancy and cell rules are not. GENERATED_AUTHOR means placeReserved leaves the
     * statue unlit.
     */
    public static PalToolData.Statue placeGenerated(ServerLevel level, BlockPos target) {
        if (!PalTravelRules.DIMENSIONS.contains(dimension(level)))
            throw new IllegalStateException("evbeza.travel.dimension");
        validateFootprint(level, target);
        return placeStructure(level, PalToolData.GENERATED_AUTHOR, target);
    }

    /** Places a generated statue without a footprint check; the caller has already surveyed it. */
    static PalToolData.Statue placeGeneratedSurveyed(ServerLevel level, BlockPos target) {
        // Same as placeGenerated but skips validateFootprint, so every other placement rule is
        // still enforced by placeReserved's per-block checks.
        if (!PalTravelRules.DIMENSIONS.contains(dimension(level)))
            throw new IllegalStateException("evbeza.travel.dimension");
        return placeStructure(level, PalToolData.GENERATED_AUTHOR, target);
    }

    /** Clears the blocks of a pending statue and drops its reservation once nothing is left. */
    static boolean recoverPending(ServerLevel level, PalToolData.Statue pending) {
        // Returns false, doing nothing, when the anchor or any member position fails the level's
        // m_46805_ check. True means work was done this pass or the reservation was dropped.
        if (!level.m_46805_(pending.pos())) return false;
        for (Member member : MEMBERS) {
            BlockPos pos = pending.pos().m_7918_(member.x(), member.y(), member.z());
            if (!level.m_46805_(pos)) return false;
        }
        // Writes are capped per pass. The reservation is only rolled back after a pass that ends
        // below the cap, so for example with a cap of 3 and all seven members present, passes
        // clear 3, 3 and 1 blocks, and only the third rolls back.
        int writes = 0;
        for (Member member : MEMBERS) {
            BlockPos pos = pending.pos().m_7918_(member.x(), member.y(), member.z());
            // Only blocks that still have this member's shape are cleared, so anything placed
            // there since is left alone.
            if (!matchesMember(level.m_8055_(pos), member)) continue;
            // Partial placements are idempotent. Cap each pass without forgetting the reservation.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            writes++;
            if (writes >= PalTravelRules.MAX_WRITES) return true;
        }
        // Reached only when a full pass stayed under the cap. If the cap is hit exactly on the
        // last matching block, the next pass finds nothing and rolls back here.
        PalToolData.get(level.m_7654_()).rollbackPlacement(pending.id());
        return true;
    }

    /**
     * Reserves first so the slot is held while blocks are written. placeReserved undoes the
     * reservation if any step fails.
     */
    private static PalToolData.Statue placeStructure(ServerLevel level, java.util.UUID author, BlockPos target) {
        PalToolData data = PalToolData.get(level.m_7654_());
        java.util.UUID reservation = data.reserveStatue(author, dimension(level), target);
        return placeReserved(level, target, reservation, author);
    }

    /** Places all members of an existing pending generated statue. */
    static PalToolData.Statue placeGeneratedReserved(ServerLevel level, PalToolData.Statue reserved) {
        // Rejects a reservation that is already active, belongs to another dimension, was not
        // generated, or no longer appears, by record equality, among the pending statues.
        if (reserved.active() || !reserved.dimension().equals(dimension(level))
                || !reserved.author().equals(PalToolData.GENERATED_AUTHOR)
                || !PalToolData.get(level.m_7654_()).pendingStatues().contains(reserved))
            throw new IllegalStateException("evbeza.travel.destination_changed");
        return placeReserved(level, reserved.pos(), reserved.id(), reserved.author());
    }

    private static PalToolData.Statue placeReserved(ServerLevel level, BlockPos target,
            java.util.UUID reservation, java.util.UUID author) {
        PalToolData data = PalToolData.get(level.m_7654_());
        // written and previous hold just what this call changed, so the catch block can undo
        // exactly that.
        List<Member> written = new ArrayList<>();
        Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        // Iterating from the last index down to 0 writes the anchor only after all six part blocks
        // are in place.
        try {
            // Place the anchor last.
            for (int index = MEMBERS.size() - 1; index >= 0; index--) {
                Member member = MEMBERS.get(index);
                BlockPos pos = target.m_7918_(member.x(), member.y(), member.z());
                BlockState before = level.m_8055_(pos);
                // Space is rechecked at write time because it may differ from when it was
                // surveyed. Any failure here unwinds through the catch block.
                if (!level.m_46805_(pos) || level.m_7702_(pos) != null || !clearSpace(before))
                    throw new IllegalStateException("evbeza.travel.space_changed");
                previous.put(pos, before);
                // Flag 3 is used for every block write here. A false return from the write counts
                // as failure.
                if (!level.m_7731_(pos, stateFor(member, false), 3))
                    throw new IllegalStateException("evbeza.travel.placement_failed");
                written.add(member);
            }
            // The statue is re-read after activation; a null means it did not register, and that
            // is treated like any other failure.
            data.activateStatue(reservation);
            PalToolData.Statue result = data.statueAt(dimension(level), target);
            if (result == null) throw new IllegalStateException("evbeza.travel.registration_failed");
            // Only statues with a player author are lit at placement. Generated ones stay unlit
            // until discover lights them.
            if (!author.equals(PalToolData.GENERATED_AUTHOR)) setLit(level, result, true);
            return result;
        } catch (RuntimeException failure) {
            // Restores the saved state only where the block still matches the member written, so
            // changes made by others meanwhile are not overwritten. Then the reservation is rolled
            // back and the original exception is rethrown.
            for (Member member : written) {
                BlockPos pos = target.m_7918_(member.x(), member.y(), member.z());
                if (matchesMember(level.m_8055_(pos), member))
                    level.m_7731_(pos, previous.get(pos), 3);
            }
            data.rollbackPlacement(reservation);
            throw failure;
        }
    }

    /** Places a single member of a pending generated statue, anchor last. */
    static void placeGeneratedMember(ServerLevel level, PalToolData.Statue reserved, int index) {
        if (index < 0 || index >= MEMBERS.size() || reserved.active()
                || !reserved.dimension().equals(dimension(level))
                || !PalToolData.get(level.m_7654_()).pendingStatues().contains(reserved))
            throw new IllegalStateException("evbeza.travel.destination_changed");
        Member member = MEMBERS.get(MEMBERS.size() - 1 - index);
        BlockPos pos = reserved.pos().m_7918_(member.x(), member.y(), member.z());
        if (!level.m_46805_(pos) || level.m_7702_(pos) != null
                || !clearSpace(level.m_8055_(pos))
                || !level.m_7731_(pos, stateFor(member, false), 3))
            throw new IllegalStateException("evbeza.travel.space_changed");
    }

    /**
     * Activates only when all seven blocks match their members; otherwise it throws statue_changed
     * and the reservation stays pending.
     */
    static void finishGenerated(ServerLevel level, PalToolData.Statue reserved) {
        if (!structureIntact(level, reserved.pos()))
            throw new IllegalStateException("evbeza.travel.statue_changed");
        PalToolData.get(level.m_7654_()).activateStatue(reserved.id());
    }

    /**
     * The anchor carries only ACTIVE. Each part block also carries its PART number, which sourceAt
     * uses to find the anchor.
     */
    private static BlockState stateFor(Member member, boolean lit) {
        if (member.part() == 0) return FastTravelBlockRegistry.anchor().m_49966_()
                .m_61124_(FastTravelAnchorBlock.ACTIVE, lit);
        return FastTravelBlockRegistry.part().m_49966_()
                .m_61124_(FastTravelPartBlock.PART, member.part())
                .m_61124_(FastTravelPartBlock.ACTIVE, lit);
    }

    /**
     * Checks block type and part number but not ACTIVE, so lit and unlit statues both match.
     */
    private static boolean matchesMember(BlockState state, Member member) {
        return member.part() == 0 ? state.m_60713_(FastTravelBlockRegistry.anchor())
                : state.m_60713_(FastTravelBlockRegistry.part()) && state.m_61143_(FastTravelPartBlock.PART) == member.part();
    }

    /**
     * False as soon as any member position fails m_46805_ or holds the wrong block.
     */
    static boolean structureIntact(ServerLevel level, BlockPos anchor) {
        for (Member member : MEMBERS) {
            BlockPos pos = anchor.m_7918_(member.x(), member.y(), member.z());
            if (!level.m_46805_(pos) || !matchesMember(level.m_8055_(pos), member)) return false;
        }
        return true;
    }

    /**
     * Does nothing unless the structure is intact. Setting a property to its current value yields
     * the same state object, so only members whose ACTIVE actually changes are rewritten.
     */
    private static void setLit(ServerLevel level, PalToolData.Statue statue, boolean lit) {
        if (!structureIntact(level, statue.pos())) return;
        for (Member member : MEMBERS) {
            BlockPos pos = statue.pos().m_7918_(member.x(), member.y(), member.z());
            BlockState old = level.m_8055_(pos);
            BlockState next = member.part() == 0
                    ? old.m_61124_(FastTravelAnchorBlock.ACTIVE, lit)
                    : old.m_61124_(FastTravelPartBlock.ACTIVE, lit);
            if (next != old) level.m_7731_(pos, next, 3);
        }
    }

    /**
     * A clicked part block is mapped back to its anchor by subtracting its member offset. For
     * example, part 5 at (10,73,4) has offset (1,3,0), giving anchor (9,70,4). Returns null unless
     * a registered statue sits at that anchor and the structure is intact.
     */
    public static PalToolData.Statue sourceAt(ServerPlayer player, BlockPos pos) {
        BlockState clicked = player.m_284548_().m_8055_(pos);
        BlockPos anchor = pos;
        if (clicked.m_60713_(FastTravelBlockRegistry.part())) {
            int part = clicked.m_61143_(FastTravelPartBlock.PART);
            // A PART value with no matching member yields null rather than a guess.
            Member member = MEMBERS.stream().filter(candidate -> candidate.part() == part).findFirst().orElse(null);
            if (member == null) return null;
            anchor = pos.m_7918_(-member.x(), -member.y(), -member.z());
        } else if (!clicked.m_60713_(FastTravelBlockRegistry.anchor())) return null;
        PalToolData.Statue statue = PalToolData.get(player.m_20194_()).statueAt(dimension(player.m_284548_()), anchor);
        return statue != null && structureIntact(player.m_284548_(), anchor) ? statue : null;
    }

    /**
     * Asks the data for statues within 36.0 of the player's block, then keeps the first in that
     * returned order whose block centre is within 25.0 by m_20238_ and whose structure is intact.
     */
    public static PalToolData.Statue nearbySource(ServerPlayer player) {
        PalToolData data = PalToolData.get(player.m_20194_());
        String dimension = dimension(player.m_284548_());
        BlockPos center = player.m_20183_();
        for (PalToolData.Statue statue : data.statuesNear(dimension, center, 36.0D))
            if (player.m_20238_(Vec3.m_82512_(statue.pos())) <= 25.0D
                    && structureIntact(player.m_284548_(), statue.pos())) return statue;
        return null;
    }

    /**
     * Lights the statue on every call. The message and pulse effect come only when the data
     * reports a first-time discovery.
     */
    public static void discover(ServerPlayer player, PalToolData.Statue source) {
        validateSource(player, source);
        boolean discovered = PalToolData.get(player.m_20194_()).discover(player.m_20148_(), source.id());
        if (discovered) tell(player, Component.m_237110_("evbeza.travel.discovered", new Object[]{source.pos().m_123344_()}));
        setLit(player.m_284548_(), source, true);
        if (discovered)
            PalTravelEffects.statuePulse(player.m_284548_(), source, "discovery", true);
    }

    /**
     * The source is discovered first, so it can be among the statues cycled. A null source passes
     * a null id to cycleStatue.
     */
    public static PalToolData.Statue cycleDestination(ServerPlayer player, PalToolData.Statue source) {
        PalToolData data = PalToolData.get(player.m_20194_());
        if (source != null) discover(player, source);
        PalToolData.Statue next = data.cycleStatue(player.m_20148_(), dimension(player.m_284548_()),
                source == null ? null : source.id());
        tell(player, Component.m_237110_("evbeza.travel.selected", new Object[]{next.pos().m_123344_()}));
        return next;
    }

    /**
     * The destination is the player's current selection, and selectedBound=true makes tick cancel
     * if that selection changes before departure.
     */
    public static void travel(ServerPlayer player, PalToolData.Statue source) {
        if (source == null) throw new IllegalStateException("evbeza.travel.near_statue");
        validateSource(player, source);
        PalToolData data = PalToolData.get(player.m_20194_());
        discover(player, source);
        PalToolData.Statue destination = data.selectedStatue(player.m_20148_(), dimension(player.m_284548_()));
        if (destination == null || destination.id().equals(source.id()))
            throw new IllegalStateException("evbeza.travel.choose_other");
        begin(player, new JourneyEnd(source, null), new JourneyEnd(destination, null), true);
    }

    public static PalboxEndpoint palboxEndpoint(ServerPlayer player) {
        return PalboxTravelAuthority.snapshot(player);
    }

    /**
     * Takes a fresh snapshot. It must equal the expected endpoint in every field, be owned by this
     * player and be in the overworld; any difference throws base_changed.
     */
    public static void validatePalboxEndpoint(ServerPlayer player, PalboxEndpoint expected) {
        PalboxEndpoint current = palboxEndpoint(player);
        if (expected == null || !expected.equals(current) || !player.m_20148_().equals(expected.owner())
                || !OVERWORLD.equals(expected.dimension()))
            throw new IllegalStateException("evbeza.travel.base_changed");
    }

    /**
     * Checks only the player and the palbox end, using the near range; it does not look at
     * destinations. Only IllegalStateException is turned into false.
     */
    public static boolean canTravelFromPalbox(ServerPlayer player) {
        try {
            validateAdmission(player);
            validateEnd(player, new JourneyEnd(null, palboxEndpoint(player)), true);
            return true;
        } catch (IllegalStateException unavailable) {
            return false;
        }
    }

    /**
     * The destination must be among the player's discovered statues in their current dimension. It
     * is not bound to the selection.
     */
    public static void travelFromPalbox(ServerPlayer player, java.util.UUID destinationId) {
        PalToolData.Statue destination = destinations(player).stream()
                .filter(s -> s.id().equals(destinationId)).findFirst().orElse(null);
        if (destination == null) throw new IllegalStateException("evbeza.travel.destination_changed");
        begin(player, new JourneyEnd(null, palboxEndpoint(player)), new JourneyEnd(destination, null), false);
    }

    /**
     * The statue source is validated and discovered before begin builds the journey home.
     */
    public static void travelToPalbox(ServerPlayer player, PalToolData.Statue source) {
        validateSource(player, source);
        discover(player, source);
        begin(player, new JourneyEnd(source, null), new JourneyEnd(null, palboxEndpoint(player)), false);
    }

    /**
     * A player still in their arrival phase counts as busy. Capacity counts transitions and
     * arrivals together, so the 17th concurrent journey is refused.
     */
    private static void validateAdmission(ServerPlayer player) {
        validateActor(player);
        if (TRANSITIONS.containsKey(player.m_20148_()) || ARRIVALS.containsKey(player.m_20148_()))
            throw new IllegalStateException("evbeza.travel.busy");
        if (TRANSITIONS.size() + ARRIVALS.size() >= 16)
            throw new IllegalStateException("evbeza.travel.capacity");
    }

    /**
     * Checks run in this order: admission, both ends present, same dimension as the player,
     * different ends, source end, then destination after its chunks are loaded. Both ends are
     * checked again after the arrival search, so a Transition is recorded only while all of these
     * hold at once.
     */
    private static void begin(ServerPlayer player, JourneyEnd source, JourneyEnd destination, boolean selectedBound) {
        validateAdmission(player);
        if ((source.statue() == null && source.palbox() == null)
                || (destination.statue() == null && destination.palbox() == null))
            throw new IllegalStateException("evbeza.travel.base_missing");
        if (!source.dimension().equals(destination.dimension())
                || !dimension(player.m_284548_()).equals(source.dimension()))
            throw new IllegalStateException("evbeza.travel.same_dimension");
        if (source.id().equals(destination.id()))
            throw new IllegalStateException("evbeza.travel.choose_other");
        validateEnd(player, source, true);
        ServerLevel level = level(player.f_8924_, destination.dimension());
        // Chunks around the destination are loaded before validateEnd and arrival read its blocks.
        loadArea(level, destination.origin());
        validateEnd(player, destination, false);
        if (arrival(level, player, destination) == null)
            throw new IllegalStateException("evbeza.travel.no_arrival");
        validateEnd(player, source, true);
        validateEnd(player, destination, false);
        validateActor(player);
        // Dodge and climb are cancelled before the departure snapshot is taken.
        releaseMovement(player);
        Transition transition = new Transition(player, source, destination, selectedBound, player.m_20182_(),
                player.m_21223_(), player.m_20194_().m_129921_(), System.nanoTime());
        TRANSITIONS.put(player.m_20148_(), transition);
        player.m_20256_(Vec3.f_82478_);
        // If the map effect cannot start, the transition just added is removed so the player is
        // not left busy, and the cause is wrapped under prepare_failed. Failures of the particle
        // effect below are ignored.
        try {
            PalMapSync.travelEffect(player, false);
        } catch (RuntimeException failure) {
            TRANSITIONS.remove(player.m_20148_());
            throw new IllegalStateException("evbeza.travel.prepare_failed", failure);
        }
        try {
            PalTravelEffects.emit(player, false, 0);
        } catch (RuntimeException ignored) {
        }
        tell(player, Component.m_237110_("evbeza.travel.preparing", new Object[]{destination.origin().m_123344_()}));
    }

    /**
     * Order per tick: reset on a new server, prune combat, advance transitions, then arrivals and
     * effects. An entry whose player is gone or is a different object than the one recorded is
     * dropped silently.
     */
    public static void tick(MinecraftServer server) {
        resetTransitions(server);
        pruneCombat(server);
        Iterator<Transition> iterator = TRANSITIONS.values().iterator();
        while (iterator.hasNext()) {
            Transition transition = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(transition.playerId());
            if (player == null || player != transition.actor()) { iterator.remove(); continue; }
            try {
                validateActor(player);
                // Cancels when the player fails the m_6084_ check, leaves the source dimension,
                // moves more than 0.25 from the departure point by the distance measure used, or
                // has less health than at the start.
                if (!player.m_6084_() || !dimension(player.m_284548_()).equals(transition.source().dimension())
                        || player.m_20182_().m_82557_(transition.departure()) > 0.25D
                        || player.m_21223_() < transition.initialHealth())
                    throw new IllegalStateException("evbeza.travel.stay_near");
                // Age in server ticks since begin, which is 0 on the tick the journey was
                // recorded.
                int age = (int) (server.m_129921_() - transition.started());
                validateEnd(player, transition.source(), true);
                validateLogicalDestination(player, transition);
                if (age > 0) PalTravelEffects.emit(player, false, age);
                // Entries still in the departure phase skip the removal at the end of the loop and
                // are handled again next tick.
                if (age < PalTravelPresentationData.DEPARTURE_TICKS) continue;
                // Both the tick count and wall-clock time bound how long the prelude may last.
                validateOpaqueWindow(server, transition);

                // Every check from begin is repeated here, because the world, the player's
                // selection or the base may have changed during the departure phase.
                JourneyEnd source = transition.source(), destination = transition.destination();
                ServerLevel level = level(server, destination.dimension());
                loadArea(level, destination.origin());
                validateEnd(player, destination, false);
                BlockPos arrival = arrival(level, player, destination);
                if (arrival == null) throw new IllegalStateException("evbeza.travel.no_arrival");
                validateEnd(player, source, true);
                validateEnd(player, destination, false);
                validateLogicalDestination(player, transition);
                validateOpaqueWindow(server, transition);
                validateActor(player);
                releaseMovement(player);
                player.m_8127_();
                // Vector from the arrival eye point to 1.5 above the destination origin's centre.
                // For the first statue pad, offset (0,-2), dx=0 and dz=2, so yaw = atan2(2,0) in
                // degrees minus 90 = 0.
                Vec3 facing = new Vec3(destination.origin().m_123341_() + 0.5D,
                        destination.origin().m_123342_() + 1.5D, destination.origin().m_123343_() + 0.5D)
                        .m_82492_(arrival.m_123341_() + 0.5D, arrival.m_123342_() + player.m_20192_(),
                                arrival.m_123343_() + 0.5D);
                float yaw = (float) Math.toDegrees(Math.atan2(facing.f_82481_, facing.f_82479_)) - 90F;
                // Pitch is the negated elevation angle. Since pad and origin share a y, dy is 1.5
                // minus m_20192_; a negative dy gives a positive pitch.
                float pitch = (float) -Math.toDegrees(Math.atan2(facing.f_82480_,
                        Math.sqrt(facing.f_82479_ * facing.f_82479_ + facing.f_82481_ * facing.f_82481_)));
                player.m_8999_(level, arrival.m_123341_() + 0.5D, arrival.m_123342_(), arrival.m_123343_() + 0.5D, yaw, pitch);
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0;
                // finishAt is the later of now plus ARRIVAL_TICKS and the journey start plus
                // FADE_TICKS, so the fade is never cut short by an early arrival.
                ARRIVALS.put(player.m_20148_(), new Arrival(player.m_20148_(), dimension(level), player.m_20182_(),
                        server.m_129921_(), Math.max(server.m_129921_() + PalTravelPresentationData.ARRIVAL_TICKS,
                                transition.started() + PalTravelPresentationData.FADE_TICKS)));
                // Pulse and map effects are best-effort; the teleport has already happened, so
                // their failures are ignored.
                try {
                    if (source.statue() != null) PalTravelEffects.statuePulse(level, source.statue(), "arrival_source", false);
                    if (destination.statue() != null)
                        PalTravelEffects.statuePulse(level, destination.statue(), "arrival_destination", true);
                } catch (RuntimeException ignored) {
                }
                try {
                    PalMapSync.travelEffect(player, true);
                } catch (RuntimeException ignored) {
                }
                tell(player, Component.m_237110_("evbeza.travel.arrived", new Object[]{destination.origin().m_123344_()}));
            } catch (RuntimeException failure) {
                // Exception messages are usually translation keys; tell translates any message
                // that starts with "evbeza." and shows any other text as is.
                tell(player, failure.getMessage() == null ? "evbeza.travel.cancelled" : failure.getMessage());
                try {
                    PalMapSync.cancelTravelEffect(player);
                } catch (RuntimeException ignored) {
                }
            }
            // Reached after both a completed arrival and a failure, so each transition is
            // processed to completion at most once.
            iterator.remove();
        }
        tickArrivals(server);
        PalTravelEffects.tick(server);
    }

    /**
     * For example, a journey that reaches DEPARTURE_TICKS only after 1.2 seconds of real time
     * because the server is lagging times out, even if the tick count is within OPAQUE_UNTIL_TICK.
     */
    private static void validateOpaqueWindow(MinecraftServer server, Transition transition) {
        if (server.m_129921_() - transition.started() > PalTravelPresentationData.OPAQUE_UNTIL_TICK
                || System.nanoTime() - transition.startedNanos() > 1_000_000_000L)
            throw new IllegalStateException("evbeza.travel.timeout");
    }

    /**
     * Arrivals end silently when the player is gone, fails m_6084_, changes dimension, moves more
     * than 0.25 from the landing point, or fails validateActor. Otherwise effects are emitted with
     * the age since landing until finishAt.
     */
    private static void tickArrivals(MinecraftServer server) {
        Iterator<Arrival> iterator = ARRIVALS.values().iterator();
        while (iterator.hasNext()) {
            Arrival arrival = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(arrival.playerId());
            if (player == null || !player.m_6084_()
                    || !dimension(player.m_284548_()).equals(arrival.dimension())
                    || player.m_20182_().m_82557_(arrival.at()) > 0.25D) {
                iterator.remove();
                continue;
            }
            try {
                validateActor(player);
            } catch (IllegalStateException blocked) {
                iterator.remove();
                continue;
            }
            PalTravelEffects.emit(player, true, (int) (server.m_129921_() - arrival.started()));
            if (server.m_129921_() >= arrival.finishAt()) iterator.remove();
        }
    }

    /**
     * True during both departure and arrival phases.
     */
    public static boolean isPresenting(java.util.UUID playerId) {
        return TRANSITIONS.containsKey(playerId) || ARRIVALS.containsKey(playerId);
    }

    private static void releaseMovement(ServerPlayer player) {
        PalDodgeService.cancel(player);
        PalClimbService.cancel(player);
    }

    /**
     * Resets stale state first, so COMBAT_UNTIL here always belongs to this server. The player
     * list must hold this exact object, which rejects a stale reference left from before a relog.
     */
    public static void validateActor(ServerPlayer player) {
        resetTransitions(player.m_20194_());
        if (!player.m_6084_() || player.m_5833_()
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player)
            throw new IllegalStateException("evbeza.travel.unavailable");
        if (!PalTravelRules.DIMENSIONS.contains(dimension(player.m_284548_())))
            throw new IllegalStateException("evbeza.travel.dimension");
        if (PalFreezeService.isFrozen(player)) throw new IllegalStateException("evbeza.travel.frozen");
        if (PalCaptureService.isOwnerBusy(player.m_20148_()))
            throw new IllegalStateException("evbeza.travel.capturing");
        if (player.m_5803_() || player.m_20159_())
            throw new IllegalStateException("evbeza.travel.finish_action");
        if (player.m_20194_().m_129921_() < COMBAT_UNTIL.getOrDefault(player.m_20148_(), 0L))
            throw new IllegalStateException("evbeza.travel.combat");
    }

    /**
     * Records only for the player object the list currently holds. Each call replaces the earlier
     * deadline with now plus 100 ticks.
     */
    public static void recordCombat(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        MinecraftServer server = player.m_20194_();
        resetTransitions(server);
        pruneCombat(server);
        if (server.m_6846_().m_11259_(player.m_20148_()) == player)
            COMBAT_UNTIL.put(player.m_20148_(), (long) server.m_129921_() + 100L);
    }

    private static void pruneCombat(MinecraftServer server) {
        // Drops entries whose deadline has passed and entries for players no longer online.
        COMBAT_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= server.m_129921_()
                || server.m_6846_().m_11259_(entry.getKey()) == null);
    }

    /** All travel state is dropped whenever a different server instance is seen. */
    private static void resetTransitions(MinecraftServer server) {
        // The first call after startup always clears the maps, which are empty at that point
        // anyway.
        if (transitionServer == server) return;
        transitionServer = server;
        TRANSITIONS.clear();
        ARRIVALS.clear();
        COMBAT_UNTIL.clear();
    }

    /**
     * Only statues discovered by this player in their current dimension are listed.
     */
    public static List<PalToolData.Statue> destinations(ServerPlayer player) {
        return PalToolData.get(player.m_20194_()).discoveredStatues(player.m_20148_(), dimension(player.m_284548_()));
    }

    /**
     * The dimension string must be allowed by the travel rules and must resolve to a loaded level;
     * both failures report the dimension key.
     */
    private static ServerLevel level(MinecraftServer server, String dimension) {
        if (!PalTravelRules.DIMENSIONS.contains(dimension)) throw new IllegalStateException("evbeza.travel.dimension");
        ServerLevel result = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension)));
        if (result == null) throw new IllegalStateException("evbeza.travel.dimension");
        return result;
    }

    /**
     * Calls m_6325_ for every chunk that overlaps origin ±3 in x and z. The >> 4 shift floors
     * negative coordinates: for origin x=-2 it covers chunks (-5>>4)=-1 through (1>>4)=0.
     */
    private static void loadArea(ServerLevel level, BlockPos origin) {
        if (!level.m_6857_().m_61937_(origin))
            throw new IllegalStateException("evbeza.travel.border");
        for (int x = (origin.m_123341_() - 3) >> 4; x <= (origin.m_123341_() + 3) >> 4; x++)
            for (int z = (origin.m_123343_() - 3) >> 4; z <= (origin.m_123343_() + 3) >> 4; z++)
                level.m_6325_(x, z);
    }

    /**
     * Checks registry state only, without blocks or distance: the stored statue must still equal
     * the live entry and still be discovered, and for a selection-bound journey it must still be
     * selected.
     */
    private static void validateLogicalDestination(ServerPlayer player, Transition transition) {
        JourneyEnd end = transition.destination();
        if (end.palbox() != null) validatePalboxEndpoint(player, end.palbox());
        else {
            PalToolData data = PalToolData.get(player.f_8924_);
            PalToolData.Statue live = data.statueAt(end.dimension(), end.origin());
            if (!end.statue().equals(live) || !data.discoveredIds(player.m_20148_()).contains(end.id()))
                throw new IllegalStateException("evbeza.travel.destination_changed");
            if (transition.selectedBound() && !end.statue().equals(data.selectedStatue(player.m_20148_(), end.dimension())))
                throw new IllegalStateException("evbeza.travel.selection_changed");
        }
    }

    /**
     * A palbox end needs an unchanged snapshot and an intact palbox structure. A statue end needs
     * the same registry entry, discovery and intact blocks. The near check compares squared
     * distance to the origin, 25 for a statue and 36 for a palbox, and also requires the same
     * level object.
     */
    private static void validateEnd(ServerPlayer player, JourneyEnd end, boolean near) {
        if (end == null || (end.statue() == null && end.palbox() == null))
            throw new IllegalStateException("evbeza.travel.base_missing");
        ServerLevel level = level(player.f_8924_, end.dimension());
        if (end.palbox() != null) {
            validatePalboxEndpoint(player, end.palbox());
            if (!BaseStructureWorld.intact(level, player.m_20148_(), "palbox", "palbox",
                    end.palbox().facing(), end.origin()))
                throw new IllegalStateException("evbeza.travel.base_changed");
        } else {
            PalToolData data = PalToolData.get(player.f_8924_);
            if (!end.statue().equals(data.statueAt(end.dimension(), end.origin()))
                    || !data.discoveredIds(player.m_20148_()).contains(end.id())
                    || !structureIntact(level, end.origin()))
                throw new IllegalStateException("evbeza.travel.statue_changed");
        }
        double range = end.palbox() == null ? 5.0D : 6.0D;
        if (near && (player.m_284548_() != level || player.m_20238_(Vec3.m_82539_(end.origin())) > range * range))
            throw new IllegalStateException(end.palbox() == null
                    ? "evbeza.travel.near_statue" : "evbeza.travel.near_base");
    }

    /**
     * Palbox pads come from the rules for its facing, and statue pads come from ARRIVAL_PADS, all
     * at the origin's y. distinct keeps the first occurrence of each position, so the try order is
     * preserved.
     */
    private static List<BlockPos> arrivalPads(JourneyEnd end) {
        List<BlockPos> pads = new ArrayList<>();
        if (end.palbox() != null)
            for (PalTravelRules.Spot offset : PalTravelRules.palboxPads(end.palbox().facing()))
                pads.add(end.origin().m_7918_(offset.x(), 0, offset.z()));
        else for (int[] offset : ARRIVAL_PADS)
            pads.add(end.origin().m_7918_(offset[0], 0, offset[1]));
        return pads.stream().distinct().toList();
    }

    /**
     * Returns the first pad that passes every test, or null. Feet must be inside the border, at
     * least one above the level's minimum y and at least two below its maximum. A palbox pad uses
     * the passable and hazard rules; a statue pad needs clear space and natural support.
     */
    private static BlockPos arrival(ServerLevel level, ServerPlayer player, JourneyEnd destination) {
        for (BlockPos feet : arrivalPads(destination)) {
            if (!level.m_6857_().m_61937_(feet) || !level.m_46805_(feet)
                    || feet.m_123342_() < level.m_141937_() + 1
                    || feet.m_123342_() + 2 > level.m_151558_()) continue;
            boolean home = destination.palbox() != null;
            if ((home ? !palboxClear(level.m_8055_(feet))
                            || !palboxClear(level.m_8055_(feet.m_7494_()))
                    : !clearSpace(level.m_8055_(feet)) || !clearSpace(level.m_8055_(feet.m_7494_()))))
                continue;
            BlockState support = level.m_8055_(feet.m_7495_());
            if (!support.m_60783_(level, feet.m_7495_(), Direction.UP)
                    || !support.m_60819_().m_76178_()
                    || (home ? hazardous(support) : !naturalSupport(support))) continue;
            // The player's current box is shifted so its feet sit on the pad centre. It must fit
            // the border, not collide, and contain no entity that passes the m_6084_ filter.
            AABB body = player.m_20191_().m_82386_(feet.m_123341_() + 0.5D - player.m_20185_(),
                    feet.m_123342_() - player.m_20186_(), feet.m_123343_() + 0.5D - player.m_20189_());
            if (level.m_6857_().m_61935_(body) && level.m_45756_(player, body)
                    && level.m_6249_(player, body, Entity::m_6084_).isEmpty()) return feet;
        }
        return null;
    }

    private static void validateSource(ServerPlayer player, PalToolData.Statue source) {
        // The player must be in the statue's dimension and within 25.0 of its block centre by
        // m_20238_. The statue must also still equal the live registry entry and be intact.
        if (source == null || !dimension(player.m_284548_()).equals(source.dimension())
                || player.m_20238_(Vec3.m_82512_(source.pos())) > 25.0D)
            throw new IllegalStateException("evbeza.travel.near_statue");
        PalToolData.Statue live = PalToolData.get(player.m_20194_()).statueAt(source.dimension(), source.pos());
        if (!source.equals(live) || !structureIntact(player.m_284548_(), source.pos()))
            throw new IllegalStateException("evbeza.travel.statue_changed");
    }

    private static void validateFootprint(ServerLevel level, BlockPos center) {
        // Allowed y is from max(-63, minimum+1) to min(315, maximum-4); the 4 leaves room for the
        // 4-block-tall clearance column.
        if (center.m_123342_() < Math.max(-63, level.m_141937_() + 1)
                || center.m_123342_() > Math.min(315, level.m_151558_() - 4))
            throw new IllegalStateException("evbeza.travel.height");
        // Every column of the 3x3 base needs natural support below it and four clear, entity-free
        // blocks from the centre's y upward.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos supportPos = center.m_7918_(x, -1, z);
            if (!level.m_6857_().m_61937_(supportPos))
                throw new IllegalStateException("evbeza.travel.border");
            if (!naturalSupport(level.m_8055_(supportPos))) throw new IllegalStateException("evbeza.travel.foundation");
            for (int y = 0; y < 4; y++) {
                BlockPos air = center.m_7918_(x, y, z);
                if (!level.m_6857_().m_61937_(air)) throw new IllegalStateException("evbeza.travel.border");
                if (!level.m_46805_(air) || level.m_7702_(air) != null
                        || !clearSpace(level.m_8055_(air))) throw new IllegalStateException("evbeza.travel.clearance");
            }
        }
        // The entrance two blocks toward -z is the first statue arrival pad, and it needs natural
        // support and two clear blocks.
        BlockPos front = center.m_7918_(0, 0, -2);
        if (!level.m_6857_().m_61937_(front)) throw new IllegalStateException("evbeza.travel.border");
        if (!naturalSupport(level.m_8055_(front.m_7495_())) || !clearSpace(level.m_8055_(front))
                || !clearSpace(level.m_8055_(front.m_7494_()))) throw new IllegalStateException("evbeza.travel.entrance");
    }

    /**
     * The block's fluid state must pass m_76178_, and its registry id must match the "natural"
     * terrain rule.
     */
    public static boolean naturalSupport(BlockState state) {
        return state.m_60819_().m_76178_() && PalTravelRules.terrain("natural", blockId(state));
    }

    private static boolean hazardous(BlockState state) {
        return PalTravelRules.terrain("palboxHazards", blockId(state));
    }

    static String blockId(BlockState state) {
        return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
    }

    static boolean water(BlockState state) {
        return PalTravelRules.terrain("water", blockId(state));
    }

    /**
     * Blocks matching the "water" rule count as clear without the fluid check. All others need the
     * fluid check and either m_60795_ or the "replaceable" rule.
     */
    static boolean clearSpace(BlockState state) {
        return water(state) || (state.m_60819_().m_76178_() && (state.m_60795_()
                || PalTravelRules.terrain("replaceable", blockId(state))));
    }

    /**
     * Unlike clearSpace, water is not special-cased, so a block with fluid is never passable for
     * palbox pads.
     */
    private static boolean palboxClear(BlockState state) {
        return state.m_60819_().m_76178_()
                && (state.m_60795_() || PalTravelRules.terrain("palboxPassable", blockId(state)));
    }

    /**
     * Gives strings such as the one in OVERWORLD, the form used in every dimension comparison
     * here.
     */
    public static String dimension(Level level) { return level.m_46472_().m_135782_().toString(); }
    /**
     * Strings starting with "evbeza." are sent as translation keys and any other text is sent
     * literally.
     */
    static void tell(ServerPlayer player, String text) {
        tell(player, text.startsWith("evbeza.") ? Component.m_237115_(text) : Component.m_237113_(text));
    }
    /**
     * Every message gets the "[EvbeZa]" prefix, styled with section-sign codes that are reset
     * before the text.
     */
    static void tell(ServerPlayer player, Component text) {
        player.m_213846_(Component.m_237113_("§b[EvbeZa] §r").m_7220_(text));
    }
}
