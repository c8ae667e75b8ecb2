/*
 * Pure rules for base levels 1 to 3: level validation, production capacity, the objectives each
 * level must meet, and the upgrade check that combines them.
 */
package com.evbeza.common.base;

import java.util.List;

public final class BaseProgressionRules {
    public static final int MAX_LEVEL = 3;

    public record Objective(String id, boolean met) {
    }

    public record Facts(boolean food, boolean bed, boolean production,
                        boolean bath, boolean logging, boolean mining,
                        boolean farm, int workers, int highestPalLevel) {
    }

    private BaseProgressionRules() {
    }

    /**
     * Returns the value unchanged if it lies in 1..MAX_LEVEL and throws otherwise, so every method
     * here that calls it rejects out-of-range levels.
     */
    public static int level(int value) {
        if (value < 1 || value > MAX_LEVEL) {
            throw new IllegalArgumentException("Invalid base level; preserved");
        }
        return value;
    }

    /**
     * Two extra slots per level above the first: levels 1, 2 and 3 give 4, 6 and 8.
     */
    public static int productionCapacity(int level) {
        return 4 + (level(level) - 1) * 2;
    }

    /**
     * Level 1 has four objectives and level 2 has six; level 3 is the maximum and has none.
     */
    public static List<Objective> objectives(int level, Facts facts) {
        return switch (level(level)) {
            case 1 -> List.of(
                    new Objective("food", facts.food),
                    new Objective("bed", facts.bed),
                    new Objective("production", facts.production),
                    new Objective("pal5", facts.highestPalLevel >= 5));
            case 2 -> List.of(
                    new Objective("bath", facts.bath),
                    new Objective("logging", facts.logging),
                    new Objective("quarry", facts.mining),
                    new Objective("farm", facts.farm),
                    new Objective("workers", facts.workers >= 3),
                    new Objective("pal10", facts.highestPalLevel >= 10));
            default -> List.of();
        };
    }

    /**
     * Checks run in order: a mismatch with the caller's expected level reports a stale request,
     * then the maximum level is refused, then any unmet objective; e.g. current 1 with food, bed,
     * production and highestPalLevel 5 all met returns 2.
     */
    public static int upgrade(int current, int expected, Facts facts) {
        if (current != expected) {
            throw new IllegalStateException("evbeza.base.error.stale");
        }
        if (level(current) == MAX_LEVEL) {
            throw new IllegalStateException("evbeza.base.error.maximum");
        }
        if (objectives(current, facts).stream().anyMatch(value -> !value.met)) {
            throw new IllegalStateException("evbeza.base.error.objectives");
        }
        return current + 1;
    }
}
