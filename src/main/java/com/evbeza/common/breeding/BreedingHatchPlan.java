/*
 * Decides whether an egg hatches: execute checks the stored receipt against owner and species,
 * then checks for room, and only then calls reserve, commit and retire on the Store, in that
 * order.
 */
package com.evbeza.common.breeding;

import java.util.UUID;

public final class BreedingHatchPlan {
public enum Outcome { HATCHED, FULL, INVALID }
public record Receipt(UUID owner, String species) { }
public interface Store {
    Receipt receipt(UUID id);
    boolean hasClaim(UUID owner, UUID id);
    boolean hasRoom(UUID owner);
    void reserve(UUID owner, UUID id);
    boolean commit(UUID owner, UUID id, String species);
    void retire(UUID id);
}
public record Result(Outcome outcome, boolean party) { }
private BreedingHatchPlan() { }
public static Result execute(UUID owner, UUID id, String species, Store store) {
    Receipt receipt = store.receipt(id);
    // A receipt with a null owner matches any caller.
    if (receipt == null || !receipt.species().equals(species)
            || receipt.owner() != null && !receipt.owner().equals(owner))
        return new Result(Outcome.INVALID, false);
    // An existing claim skips the room check, so a reserved id can still hatch while the owner is
    // full.
    if (!store.hasClaim(owner, id) && !store.hasRoom(owner))
        return new Result(Outcome.FULL, false);
    store.reserve(owner, id);
    boolean party = store.commit(owner, id, species);
    store.retire(id);
    return new Result(Outcome.HATCHED, party);
}
}
