/*
 * Two pure rules for base assignments. next keeps the ids that are still in existing, moves
 * repeats and the added id to the end, and keeps only the last eight. allowed lets an empty
 * container take any schematic not in generalSchematic, and a non-empty container take only its
 * own.
 */
package com.evbeza.common.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class BaseAssignmentRules {
    static final int LIMIT = 8;

    private BaseAssignmentRules() {}

    static List<String> next(Collection<String> current, Collection<String> existing, String add) {
        final List<String> result = new ArrayList<>();
        for (String id : current) {
            if (existing.contains(id)) {
                result.remove(id);
                result.add(id);
            }
        }
        if (add != null && existing.contains(add)) {
            result.remove(add);
            result.add(add);
        }
        // With ten surviving ids, the first two are dropped and the newest eight are returned as
        // an unmodifiable copy.
        return List.copyOf(result.subList(Math.max(0, result.size() - LIMIT), result.size()));
    }

    static boolean allowed(String container, Collection<String> generalSchematic, String schematic) {
        return container.isEmpty() ? !generalSchematic.contains(schematic) : container.equals(schematic);
    }
}
