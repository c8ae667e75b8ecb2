/*
 * Drives the Elphidran saddle on an in-memory server with two players, one of whom has an
 * elphidran capture recorded in TrainerData. Using the saddle checks that capture. For the captor
 * it records an unlock in ElphidranSaddleData and consumes the stack. For the other player it
 * fails, sends a translated message and leaves the stack whole. The item is registered and the
 * capture recorded before either use, since both uses depend on them.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.partner.ElphidranSaddleData;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElphidranSaddleItemTest {
    @TempDir
    Path world;

    @Test
    void theSaddleUnlocksRidingOnlyForATrainerWhoCapturedTheSpecies() {
        MinecraftServer server = new MinecraftServer(world);
        // Registers the saddle under palforge:elphidran_saddle, so the stacks made below hold this
        // item.
        Item saddle = Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("palforge", "elphidran_saddle"),
                new ElphidranSaddleItem("elphidran_saddle", new Item.Properties()));
        ServerPlayer captured = player(server, "Captured");
        ServerPlayer stranger = player(server, "Stranger");
        TrainerData.PalRecord elphidran = new TrainerData.PalRecord();
        elphidran.id = UUID.randomUUID();
        elphidran.species = "palforge:elphidran";
        elphidran.name = "";
        elphidran.healthRatio = 1.0F;
        // The capture is stored under the captor's UUID. The stranger has none, which is why the
        // second use fails.
        TrainerData.get(server).capture(captured.m_20148_(), elphidran, UUID.randomUUID());

        // Both players hold a fresh single saddle, so the two outcomes differ only by capture
        // state.
        for (ServerPlayer player : new ServerPlayer[] {captured, stranger}) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(saddle));
        }
        assertEquals(InteractionResult.CONSUME, saddle.m_7203_(server.m_129783_(), captured, InteractionHand.MAIN_HAND).getResult());
        // The unlock is looked up by player UUID and the plain path "elphidran", not the full
        // species id.
        assertTrue(ElphidranSaddleData.get(server).unlocked(captured.m_20148_(), "elphidran"));
        // A successful use leaves the main hand empty.
        assertTrue(captured.m_21120_(InteractionHand.MAIN_HAND).m_41619_());

        assertEquals(InteractionResult.FAIL, saddle.m_7203_(server.m_129783_(), stranger, InteractionHand.MAIN_HAND).getResult());
        assertFalse(ElphidranSaddleData.get(server).unlocked(stranger.m_20148_(), "elphidran"));
        // The first message the stranger receives must carry the capture notice key.
        assertEquals("evbeza.runtime.gear.capture",
                ((TranslatableContents) stranger.received.get(0).m_214077_()).m_237508_());
        // A failed use keeps the count at 1.
        assertEquals(1, stranger.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }

    /**
     * Creates a player in the server's main level and adds it through m_6846_, the same step for
     * both players.
     */
    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), UUID.randomUUID(), name);
        server.m_6846_().addPlayer(player);
        return player;
    }
}
