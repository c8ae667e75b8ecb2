/*
 * Builds a ready-made test base around an admin player: a command call checks the player, area and
 * any existing base, then queues a job whose steps flatten a 32 x 13 x 32 block region and run
 * twelve setup phases. Each step first re-checks that the player stayed near the origin and that
 * the base state still matches, then either writes up to 512 terrain cells or runs one phase. The
 * job keeps its progress in its own fields (cell, phase, failures, expected base), and a shared
 * weak set keeps each player to one pending job.
 */
package com.evbeza.common.admin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evbeza.common.base.PalBaseAdmin;
import com.evbeza.common.base.PalBaseService;
import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.content.PalToolTravel;
import com.evbeza.common.inventory.PalInventoryInsertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Queued, cancelable setup of a test base and its surrounding area in loaded chunks. */
public final class PalAdminTestArea {
    private PalAdminTestArea() {
    }

    /**
     * Players with a queued job; it is checked at the start, filled after enqueueing, and emptied
     * on cancel or completion. Weak keys let the entry disappear with the player object.
     */
    private static final Set<ServerPlayer> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());
    /** 32 x 32 footprint, 13 layers high. */
    private static final int CELLS = 32 * 32 * 13;

    /**
     * Offset from the origin in blocks and facing for one operator station placed in the setup
     * phases.
     */
    private record Station(String kind, int x, int z, String facing) {
    }

    /**
     * Six entries, read in order by phases 3 to 8 (phase - 3 gives indexes 0 to 5).
     */
    private static final List<Station> STATIONS = List.of(new Station("stone_pit", -4, -3, "east"),
            new Station("logging_site", -4, 4, "east"), new Station("emerald_quarry", -12, 12, "north"),
            new Station("diamond_quarry", -5, 12, "north"), new Station("redstone_quarry", 2, 12, "north"),
            new Station("lapis_quarry", 9, 12, "north"));

    /** Starts the region setup job around the player in the Overworld, claiming a base if none exists. */
    public static int begin(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        PalAdminTools.available(player);
        // Each check throws a translation key as the message so the failure reaches the user as
        // localized text.
        if (!PalAdminQueue.permitted(source))
            throw new IllegalStateException("evbeza.admin.permission");
        if (ACTIVE.contains(player))
            throw new IllegalStateException("evbeza.admin.area_pending");
        if (player.m_9236_().m_46472_() != Level.f_46428_)
            throw new IllegalStateException("evbeza.admin.overworld");

        // The origin is the player's block position, and the area spans 32 x 13 x 32 blocks: from
        // 16 below to 15 above the origin on x and z, and from 3 below to 9 above it vertically.
        BlockPos origin = player.m_20183_().m_7949_();
        ServerLevel level = player.m_284548_();
        BlockPos min = origin.m_7918_(-16, -3, -16);
        BlockPos max = origin.m_7918_(15, 9, 15);
        // The whole vertical span must lie inside the level's build height, or later block writes
        // could not succeed.
        if (min.m_123342_() < level.m_141937_() || max.m_123342_() >= level.m_151558_()) {
            throw new IllegalStateException("evbeza.admin.area_height");
        }
        PalBaseAdmin.validateArea(player, min, max);
        // Shifting by 4 turns block coordinates into chunk coordinates, so every chunk the area
        // touches must be loaded before anything is queued.
        for (int x = min.m_123341_() >> 4; x <= max.m_123341_() >> 4; x++)
            for (int z = min.m_123343_() >> 4; z <= max.m_123343_() >> 4; z++)
                if (!level.m_7232_(x, z))
                    throw new IllegalStateException("evbeza.admin.area_loaded");
        if (!level.m_6857_().m_61937_(min) || !level.m_6857_().m_61937_(max))
            throw new IllegalStateException("evbeza.admin.area_loaded");

        PalBaseService.BaseView previous = PalBaseService.get(player);
        // An existing base counts as inside when it is in this dimension and its origin lies
        // within the area's x and z bounds; y is not checked. In that case terrain is left
        // untouched, and a base elsewhere blocks the command.
        boolean keepTerrain = previous != null && previous.dimension().equals(level.m_46472_().m_135782_())
                && previous.origin().m_123341_() >= min.m_123341_()
                && previous.origin().m_123341_() <= max.m_123341_()
                && previous.origin().m_123343_() >= min.m_123343_()
                && previous.origin().m_123343_() <= max.m_123343_();
        if (previous != null && !keepTerrain)
            throw new IllegalStateException("evbeza.admin.area_existing_base");
        PalAdminQueue.enqueue(source, new PalAdminQueue.Job() {
            // Starting at CELLS marks terrain as done, so the first step goes straight to the
            // phases.
            int cell = keepTerrain ? CELLS : 0;
            int phase;
            int failures;
            // Base id the job expects to see on later steps; null until one exists.
            UUID expectedBase = previous == null ? null : previous.baseId();

            @Override
            public void cancel() {
                ACTIVE.remove(player);
            }

            @Override
            public boolean step() {
                PalAdminTools.available(player);
                // Any later step aborts if the player changed level or went more than 32 blocks
                // from the origin (1024 is the squared distance).
                if (player.m_9236_() != level || player.m_20183_().m_123331_(origin) > 1024.0) {
                    throw new IllegalStateException("evbeza.admin.session_changed");
                }
                // A base that appears before terrain starts (cell 0) is adopted and terrain is
                // skipped. One that appears part way through, sits outside the area, or has a
                // different id aborts the job, and so does a base that disappears once it is
                // expected.
                PalBaseService.BaseView current = PalBaseService.get(player);
                if (current != null) {
                    if (!current.dimension().equals(level.m_46472_().m_135782_())
                            || current.origin().m_123341_() < min.m_123341_()
                            || current.origin().m_123341_() > max.m_123341_()
                            || current.origin().m_123343_() < min.m_123343_()
                            || current.origin().m_123343_() > max.m_123343_()
                            || expectedBase != null && !expectedBase.equals(current.baseId())) {
                        throw new IllegalStateException("evbeza.admin.area_existing_base");
                    }
                    if (cell > 0 && cell < CELLS)
                        throw new IllegalStateException("evbeza.admin.base_changed");
                    cell = CELLS;
                    expectedBase = current.baseId();
                } else if (expectedBase != null) {
                    throw new IllegalStateException("evbeza.admin.base_changed");
                }
                if (cell < CELLS) {
                    PalBaseAdmin.validateArea(player, min, max);
                    // Cells fill one 32x32 layer at a time from the bottom: two solid layers, a surface layer, then air.
                    for (int budget = 0; budget < 512 && cell < CELLS; budget++, cell++) {
                        // Cells are numbered layer by layer: cell 1500 gives layer 1 and offset
                        // 476, so x = 476 % 32 = 28 and z = 476 / 32 = 14, the block at min + (28,
                        // 1, 14). 13312 cells at 512 per step take 26 steps.
                        int layer = cell / 1024;
                        int offset = cell % 1024;
                        BlockPos at = min.m_7918_(offset % 32, layer, offset / 32);
                        if (!level.m_46805_(at))
                            throw new IllegalStateException("evbeza.admin.area_loaded");
                        BlockState state = layer < 2 ? Blocks.f_50069_.m_49966_()
                                : layer == 2 ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_();
                        // Blocks already in the target state are skipped; a write that reports
                        // failure aborts the job.
                        if (!level.m_8055_(at).equals(state) && !level.m_7731_(at, state, 3))
                            throw new IllegalStateException("evbeza.admin.area_write");
                    }
                    // False asks the queue for another step; the phases begin only after every
                    // cell is written.
                    return false;
                }
                try {
                    // Phase failures are caught below, so a failing phase is reported and counted
                    // while the later phases still run.
                    if (phase == 0) {
                        PalBaseService.BaseView base = PalBaseService.get(player);
                        if (base == null)
                            base = PalBaseService.claim(player, origin.m_7918_(3, 0, 0), "west");
                        expectedBase = base.baseId();
                        PalBaseAdmin.testCapacity(player, base.baseId());
                    } else if (phase == 1) {
                        pal(player, "Test Storage", "lamball", 10, "storage");
                    } else if (phase == 2) {
                        // The pal goes to the party only while it is below capacity, otherwise to
                        // storage.
                        pal(player, "Test Party", "chillet", 20,
                                TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).party.size() < TrainerData.PARTY_CAPACITY
                                        ? "party"
                                        : "storage");
                    } else if (phase < 9) {
                        Station entry = STATIONS.get(phase - 3);
                        PalBaseService.BaseView base = PalBaseService.get(player);
                        if (base == null)
                            throw new IllegalStateException("evbeza.admin.base_changed");
                        // A station kind the base already has is not placed again, so repeated
                        // runs do not duplicate stations.
                        if (base.stations().stream().noneMatch(station -> station.kind().equals(entry.kind()))) {
                            PalBaseService.placeOperatorStation(player, entry.kind(),
                                    origin.m_7918_(entry.x(), 0, entry.z()), entry.facing());
                        }
                    } else if (phase == 9) {
                        PalAdminGrove.giveKit(player);
                    } else if (phase == 10) {
                        supplies(player, origin);
                    } else if (phase == 11) {
                        PalToolTravel.placeCreative(player, origin.m_7918_(0, 0, -7));
                    }
                } catch (RuntimeException failure) {
                    failures++;
                    String reason = failure.getMessage() == null ? failure.getClass().getSimpleName()
                            : failure.getMessage();
                    // Messages in the mod's key namespace are translated; other messages and bare
                    // exception class names are shown literally. The phase is reported counting
                    // from 1.
                    Component detail = reason.startsWith("evbeza.") ? Component.m_237115_(reason)
                            : Component.m_237113_(reason);
                    source.m_81352_(Component.m_237110_("evbeza.admin.area_step", phase + 1, detail));
                }
                // Phases 0 to 11 make twelve, so the done message reports 12 minus failures as
                // successful.
                if (++phase < 12)
                    return false;
                ACTIVE.remove(player);
                int failed = failures;
                source.m_288197_(() -> Component.m_237110_("evbeza.admin.area_done", 12 - failed, failed), true);
                return true;
            }
        });
        // The player is marked only after enqueueing succeeds.
        ACTIVE.add(player);
        source.m_288197_(() -> Component.m_237110_("evbeza.admin.area_queued", min.m_123344_(), max.m_123344_(),
                keepTerrain), true);
        return 1;
    }

    /**
     * Does nothing if any pal already has this name, so rerunning the setup does not create
     * duplicates.
     */
    private static void pal(ServerPlayer player, String name, String species, int level, String destination) {
        if (TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).pals.values().stream()
                .anyMatch(pal -> name.equals(pal.name)))
            return;
        // Species ids are built by adding the "palforge:" namespace in front.
        TrainerData.PalRecord prepared = PalAdminService.prepare("palforge:" + species, level, "natural",
                player.m_217043_(), name);
        PalAdminService.givePrepared(player, prepared, destination, true);
    }

    /**
     * Gives every item stack to the player and sends what does not fit to up to three containers
     * east of the origin, then to the player again or onto the ground.
     */
    private static void supplies(ServerPlayer player, BlockPos origin) {
        ArrayList<ItemStack> remaining = new ArrayList<>();
        for (ItemStack stack : PalAdminTools.stacks("all", null)) {
            String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
            // Items whose id ends in "_sphere" are cut to 16 or to their maximum stack size,
            // whichever is smaller.
            if (id.endsWith("_sphere"))
                stack.m_41764_(Math.min(16, stack.m_41741_()));
            PalInventoryInsertion.insert(player, stack);
            if (!stack.m_41619_())
                remaining.add(stack);
        }
        // Containers sit at x offsets 5, 6 and 7 along z + 7; an air block there is replaced
        // first, unloaded positions are skipped, and blocks that are not containers receive
        // nothing.
        for (int dx : List.of(5, 6, 7)) {
            if (remaining.isEmpty())
                break;
            BlockPos at = origin.m_7918_(dx, 0, 7);
            ServerLevel level = player.m_284548_();
            if (!level.m_46805_(at))
                continue;
            if (level.m_8055_(at).m_60795_())
                level.m_7731_(at, Blocks.f_50618_.m_49966_(), 3);
            if (level.m_7702_(at) instanceof Container container) {
                // Only empty slots are filled, one whole leftover stack each, in list order.
                for (int slot = 0; slot < container.m_6643_() && !remaining.isEmpty(); slot++) {
                    if (container.m_8020_(slot).m_41619_())
                        container.m_6836_(slot, remaining.remove(0));
                }
                container.m_6596_();
            }
        }
        // Stacks left after the containers fill go back through the inventory and are dropped if
        // they still do not fit.
        for (ItemStack stack : remaining)
            giveOrDrop(player, stack);
        // Marks the inventory changed and pushes the open menu's contents so the client sees the
        // new items.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        PalInventoryInsertion.insert(player, stack);
        if (!stack.m_41619_()) {
            // The drop may be null; when present it is tagged with the player's UUID.
            ItemEntity drop = player.m_36176_(stack, false);
            if (drop != null)
                drop.m_266426_(player.m_20148_());
        }
    }
}
