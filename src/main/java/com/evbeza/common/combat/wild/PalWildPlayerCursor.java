/*
 * Splits a ray budget fairly among players and visits players in turn.
 */
package com.evbeza.common.combat.wild;

import java.util.List;

/** Round-robin perception scheduling so no player is starved. */
final class PalWildPlayerCursor {
    private int cursor;

    static int rayLimit(int used, int reserved, int remainingPlayers) {
        // Ceiling share of the rays left; for example, used 3, reserved 10 and 3 players left give
        // 3, so the limit is 6. remainingPlayers must be positive.
        int share = (reserved - used + remainingPlayers - 1) / remainingPlayers;
        return Math.min(reserved, used + share);
    }

    <T> T next(List<T> players) {
        if (players.isEmpty()) {
            cursor = 0;
            return null;
        }
        T player = players.get(cursor % players.size());
        cursor = (cursor + 1) % players.size();
        return player;
    }
}
