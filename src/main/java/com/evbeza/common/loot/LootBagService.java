/*
 * Moves a player's inventory into a bag block placed in the world, and journals each step in
 * LootBagPendingData so that an interrupted stash can be recovered. stash copies every inventory
 * slot and picks a site: the player's position first, then the respawn point, then the overworld
 * spawn. It stages a plan, places and fills the bag, verifies the copy, then finishes the plan and
 * records the location in PalToolData. Any failure before that point cancels the plan or leaves it
 * staged. tick runs every 20 ticks to recover pending entries, retry retirements and retire empty
 * bags.
 */
package com.evbeza.common.loot;

import com.evbeza.common.content.PalToolData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class LootBagService {
    private LootBagService() {}

    /**
     * Each call gets a new random token, so it counts as a separate death.
     */
    public static boolean stash(ServerPlayer player) {
        return stash(player, UUID.randomUUID());
    }

    /**
     * Returns false when the first player check fails or stageForBag returns null, and returns
     * journal.stage's own result on the no-bag paths. Once a bag plan is staged, every path
     * returns true, even when no bag ends up placed.
     */
    public static boolean stash(ServerPlayer player, UUID deathToken) {
        if (player.m_7500_() || player.m_5833_()) return false;
        LootBagPendingData journal = LootBagPendingData.get(player.f_8924_);
        journal.settleHeldReceipts(player);
        Inventory inventory = player.m_150109_();
        List<ItemStack> copies = new ArrayList<>();
        boolean any = false;
        // Empty slots are copied too, so index i in copies lines up with slot i in the bag.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i).m_41777_();
            if (!stack.m_41619_()) any = true;
            copies.add(stack);
        }
        // When every slot is empty, or no site is found, the copies go to journal.stage instead of
        // a bag.
        if (!any) return journal.stage(player, copies, deathToken);
        Site site = chooseSite(player);
        if (site == null) return journal.stage(player, copies, deathToken);
        BlockPos at = site.pos();
        ServerLevel level = site.level();
        LootBagPendingData.Stage staged = journal.stageForBag(player, copies, level, at, deathToken);
        if (staged == null) return false;
        if (!staged.playerSaved()) {
            journal.cancelBagPlan(player.f_8924_, staged.token());
            return true;
        }
        // Tells the catch block whether a block now exists at the site and must be removed.
        boolean placed = false;
        try {
            if (!level.m_7731_(at, LootBagRegistry.block().m_49966_(), 3)) {
                journal.cancelBagPlan(player.f_8924_, staged.token());
                return true;
            }
            placed = true;
            if (!(level.m_7702_(at) instanceof LootBagBlockEntity bag)) throw new IllegalStateException("Death bag block entity missing");
            bag.identify(
                    player.m_20148_(),
                    player.m_36316_().getName(),
                    player.m_20183_(),
                    staged.token());
            for (int i = 0; i < copies.size(); i++) bag.m_6836_(i, copies.get(i).m_41777_());
            // Each slot is read back and compared with its copy. A mismatch throws, so a
            // half-filled bag is cleaned up instead of committed.
            for (int i = 0; i < copies.size(); i++) {
                if (!ItemStack.m_41728_(bag.m_8020_(i), copies.get(i))) throw new IllegalStateException("Bag copy failed");
            }
            level.m_7726_().m_8419_(true);
        } catch (RuntimeException failed) {
            // The block is cleared only while it still carries this stash's token. If the token
            // differs, removal fails or cleanup throws, the method returns without cancelling, so
            // the staged plan stays in the journal.
            if (placed) {
                try {
                    if (level.m_7702_(at) instanceof LootBagBlockEntity bag) {
                        if (!staged.token().equals(bag.receiptToken())) return true;
                        bag.m_6211_();
                    }
                    if (!level.m_7471_(at, false)) return true;
                    level.m_7726_().m_8419_(true);
                } catch (RuntimeException failedCleanup) {
                    return true;
                }
            }
            journal.cancelBagPlan(player.f_8924_, staged.token());
            return true;
        }
        // The plan is finished only after the bag is filled and verified. The player is then sent
        // a translated message with x, y, z and the dimension id.
        journal.finishBag(player.f_8924_, staged.token());
        net.minecraft.resources.ResourceLocation id = level.m_46472_().m_135782_();
        PalToolData.get(player.f_8924_).locateDeathBag(
                player.m_20148_(), staged.token(), id.toString(), at);
        player.m_213846_(Component.m_237110_(
                "evbeza.runtime.loot.location", at.m_123341_(), at.m_123342_(), at.m_123343_(), id.toString()));
        return true;
    }

    public static void recover(ServerPlayer player) {
        LootBagPendingData.get(player.f_8924_).recover(player);
    }

    /**
     * Work runs only on tick counts divisible by 20, for example ticks 0, 20 and 40.
     */
    public static void tick(MinecraftServer server) {
        if (server.m_129921_() % 20 != 0) return;
        LootBagPendingData journal = LootBagPendingData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (journal.hasPending(player.m_20148_())) {
                journal.recover(player);
            }
            PalToolData.get(server).retryDeathBagRetirements(player.m_20148_());
            reconcileEmptyMarkers(player, journal);
        }
    }

    /**
     * Acts only on a bag in a ServerLevel that has both an owner and a token and passes m_7983_. A
     * journal claim on the token blocks retirement. Exceptions are swallowed, so the record is
     * left for the next tick pass.
     */
    static void retireEmptyMarker(LootBagBlockEntity bag) {
        if (!(bag.m_58904_() instanceof ServerLevel level)
                || bag.owner() == null
                || bag.receiptToken() == null
                || !bag.m_7983_()) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        if (LootBagPendingData.get(server).hasBagClaim(bag.receiptToken())) return;
        try {
            level.m_7726_().m_8419_(true);
            PalToolData.get(server).retireDeathBag(
                    bag.owner(), bag.receiptToken());
        } catch (RuntimeException ignored) {
            // Left for a later reconcile pass.
        }
    }

    /**
     * For each level and each of this player's death records in that dimension, the bag is retired
     * only when all of the following hold: the record has a token the journal does not claim, the
     * position passes m_46805_, and the block entity there is a bag owned by this player with the
     * same token that passes m_7983_.
     */
    private static void reconcileEmptyMarkers(ServerPlayer player, LootBagPendingData journal) {
        PalToolData tools = PalToolData.get(player.f_8924_);
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            String dimension = level.m_46472_().m_135782_().toString();
            for (PalToolData.Death death : tools.deaths(player.m_20148_(), dimension)) {
                if (death.bagToken() == null
                        || journal.hasBagClaim(death.bagToken())
                        || !level.m_46805_(death.pos())
                        || !(level.m_7702_(death.pos()) instanceof LootBagBlockEntity bag)
                        || !player.m_20148_().equals(bag.owner())
                        || !death.bagToken().equals(bag.receiptToken())
                        || !bag.m_7983_()) {
                    continue;
                }
                retireEmptyMarker(bag);
            }
        }
    }

    /**
     * Returns null only if all three anchors fail. The respawn anchor is skipped when its level or
     * position is null.
     */
    private static Site chooseSite(ServerPlayer player) {
        BlockPos death = player.m_20183_();
        Site atDeath = find(player.m_284548_(), death);
        if (atDeath != null) return atDeath;
        ServerLevel respawn = player.f_8924_.m_129880_(player.m_8963_());
        if (respawn != null && player.m_8961_() != null) {
            Site atSpawn = find(respawn, player.m_8961_());
            if (atSpawn != null) return atSpawn;
        }
        ServerLevel overworld = player.f_8924_.m_129783_();
        return find(overworld, overworld.m_220360_());
    }

    /**
     * Checks at most nine positions, from the anchor down to eight blocks below it. The feet
     * position and the block below must each pass their state and fluid checks. The scan gives up
     * once feet y drops below level.m_141937_() + 1; for example, with -64 the lowest candidate is
     * y -63.
     */
    private static Site find(ServerLevel level, BlockPos anchor) {
        if (!level.m_46805_(anchor)) return null;
        for (int down = 0; down <= 8; down++) {
            BlockPos feet = anchor.m_6625_(down);
            BlockPos below = feet.m_7495_();
            if (feet.m_123342_() < level.m_141937_() + 1) return null;
            if (!level.m_46805_(feet) || !level.m_8055_(feet).m_247087_()
                    || !level.m_6425_(feet).m_76178_()) continue;
            if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)
                    || !level.m_6425_(below).m_76178_()) continue;
            return new Site(level, feet);
        }
        return null;
    }

    private record Site(ServerLevel level, BlockPos pos) {}
}
