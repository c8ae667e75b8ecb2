/*
 * Unit tests for BreedingHatchPlan.execute against an in-memory Store. The fake returns a receipt
 * only for the EGG id and answers the claim, room and party checks from its flags. It logs each
 * reserve, commit and retire call, so the tests can assert both the Result and which side effects
 * ran, in which order.
 */
package com.evbeza.common.breeding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evbeza.common.breeding.BreedingHatchPlan.Outcome;
import com.evbeza.common.breeding.BreedingHatchPlan.Receipt;
import com.evbeza.common.breeding.BreedingHatchPlan.Result;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BreedingHatchPlanTest {
    private static final UUID OWNER = new UUID(0, 1), OTHER = new UUID(0, 2), EGG = new UUID(0, 9);

    private static final class Store implements BreedingHatchPlan.Store {
        final List<String> calls = new ArrayList<>();
        Receipt receipt;
        boolean claim, room, party;

        Store(Receipt receipt, boolean claim, boolean room, boolean party) {
            this.receipt = receipt;
            this.claim = claim;
            this.room = room;
            this.party = party;
        }

        /**
         * Any id other than EGG has no receipt.
         */
        public Receipt receipt(UUID id) { return id.equals(EGG) ? receipt : null; }
        public boolean hasClaim(UUID owner, UUID id) { return claim; }
        public boolean hasRoom(UUID owner) { return room; }
        public void reserve(UUID owner, UUID id) { calls.add("reserve"); }
        /**
         * The returned flag becomes the second field of the Result, as the HATCHED cases show.
         */
        public boolean commit(UUID owner, UUID id, String species) { calls.add("commit " + species); return party; }
        public void retire(UUID id) { calls.add("retire"); }
    }

    @Test
    void mismatchedOrMissingReceiptIsInvalidAndTouchesNothing() {
        Store store = new Store(new Receipt(OWNER, "lamball"), true, true, true);
        // An unknown egg id, a species other than the receipt's and an owner other than the
        // receipt's all end as INVALID.
        assertEquals(new Result(Outcome.INVALID, false), BreedingHatchPlan.execute(OWNER, new UUID(5, 5), "lamball", store));
        assertEquals(new Result(Outcome.INVALID, false), BreedingHatchPlan.execute(OWNER, EGG, "vixy", store));
        assertEquals(new Result(Outcome.INVALID, false), BreedingHatchPlan.execute(OTHER, EGG, "lamball", store));
        assertEquals(List.of(), store.calls);
    }

    @Test
    void roomIsNeededOnlyWithoutAnExistingClaim() {
        Store full = new Store(new Receipt(OWNER, "lamball"), false, false, true);
        // Without a claim, having no room gives FULL before anything is reserved.
        assertEquals(new Result(Outcome.FULL, false), BreedingHatchPlan.execute(OWNER, EGG, "lamball", full));
        assertEquals(List.of(), full.calls);
        Store claimed = new Store(new Receipt(OWNER, "lamball"), true, false, true);
        assertEquals(new Result(Outcome.HATCHED, true), BreedingHatchPlan.execute(OWNER, EGG, "lamball", claimed));
    }

    @Test
    void unownedReceiptHatchesForAnyoneReservingCommittingThenRetiring() {
        // A null receipt owner lets OTHER hatch the egg; commit returns false here, so the
        // Result's flag is false.
        Store store = new Store(new Receipt(null, "lamball"), false, true, false);
        assertEquals(new Result(Outcome.HATCHED, false), BreedingHatchPlan.execute(OTHER, EGG, "lamball", store));
        assertEquals(List.of("reserve", "commit lamball", "retire"), store.calls);
    }
}
