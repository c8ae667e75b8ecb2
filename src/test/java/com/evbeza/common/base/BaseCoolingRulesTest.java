/*
 * Exercises the BaseCooling stock tracker. enable seeds a Stock whose starting counts become
 * legacy items that never spoil. reconcile must run after each change to the live stock map so
 * that batches match it. advance ages batches and removes spoiled items from both the Stock and
 * the map. validate cross-checks the two, and Window turns tick reports into scaled seconds.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class BaseCoolingRulesTest {
    @Test
    void divisorGrowsTwoPerRankAndCapsAtRankFive() {
        // The divisor is 1 plus 2 per rank, with rank clamped to 0..5: rank 1 gives 3, rank 5
        // gives 11, rank 9 also gives 11, and negative ranks give 1.
        assertEquals(1, BaseCoolingRules.divisor(0));
        assertEquals(1, BaseCoolingRules.divisor(-3));
        assertEquals(3, BaseCoolingRules.divisor(1));
        assertEquals(11, BaseCoolingRules.divisor(5));
        assertEquals(11, BaseCoolingRules.divisor(9));
    }

    @Test
    void reconcileBatchesNewItemsAndRemovesLegacyThenOldestFirst() {
        // A zero starting count is rejected.
        assertThrows(IllegalArgumentException.class, () -> BaseCoolingRules.enable(Map.of("berry", 0)));
        BaseCoolingRules.Stock cooling = BaseCoolingRules.enable(Map.of("berry", 2));
        Map<String, Integer> stock = new HashMap<>(Map.of("berry", 5, "milk", 1));
        // Five berries with two legacy ones leave one new batch of 3, and milk, unknown to enable,
        // gets tracked with count 1.
        BaseCoolingRules.reconcile(cooling, stock);
        BaseCoolingRules.Food berry = cooling.foods.get("berry");
        assertEquals(1, berry.batches.size());
        assertEquals(3, berry.batches.get(0).count);
        assertEquals(1, cooling.foods.get("milk").count());
        // the last batch is still at age 0, so more items join it
        stock.put("berry", 6);
        BaseCoolingRules.reconcile(cooling, stock);
        assertEquals(1, berry.batches.size());
        assertEquals(4, berry.batches.get(0).count);
        // once aged, new items start a new batch
        BaseCoolingRules.advance(cooling, stock, 1);
        stock.put("berry", 8);
        BaseCoolingRules.reconcile(cooling, stock);
        // Going from 6 to 8 puts the 2 new berries into a second batch.
        assertEquals(2, berry.batches.size());
        // removing 3 takes the 2 legacy items, then 1 from the oldest batch
        stock.put("berry", 5);
        stock.remove("milk");
        BaseCoolingRules.reconcile(cooling, stock);
        // 8 down to 5 removes 3: both legacy items first, then 1 from the oldest batch (4 to 3),
        // while the newer batch keeps 2.
        assertEquals(0, berry.legacy);
        assertEquals(3, berry.batches.get(0).count);
        assertEquals(2, berry.batches.get(1).count);
        assertFalse(cooling.foods.containsKey("milk"));
        stock.put("berry", -1);
        // A negative count in the live map is rejected.
        assertThrows(IllegalArgumentException.class, () -> BaseCoolingRules.reconcile(cooling, stock));
        // A null Stock makes reconcile a no-op.
        assertDoesNotThrow(() -> BaseCoolingRules.reconcile(null, stock));
    }

    @Test
    void newItemsJoinTheLastBatchOnceAllEightAreInUse() {
        BaseCoolingRules.Stock cooling = BaseCoolingRules.enable(Map.of());
        Map<String, Integer> stock = new HashMap<>();
        // Each pass adds one berry and then ages it, so every pass opens a new batch until the
        // limit is reached.
        for (int batch = 1; batch <= 9; batch++) {
            stock.put("berry", batch);
            BaseCoolingRules.reconcile(cooling, stock);
            BaseCoolingRules.advance(cooling, stock, 1);
        }
        BaseCoolingRules.Food berry = cooling.foods.get("berry");
        assertEquals(BaseCoolingRules.MAX_BATCHES, berry.batches.size());
        // The ninth berry joins the last batch, raising it from 1 to 2.
        assertEquals(2, berry.batches.get(7).count);
    }

    @Test
    void advanceCapsEachStepAtOneSecondAndSpoilsOneItemPerLifetime() {
        // Negative and NaN durations are rejected before the Stock is used, even when it is null.
        assertThrows(IllegalArgumentException.class, () -> BaseCoolingRules.advance(null, Map.of(), -1));
        assertThrows(IllegalArgumentException.class, () -> BaseCoolingRules.advance(null, Map.of(), Double.NaN));
        // One legacy berry plus a batch of 2 berries and a batch of 1 milk.
        BaseCoolingRules.Stock cooling = BaseCoolingRules.enable(Map.of("berry", 1));
        Map<String, Integer> stock = new HashMap<>(Map.of("berry", 3, "milk", 1));
        BaseCoolingRules.reconcile(cooling, stock);
        int removed = 0;
        // Each call advances at most one second, so 599 calls of 5 seconds count as 599 seconds
        // and nothing spoils yet.
        for (int second = 0; second < 599; second++) removed += BaseCoolingRules.advance(cooling, stock, 5);
        assertEquals(0, removed);
        // the 600th second spoils one berry and one milk; the legacy berry never spoils
        assertEquals(2, BaseCoolingRules.advance(cooling, stock, 1));
        assertEquals(Map.of("berry", 2), stock);
        assertFalse(cooling.foods.containsKey("milk"));
        // Another 600 seconds spoil the second batched berry, leaving only the legacy one and no
        // batches.
        for (int second = 0; second < 600; second++) BaseCoolingRules.advance(cooling, stock, 1);
        assertEquals(Map.of("berry", 1), stock);
        assertEquals(1, cooling.foods.get("berry").legacy);
        assertEquals(0, cooling.foods.get("berry").batches.size());
    }

    @Test
    void validateRejectsKeyCountAndBatchMismatches() {
        Set<String> supported = Set.of("berry", "milk");
        BaseCoolingRules.Stock cooling = BaseCoolingRules.enable(Map.of("berry", 2));
        Map<String, Integer> stock = new HashMap<>(Map.of("berry", 3));
        BaseCoolingRules.reconcile(cooling, stock);
        // A freshly reconciled state passes validation.
        assertDoesNotThrow(() -> BaseCoolingRules.validate(cooling, stock, supported));
        assertThrows(IllegalArgumentException.class,
                () -> BaseCoolingRules.validate(cooling, Map.of("berry", 3, "milk", 1), supported));
        assertThrows(IllegalArgumentException.class,
                () -> BaseCoolingRules.validate(cooling, Map.of("berry", 4), supported));
        // Berry is tracked but is not in the supported set.
        assertThrows(IllegalArgumentException.class, () -> BaseCoolingRules.validate(cooling, stock, Set.of("milk")));
        // A batch that has reached LIFETIME should already have spoiled, so it counts as
        // inconsistent.
        cooling.foods.get("berry").batches.get(0).age = BaseCoolingRules.LIFETIME;
        assertThrows(IllegalArgumentException.class, () -> BaseCoolingRules.validate(cooling, stock, supported));
    }

    @Test
    void windowReportsLoadedSecondsOncePerSecondScaledByCreditedRank() {
        BaseCoolingRules.Window window = new BaseCoolingRules.Window();
        // The window reports 0 until tick 20, then 1.0 second for the twenty loaded ticks.
        for (int tick = 1; tick < 20; tick++) assertEquals(0, window.tick(tick, true, false));
        assertEquals(1.0, window.tick(20, true, false), 1e-9);
        // Reporting the same tick again yields 0, so a second is never counted twice.
        assertEquals(0, window.tick(20, true, false));
        for (int tick = 21; tick <= 40; tick++) {
            // Both ranks are credited on each tick, and the divisor of 11 below shows that rank 5
            // is the one used.
            window.credit(tick, 5);
            window.credit(tick, 1);
            // Only even ticks are loaded, so ticks 22 to 38 plus tick 40 make ten loaded ticks.
            if (tick < 40) window.tick(tick, tick % 2 == 0, true);
        }
        // ten loaded ticks at rank 5 (divisor 11): 10 * 0.05 / 11
        assertEquals(0.5 / 11, window.tick(40, true, true), 1e-9);
        // a skipped tick clears the window, so only ticks 52..60 remain
        for (int tick = 41; tick <= 50; tick++) window.tick(tick, true, false);
        // Nine ticks, 52 to 60, at 0.05 seconds each give 0.45, unscaled because the third
        // argument is false.
        for (int tick = 52; tick < 60; tick++) window.tick(tick, true, false);
        assertEquals(0.45, window.tick(60, true, false), 1e-9);
        for (int tick = 61; tick < 80; tick++) window.tick(tick, true, false);
        // The report tick itself is unloaded, so it reports 0.
        assertEquals(0, window.tick(80, false, false));
    }
}
