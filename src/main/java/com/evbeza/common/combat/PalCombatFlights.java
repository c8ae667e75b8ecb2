/*
 * Copies a live flight list only when it fits a size cap, and checks that a flight is still listed
 * under the expected epoch.
 */
package com.evbeza.common.combat;

import java.util.List;

public final class PalCombatFlights {
    private PalCombatFlights() {
    }

    public static <T> List<T> snapshot(List<T> live, int maximum) {
        return maximum < 1 || live.size() > maximum ? List.of() : List.copyOf(live);
    }

    public static boolean current(
            List<?> live, Object flight, long expectedEpoch, long currentEpoch) {
        return expectedEpoch == currentEpoch && live.contains(flight);
    }
}
