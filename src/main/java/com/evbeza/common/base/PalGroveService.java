/*
 * Serves player and operator actions on logging-site stations, where a grove of one wood grows in
 * stages and, once mature, sets the station's log output. Each action first resolves the player's
 * own base and station through require, which checks base, dimension, distance and chunk loading,
 * and for changing actions also the active states and intact structures. It then calls
 * requireIdle, which tries to finish a pending grove supply and refuses while a transfer or supply
 * is open. New grove states come from PalGroveRules, and items are taken through
 * PalGroveInventory.consume. After every change, project copies the grove's visual wood and stage
 * to the matching structure block entity, while tickLoaded grows active stations by 1.0 second per
 * call.
 */
package com.evbeza.common.base;

import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class PalGroveService {
    /**
     * index is the entry's position in PalGroveRules.WOODS; sapling and log are ids derived from
     * id when WOODS is built.
     */
    public record Wood(String id, int index, ResourceLocation sapling, ResourceLocation log) {}

    /**
     * Read-only result for callers: the station's grove state fields, with stock taken from
     * station.buffer.
     */
    public record View(
            String stationId,
            String wood,
            String pending,
            int stage,
            double progress,
            int percent,
            boolean mature,
            int stock
    ) {}

    private record Target(PalBaseSavedData.Base base, PalBaseSavedData.Station station) {}

    /**
     * Built once, in PalGroveRules.WOODS order, by name rules only: mangrove uses "_propagule",
     * crimson and warped use "_fungus" and "_stem", and every other id uses "_sapling" and "_log".
     * For example "crimson" gives minecraft:crimson_fungus and minecraft:crimson_stem, while
     * "birch" gives minecraft:birch_sapling and minecraft:birch_log. The ids are not checked
     * against the registry here.
     */
    private static final List<Wood> WOODS = IntStream.range(0, PalGroveRules.WOODS.size())
            .mapToObj(index -> {
                String id = PalGroveRules.WOODS.get(index);
                boolean nether = id.equals("crimson") || id.equals("warped");
                return new Wood(
                        id,
                        index,
                        new ResourceLocation("minecraft", id + (id.equals("mangrove") ? "_propagule" : nether ? "_fungus" : "_sapling")),
                        new ResourceLocation("minecraft", id + (nether ? "_stem" : "_log"))
                );
            })
            .toList();

    private PalGroveService() {}

    /**
     * Drops any wood whose sapling or log lookup yields Items.f_41852_, so plant and debugSet
     * accept only woods that pass both lookups.
     */
    public static List<Wood> availableWoods() {
        return WOODS.stream()
                .filter(wood -> BuiltInRegistries.f_257033_.m_7745_(wood.sapling()) != Items.f_41852_
                        && BuiltInRegistries.f_257033_.m_7745_(wood.log()) != Items.f_41852_)
                .toList();
    }

    /**
     * Searches all of WOODS, not just availableWoods, and throws the "wood" error for an unknown
     * id; output depends on this when it resolves a station's log.
     */
    public static Wood wood(String id) {
        return WOODS.stream().filter(wood -> wood.id().equals(id)).findFirst().orElseThrow(() -> error("wood"));
    }

    /**
     * Looks only at inventory slots 0 to 35 and adds up the sizes of the stacks that plain
     * accepts.
     */
    public static int countPlain(ServerPlayer player, ResourceLocation item) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (plain(stack, item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * A stack counts only if both of the first two checks on it are false and its registry key
     * equals item, so a stack with the right item can still be rejected.
     */
    private static boolean plain(ItemStack stack, ResourceLocation item) {
        return !stack.m_41619_()
                && !stack.m_41782_()
                && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(item);
    }

    /**
     * Returns the lowest matching slot, so consumption always takes from the first such stack.
     * When no slot matches, it throws "item_missing" with the item's translated name as its
     * argument.
     */
    private static int itemSlot(ServerPlayer player, ResourceLocation item) {
        for (int slot = 0; slot < 36; slot++) {
            if (plain(player.m_150109_().m_8020_(slot), item)) {
                return slot;
            }
        }
        throw error("item_missing", Component.m_237115_(BuiltInRegistries.f_257033_.m_7745_(item).m_5524_()));
    }

    /**
     * Uses range 6 with ready false, so viewing works even when the palbox or station is inactive
     * or a structure is broken, as long as the player is near and the chunk is loaded.
     */
    public static View view(ServerPlayer player, String stationId) {
        Target target = require(player, stationId, 6, false);
        return snapshot(target.station());
    }

    /**
     * Operator-only. Distance is measured to the station origin within 16 blocks instead of to the
     * structure parts.
     */
    public static View debugView(ServerPlayer player, String stationId) {
        operator(player);
        return snapshot(require(player, stationId, 16, false).station());
    }

    /**
     * Reads the station's current grove state and buffer into a View; it takes no player and does
     * no checks.
     */
    static View snapshot(PalBaseSavedData.Station station) {
        PalGroveRules.State state = station.grove;
        return new View(
                station.id,
                state.wood(),
                state.pending(),
                state.stage(),
                state.progress(),
                state.percent(),
                state.mature(),
                station.buffer
        );
    }

    /**
     * Replanting needs a mature grove, a different wood and an empty buffer. Checks run in this
     * order: require, requireIdle, wood availability, "growing", "same", "stock", then the sapling
     * slot. All checks happen before consume, so a failure leaves both the station and the
     * inventory untouched. station.buffer is always 0 by the time it is passed to
     * PalGroveRules.plant.
     */
    public static View plant(ServerPlayer player, String stationId, String wood) {
        Target target = require(player, stationId, 6, true);
        PalBaseSavedData.Station station = target.station();
        requireIdle(player, station);
        Wood selected = availableWoods().stream()
                .filter(entry -> entry.id().equals(wood))
                .findFirst()
                .orElseThrow(() -> error("wood"));
        PalGroveRules.State before = station.grove;
        if (!before.mature()) {
            throw error("growing");
        }
        if (before.wood().equals(wood)) {
            throw error("same");
        }
        if (station.buffer != 0) {
            throw error("stock");
        }
        // Finding the slot before consume means a missing sapling throws "item_missing" before any
        // state changes.
        int slot = itemSlot(player, selected.sapling());
        PalGroveInventory.consume(
                player,
                station,
                slot,
                PalGroveRules.plant(before, wood, station.buffer),
                false,
                false
        );
        project(player.m_284548_(), target.base(), station);
        return snapshot(station);
    }

    /**
     * Works only on a grove that is not yet mature and consumes bone meal from the first plain
     * stack. The boolean result tells the caller whether growth advanced.
     */
    public static boolean fertilize(ServerPlayer player, String stationId) {
        Target target = require(player, stationId, 6, true);
        PalBaseSavedData.Station station = target.station();
        requireIdle(player, station);
        if (station.grove.mature()) {
            throw error("mature");
        }
        int slot = itemSlot(player, new ResourceLocation("minecraft:bone_meal"));
        // The outcome is decided once, before consume. The same flag goes to
        // PalGroveRules.fertilize and to consume, so the stored grove state and the inventory
        // handling agree.
        boolean advances = player.m_217043_().m_188500_() < PalGroveRules.BONE_MEAL_CHANCE;
        PalGroveInventory.consume(
                player,
                station,
                slot,
                PalGroveRules.fertilize(station.grove, advances),
                true,
                advances
        );
        project(player.m_284548_(), target.base(), station);
        return advances;
    }

    /**
     * Rejects NaN, infinity, zero and negative values; for example 0.0 or -5.0 throw "seconds".
     * Unlike plant, it writes the grove directly and then calls flushVerified itself.
     */
    public static View debugGrow(ServerPlayer player, String stationId, double seconds) {
        operator(player);
        if (!Double.isFinite(seconds) || seconds <= 0.0D) {
            throw error("seconds");
        }
        Target target = require(player, stationId, 16, true);
        requireIdle(player, target.station());
        target.station().grove = PalGroveRules.grow(target.station().grove, seconds);
        PalBaseSavedData.flushVerified(player.f_8924_);
        project(player.m_284548_(), target.base(), target.station());
        return snapshot(target.station());
    }

    /**
     * Replaces the grove with a mature state of the given wood, whatever its current stage or
     * buffer. Only woods from availableWoods are accepted.
     */
    public static View debugSet(ServerPlayer player, String stationId, String wood) {
        operator(player);
        Target target = require(player, stationId, 16, true);
        requireIdle(player, target.station());
        if (availableWoods().stream().noneMatch(entry -> entry.id().equals(wood))) {
            throw error("wood");
        }
        target.station().grove = PalGroveRules.mature(wood);
        PalBaseSavedData.flushVerified(player.f_8924_);
        project(player.m_284548_(), target.base(), target.station());
        return snapshot(target.station());
    }

    /**
     * Returns null when the player has no base, the base is in another dimension, or no loaded
     * logging site lies within 16 blocks. 256.0 is 16 squared, because the distance compared is
     * squared. If several stations qualify, the closest one wins.
     */
    public static String nearestWithin16(ServerPlayer player) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        if (base == null
                || !base.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
            return null;
        }
        return base.stations.values().stream()
                .filter(station -> station.kind == BaseStationKind.LOGGING_SITE)
                .filter(station -> player.m_284548_().m_46805_(station.pos)
                        && player.m_20238_(Vec3.m_82512_(station.pos)) <= 256.0D)
                .min(Comparator.comparingDouble(station -> player.m_20238_(Vec3.m_82512_(station.pos))))
                .map(station -> station.id)
                .orElse(null);
    }

    /**
     * A logging site's output is the log of its grove's wood; if the stored wood id is unknown,
     * wood() throws. Every other kind uses its fixed kind output.
     */
    static ResourceLocation output(PalBaseSavedData.Station station) {
        return station.kind == BaseStationKind.LOGGING_SITE
                ? wood(station.grove.wood()).log()
                : station.kind.output();
    }

    /**
     * Non-logging stations can always work. A logging site can work only when its grove is mature
     * and no grove supply is pending.
     */
    static boolean canWork(PalBaseSavedData.Station station) {
        return station.kind != BaseStationKind.LOGGING_SITE
                || (station.grove.mature() && station.groveSupply == null);
    }

    /**
     * A pending grove supply is first retried through PalGroveInventory.resume, and "receipt" is
     * thrown if it does not complete. After that, any open transfer or supply throws "transfer".
     */
    static void requireIdle(ServerPlayer player, PalBaseSavedData.Station station) {
        if (station.groveSupply != null && !PalGroveInventory.resume(player, station)) {
            throw error("receipt");
        }
        if (station.transfer != null || station.supply != null) {
            throw error("transfer");
        }
    }

    /**
     * Returns true only when a growth step changed the grove state. It returns false for other
     * station kinds, for a pending supply that cannot be finished this tick, and for stations that
     * are busy or inactive.
     */
    static boolean tickLoaded(
            ServerLevel level,
            PalBaseSavedData.Base base,
            PalBaseSavedData.Station station
    ) {
        if (station.kind != BaseStationKind.LOGGING_SITE) {
            return false;
        }
        if (station.groveSupply != null) {
            // Resuming needs the base owner as a ServerPlayer; if the lookup returns null, the
            // tick is skipped and the supply stays pending.
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(base.owner);
            if (owner == null) {
                return false;
            }
            try {
                if (!PalGroveInventory.resume(owner, station)) {
                    return false;
                }
                // Clearing the stored failure means a later failure with the same text is logged
                // again.
                station.groveRecoveryFailure = "";
            } catch (RuntimeException failure) {
                // The failure text is compared with the last one stored, so a failure that repeats
                // every tick is logged once until its text changes or a resume succeeds.
                String message = failure.toString();
                if (!message.equals(station.groveRecoveryFailure)) {
                    LoggerFactory.getLogger(PalGroveService.class).warn(
                            "Retained logging-site supply for {} / {}: {}",
                            base.id,
                            station.id,
                            message
                    );
                    station.groveRecoveryFailure = message;
                }
                return false;
            }
        }
        if (station.transfer != null || station.supply != null || !"active".equals(station.state)) {
            return false;
        }
        // Each loaded tick grows the grove by 1.0 second. project is called even when the state
        // did not change.
        PalGroveRules.State next = PalGroveRules.grow(station.grove, 1.0D);
        boolean changed = !next.equals(station.grove);
        station.grove = next;
        project(level, base, station);
        return changed;
    }

    /**
     * The visual is updated only when the block entity at station.pos is a
     * BaseStructureBlockEntity whose owner, structure id and kind all match this station. In any
     * other case it does nothing, without an error.
     */
    static void project(ServerLevel level, PalBaseSavedData.Base base, PalBaseSavedData.Station station) {
        if (level.m_46805_(station.pos)
                && level.m_7702_(station.pos) instanceof BaseStructureBlockEntity anchor
                && base.owner.equals(anchor.owner())
                && station.id.equals(anchor.structureId())
                && station.kind.id().equals(anchor.kind())) {
            anchor.setGroveVisual(station.grove.visualWood(), station.grove.visualStage());
        }
    }

    /**
     * Errors are raised in a fixed order: base, dimension, station, near, loaded, then intact.
     * ready adds the active checks on the palbox and the station, and checks that both the palbox
     * structure at base.origin and the station structure are intact.
     */
    private static Target require(
            ServerPlayer player,
            String stationId,
            int range,
            boolean ready
    ) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        if (base == null) {
            throw error("base");
        }
        if (!base.dimension.equals(player.m_9236_().m_46472_().m_135782_())) {
            throw error("dimension");
        }
        PalBaseSavedData.Station station = base.stations.get(stationId);
        if (station == null || station.kind != BaseStationKind.LOGGING_SITE) {
            throw error("station");
        }
        // Range 6 is treated specially: the player passes if the centre of any structure part is
        // within 6 blocks, which is a squared distance of at most 36. Any other range measures to
        // the centre of station.pos; for example, range 16 allows a squared distance of 256.
        boolean near = range == 6
                ? BaseStructureGeometry.parts(station.kind.id(), station.facing).stream()
                        .map(part -> station.pos.m_121955_(part.offset()))
                        .anyMatch(pos -> player.m_20238_(Vec3.m_82512_(pos)) <= 36.0D)
                : player.m_20238_(Vec3.m_82512_(station.pos)) <= (double) range * range;
        if (!near) {
            throw error("near", range);
        }
        if (!player.m_284548_().m_46805_(station.pos)) {
            throw error("loaded");
        }
        if (ready && (!"active".equals(base.palboxState)
                || !"active".equals(station.state)
                || !BaseStructureWorld.intact(
                        player.m_284548_(),
                        base.owner,
                        "palbox",
                        "palbox",
                        base.palboxFacing,
                        base.origin
                )
                || !BaseStructureWorld.intact(
                        player.m_284548_(),
                        base.owner,
                        station.id,
                        station.kind.id(),
                        station.facing,
                        station.pos
                ))) {
            throw error("intact");
        }
        return new Target(base, station);
    }

    /**
     * Throws "operator" unless the player passes the level-2 check; all three debug methods call
     * it first.
     */
    private static void operator(ServerPlayer player) {
        if (!player.m_20310_(2)) {
            throw error("operator");
        }
    }

    /**
     * Error keys are prefixed "evbeza.grove.error.", so "wood" becomes
     * "evbeza.grove.error.wood".
     */
    static BaseProgressionException error(String key, Object... arguments) {
        return new BaseProgressionException("evbeza.grove.error." + key, arguments);
    }

}
