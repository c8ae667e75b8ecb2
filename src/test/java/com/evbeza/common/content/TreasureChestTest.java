/*
 * Places a medium treasure chest with its placer on a Fabric server and opens it, then waits until
 * the chest entity is gone. The player then steps onto the spot, and the test checks that exactly
 * one loot stack, with a count inside its range, reached the inventory.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A placer puts a treasure chest on the grass; opened, it is spent and leaves its loot to the player. */
class TreasureChestTest {
    // The medium chest's loot table: one roll of one of these, with its count range.
    private static final Map<String, int[]> LOOT = Map.of(
            "palforge:gold_coin", new int[] {5, 15},
            "palforge:paldium_fragment", new int[] {2, 6},
            "palforge:pal_sphere", new int[] {1, 3});

    @TempDir
    Path world;

    @Test
    void anOpenedChestIsSpentAndItsLootEndsWithThePlayer() throws Exception {
        Session session = new Session(Loader.forName("fabric"), world, 4,
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        session.start(false);
        ServerPlayer player = session.player();
        session.run("/pc give Player palforge:treasure_chest_medium_placer 1");
        // The top of the grass at 0 63 3 is clicked, so the chest stands on block 0 64 3, inside
        // the search box below.
        session.run("useon 0 63 3 up");
        List<PalTreasureEntity> chests = session.server().m_129783_().m_6443_(PalTreasureEntity.class,
                new AABB(-1, 63, 2, 2, 66, 5), e -> true);
        assertEquals(1, chests.size(), "one chest on the block above the grass");
        PalTreasureEntity chest = chests.get(0);
        // Slot 0 held the single placer, so an empty stack there shows it was consumed.
        assertTrue(player.m_150109_().m_8020_(0).m_41619_(), "the placer is used up");

        session.run("interact nearest");
        // Sixty ticks cover the 44 the chest needs after opening.
        session.run("tick 60");
        assertFalse(chest.m_6084_(), "spent 44 ticks after opening");
        // Standing at the centre of the chest's block puts the player on the dropped loot, and
        // five ticks let it be picked up.
        session.run("tp 0.5 64 3.5");
        session.run("tick 5");

        List<String> loot = new ArrayList<>();
        // Every slot is read and stacks with ids outside LOOT are ignored; each matched count must
        // lie in its inclusive range, so 5 to 15 coins pass and 16 fails.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            if (LOOT.containsKey(id)) {
                loot.add(id);
                assertTrue(stack.m_41613_() >= LOOT.get(id)[0] && stack.m_41613_() <= LOOT.get(id)[1], id + " x" + stack.m_41613_());
            }
        }
        assertEquals(1, loot.size(), "one roll of the chest's loot picked up: " + loot);
        session.run("stop");
    }
}
