/*
 * Runs a full Fabric server session in a temporary world. The player gets a merchant spawn egg and
 * 320 gold coins, and session commands place and open the merchant. Two clicks buy the first
 * offer. The test then checks the coin balance, the pal stored for the trainer, the offer's sold
 * flag and that no journal remains for the player.
 */
package com.evbeza.common.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.content.PalMenuTitles;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fabric: a merchant from its spawn egg opens its menu, and review + confirm buys a pal for gold coins. */
class MerchantTradeTest {
    /**
     * JUnit gives each test run its own fresh directory, so saved world data is never shared
     * between runs.
     */
    @TempDir
    Path world;

    @Test
    void buyingAPalTakesGoldAndStoresThePal() throws Exception {
        // Session output goes to a null stream and is discarded.
        Session session = new Session(Loader.forName("fabric"), world, 4, new PrintStream(OutputStream.nullOutputStream()));
        session.start(false);
        ServerPlayer player = session.player();
        // Neither operator give command hands out the egg or coins, so they go straight into the inventory.
        player.m_150109_().m_36054_(new ItemStack(item("wandering_merchant_spawn_egg")));
        // Five stacks of 64 make up the 320 coins that the balance check starts from.
        for (int i = 0; i < 5; i++) player.m_150109_().m_36054_(new ItemStack(item("gold_coin"), 64));
        // Uses the egg at the given position, then ticks before the interact command so the
        // spawned merchant exists when the nearest entity is targeted.
        session.run("useon 0 63 3");
        session.run("tick 5");
        session.run("interact nearest");
        assertEquals("merchant", PalMenuTitles.kind(player.menuTitle));
        assertTrue(player.f_36096_ instanceof MerchantMenu);

        // The first enabled offer is selected; slot 49 reviews it, then confirms.
        MerchantEntity merchant = null;
        // Scans every returned entity and keeps the last MerchantEntity; merchant stays null if
        // none was found.
        for (var entity : player.m_284548_().getAllEntities()) if (entity instanceof MerchantEntity m) merchant = m;
        // Reads offer 0 from the merchant's saved snapshot before buying, so its price and pal are
        // known for the later checks.
        MerchantData.Offer offer = MerchantData.get(session.server()).snapshot(merchant.m_20148_()).offers.get(0);
        // The first click on slot 49 reviews the selected offer and the second confirms it.
        session.run("click 49");
        session.run("click 49");

        // The balance must drop from 320 by exactly the offer's price.
        assertEquals(320 - offer.price, MerchantTradeService.balance(player));
        TrainerData.PalRecord bought = TrainerData.get(session.server()).snapshot(player.m_20148_()).pals.get(offer.pal.id);
        assertEquals(offer.pal.species, bought.species);
        assertTrue(MerchantData.get(session.server()).snapshot(merchant.m_20148_()).offers.get(0).sold);
        // No journal entry may remain for the player once the purchase has completed.
        assertNull(MerchantData.get(session.server()).journal(player.m_20148_()));
        session.stop();
    }

    /**
     * Resolves a palforge item id through BuiltInRegistries.
     */
    private static net.minecraft.world.item.Item item(String path) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("palforge", path));
    }
}
