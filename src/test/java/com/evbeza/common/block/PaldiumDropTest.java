/*
 * Checks that breaking a mod ore block drops its fragment item only when a pickaxe is held. A
 * Forge session places the ore twice through the level and breaks each position by command, once
 * bare-handed and once after the tool is put in the selected slot. It then counts the item
 * entities near each position.
 */
package com.evbeza.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Paldium ore broken through the launcher drops its loot table only with a pickaxe in hand. */
class PaldiumDropTest {
    @TempDir
    Path world;

    @Test
    void paldiumOreDropsFragmentsOnlyWithAPickaxe() throws Exception {
        Session session = new Session(Loader.forName("forge"), world, 4,
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        session.start(false);
        ServerPlayer player = session.player();
        ServerLevel level = session.server().m_129783_();
        // Both the ore block and the fragment item are looked up by their registry ids under the
        // palforge namespace.
        Block ore = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("palforge", "paldium_ore"));
        Item fragment = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("palforge", "paldium_fragment"));

        // Bare hand: the block goes, nothing drops.
        BlockPos bare = new BlockPos(2, 64, 0);
        level.m_7731_(bare, ore.m_49966_(), 3);
        session.run("break 2 64 0");
        assertTrue(level.m_8055_(bare).m_60795_());
        assertEquals(0, dropped(level, bare, fragment));

        // Iron pickaxe in the selected slot: 1 to 3 fragments.
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, new ItemStack(Items.f_42385_));
        // This is four blocks from the first position, so the two search boxes in dropped cannot
        // overlap: x spans 1 to 4 for the first and -3 to 0 for this one.
        BlockPos mined = new BlockPos(-2, 64, 0);
        level.m_7731_(mined, ore.m_49966_(), 3);
        session.run("break -2 64 0");
        int count = dropped(level, mined, fragment);
        // Any count outside 1 to 3 fails the test.
        assertTrue(count >= 1 && count <= 3, "fragments dropped: " + count);
        session.run("stop");
    }

    /**
     * Counts only item entities inside the block's box grown by one block on each side, summing
     * the stack sizes of stacks of the given item.
     */
    private static int dropped(ServerLevel level, BlockPos pos, Item item) {
        return level.m_6249_(null, new AABB(pos).m_82400_(1.0), e -> e instanceof ItemEntity).stream()
                .map(e -> ((ItemEntity) e).m_32055_())
                .filter(stack -> stack.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }
}
