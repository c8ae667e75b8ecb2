/*
 * Checks MerchantRules' pure helpers: priceFor from a namespaced species id, level and sell flag;
 * sixOffers, which draws six distinct offers from an injected bounded random source; and the
 * restock timing helpers due and nextRestock.
 */
package com.evbeza.common.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import org.junit.jupiter.api.Test;

class MerchantRulesTest {
    @Test
    void priceDependsOnSpeciesTierAndLevelAndSellsForAQuarter() {
        // The sell price is a quarter of the buy price: 290 / 4 is 72.5, and 72 is expected.
        assertEquals(290, MerchantRules.priceFor("palforge:vixy", 10, false));
        assertEquals(72, MerchantRules.priceFor("palforge:vixy", 10, true));
        assertEquals(100, MerchantRules.priceFor("palforge:lamball", 1, false));
        assertEquals(1_000, MerchantRules.priceFor("palforge:jetragon", 1, false));
        assertEquals(400, MerchantRules.priceFor("palforge:anubis", 1, false));
        assertEquals(595, MerchantRules.priceFor("palforge:anubis", 100, true));
        // The species must be non-null and carry the palforge namespace; bare and
        // minecraft-namespaced ids are rejected.
        for (String species : new String[] {null, "lamball", "minecraft:lamball"}) {
            assertThrows(IllegalArgumentException.class, () -> MerchantRules.priceFor(species, 5, false));
        }
        // Levels run from 1 to 100 inclusive.
        assertThrows(IllegalArgumentException.class, () -> MerchantRules.priceFor("palforge:vixy", 0, false));
        assertThrows(IllegalArgumentException.class, () -> MerchantRules.priceFor("palforge:vixy", 101, false));
    }

    @Test
    void sixOffersDrawDistinctSpeciesWithRolledLevelAndIvs() {
        // Each offer draws species index, level, then three IVs.
        var rolls = new ArrayDeque<>(List.of(0, 9, 100, 50, 0, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0));
        // The lambda ignores its bound and hands out the queued values in order. The first offer
        // takes 0 for species, 9 for level (giving level 10) and 100, 50, 0 as IVs.
        List<MerchantRules.OfferSpec> offers = MerchantRules.sixOffers(bound -> rolls.removeFirst());
        assertEquals(new MerchantRules.OfferSpec("palforge:lamball", 10, 100, 50, 0), offers.get(0));
        // A species roll of 0 now picks cattiva rather than lamball, because the drawn species
        // leaves the pool before the next draw; a level roll of 0 gives level 1.
        assertEquals(new MerchantRules.OfferSpec("palforge:cattiva", 1, 1, 2, 3), offers.get(1));
        // With every remaining roll at 0, each offer takes the first species still in the pool,
        // which gives this order.
        assertEquals(List.of("palforge:lamball", "palforge:cattiva", "palforge:chikipi", "palforge:lifmunk",
                "palforge:fuack", "palforge:sparkit"), offers.stream().map(MerchantRules.OfferSpec::species).toList());
        // bound - 1 takes the largest allowed value for every draw. The expected result is the
        // last species in the pool, level 10 and IVs of 100, so level rolls are bounded by 10 and
        // IV rolls by 101.
        List<MerchantRules.OfferSpec> last = MerchantRules.sixOffers(bound -> bound - 1);
        assertEquals(6, last.stream().map(MerchantRules.OfferSpec::species).distinct().count());
        assertEquals(new MerchantRules.OfferSpec("palforge:ribunny", 10, 100, 100, 100), last.get(0));
        // A roll equal to its bound, or a negative roll, is out of range and rejected.
        assertThrows(IllegalArgumentException.class, () -> MerchantRules.sixOffers(bound -> bound));
        assertThrows(IllegalArgumentException.class, () -> MerchantRules.sixOffers(bound -> -1));
    }

    @Test
    void restockIsDueAfterItsTimeUnlessReservedAndNeverWraps() {
        // Restock is due once the first argument reaches the restock time, inclusive, and never
        // while reserved is true.
        assertTrue(MerchantRules.due(100, 100, false));
        assertFalse(MerchantRules.due(99, 100, false));
        assertFalse(MerchantRules.due(500, 100, true));
        // nextRestock adds 72,000 to the given time, and a sum past Long.MAX_VALUE throws
        // ArithmeticException instead of wrapping.
        assertEquals(72_100L, MerchantRules.nextRestock(100));
        assertThrows(ArithmeticException.class, () -> MerchantRules.nextRestock(Long.MAX_VALUE - 10));
    }
}
