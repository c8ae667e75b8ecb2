/*
 * Kills the player on a Forge server after making the death-bag calls by hand. It then checks that
 * the bag at the death spot belongs to the player and holds the inventory, and that the owner can
 * move the items back through the chest menu.
 */
package com.evbeza.common.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.content.PalToolData;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.player.PalShieldService;
import com.evbeza.common.player.PalWeaponMountService;
import com.evbeza.common.player.climb.PalClimbService;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player's items go into a bag where the player died, and the owner takes them back from it. */
class LootBagDeathTest {
    @TempDir
    Path world;

    @Test
    void theDeathBagHoldsTheInventoryAndGivesItBackToItsOwner() throws Exception {
        Session session = new Session(Loader.forName("forge"), world, 4,
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        session.start(false);
        session.run("/pc give Player palforge:giga_sphere 8");
        // Standing at 5.5 64 5.5 puts the bag at block 5 64 5.
        session.run("tp 5.5 64 5.5");
        ServerPlayer player = session.player();

        // The stand-in weaves no mixins: these are DeathBagMixin's calls, in its order, made where
        // it runs them (in die, before the death drops).
        player.m_21153_(0.0F);
        // The token from rememberDeath is passed to stash further down.
        UUID deathToken = PalToolData.rememberDeath(player);
        PalDodgeService.leave(player);
        PalShieldService.leave(player);
        PalClimbService.leave(player);
        PalFreezeService.leave(player);
        PalJetragonMountService.cancel(player);
        PalElphidranMountService.cancel(player);
        PalWeaponMountService.cancel(player);
        PalDeathRecovery.onDeath(player);
        LootBagService.stash(player, deathToken);
        session.run("die");
        session.run("respawn");

        BlockPos at = new BlockPos(5, 64, 5);
        // The cast fails the test if the block entity there is not a loot bag.
        LootBagBlockEntity bag = (LootBagBlockEntity) session.server().m_129783_().m_7702_(at);
        assertEquals(player.m_20148_(), bag.owner());
        // All eight spheres sit as one stack in slot 0 of the bag.
        assertEquals("palforge:giga_sphere x8", describe(bag.m_8020_(0)));
        assertTrue(session.player().m_150109_().m_7983_(), "nothing left on the respawned player");

        // Using the bag opens it as a chest; its slot 0 goes to the first hotbar slot (menu slot 81).
        session.run("tp 5.5 64 3.5");
        session.run("useon 5 64 5 up");
        // Clicking menu slot 0 picks up the bag's stack, and clicking 81 puts it down in the
        // hotbar.
        session.run("click 0");
        session.run("click 81");
        assertEquals("palforge:giga_sphere x8", describe(session.player().m_150109_().m_8020_(0)));
        // Both ends are checked: the hotbar slot holds all eight and the bag is empty.
        assertTrue(bag.m_7983_(), "the bag is empty");
        session.run("stop");
    }

    /**
     * Formats a stack as its registry id, " x" and its count, matching the expected strings above.
     */
    private static String describe(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + " x" + stack.m_41613_();
    }
}
