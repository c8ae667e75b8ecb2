/*
 * Pure rules for trainer attribute points and Pal affection. Stat gives each attribute a storage
 * key and a linear gain per point. Build is a validated allocation that allocate grows by one
 * point at a time, and parse turns stored key/value pairs into a Build. The affection helpers hold
 * bond values to 0..100 and turn them into combat and work-speed multipliers.
 */
package com.evbeza.common.progression;

import java.util.Map;

/// Trainer attribute points (one per level after the first, at most 99 in total) and Pal affection bonuses.
public final class PalTrainerAttributeRules {
    /**
     * Each point adds gain to a base of 1, e.g. 10 HEALTH points give 2.0 and 10 ATTACK points
     * give 1.3.
     */
    public enum Stat {
        HEALTH("health", 0.1D),
        STAMINA("stamina", 0.1D),
        ATTACK("attack", 0.03D),
        WORK_SPEED("workSpeed", 0.05D);

        private final String key;
        private final double gain;

        Stat(String key, double gain) {
            this.key = key;
            this.gain = gain;
        }

        public String key() {
            return key;
        }

        public double multiplier(int points) {
            return 1.0D + gain * points;
        }
    }

    public record Build(int health, int stamina, int attack, int workSpeed) {
        public Build {
            // The sum is taken in long so large ints cannot wrap to a small total and pass the 99
            // limit.
            if (health < 0 || stamina < 0 || attack < 0 || workSpeed < 0
                    || (long) health + stamina + attack + workSpeed > 99L) {
                throw new IllegalArgumentException("Invalid trainer attributes; preserved");
            }
        }

        public int spent() {
            return health + stamina + attack + workSpeed;
        }

        public int points(Stat stat) {
            return switch (stat) {
                case HEALTH -> health;
                case STAMINA -> stamina;
                case ATTACK -> attack;
                case WORK_SPEED -> workSpeed;
            };
        }

        public int available(int level) {
            // Levels above 100 count as 100 and the result never drops below zero, e.g. level 10
            // with 4 points spent leaves 5.
            return Math.max(0, Math.min(100, level) - 1 - spent());
        }

        public double multiplier(Stat stat) {
            return stat.multiplier(points(stat));
        }

        public Build allocate(Stat stat, int level, int expectedSpent) {
            // The caller passes the spent total it last saw, so a request built on an outdated
            // view is refused instead of spending a point twice.
            if (spent() != expectedSpent) {
                throw new IllegalStateException("evbeza.trainer.error.stale");
            }
            if (available(level) < 1) {
                throw new IllegalStateException("evbeza.trainer.error.no_points");
            }
            return new Build(health + (stat == Stat.HEALTH ? 1 : 0),
                    stamina + (stat == Stat.STAMINA ? 1 : 0),
                    attack + (stat == Stat.ATTACK ? 1 : 0),
                    workSpeed + (stat == Stat.WORK_SPEED ? 1 : 0));
        }
    }

    private PalTrainerAttributeRules() {
    }

    /// Rejects unknown keys and values outside 0..99.
    public static Build parse(Map<String, Integer> values) {
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            boolean known = false;
            for (Stat stat : Stat.values()) {
                known |= stat.key.equals(entry.getKey());
            }
            if (!known || entry.getValue() == null || entry.getValue() < 0 || entry.getValue() > 99) {
                throw new IllegalArgumentException("Invalid trainer attributes; preserved");
            }
        }
        // Each value was checked against 0..99 above, but only the Build constructor enforces the
        // combined limit; missing keys count as 0.
        return new Build(values.getOrDefault("health", 0), values.getOrDefault("stamina", 0),
                values.getOrDefault("attack", 0), values.getOrDefault("workSpeed", 0));
    }

    public static int affection(int value, int amount) {
        if (value < 0 || value > 100 || amount < 0) {
            throw new IllegalArgumentException("Invalid affection; preserved");
        }
        // Adding in long keeps a large amount from overflowing before the clamp, e.g. 95 plus 10
        // gives 100.
        return (int) Math.min(100L, (long) value + amount);
    }

    public static double bondAttack(int bond) {
        // Calling affection with zero checks that the bond lies in 0..100 and throws otherwise;
        // bond 100 gives 1.1.
        return 1.0D + affection(bond, 0) * 0.001D;
    }

    public static double bondDefense(int bond) {
        return 1.0D + affection(bond, 0) * 0.001D;
    }

    public static double bondWorkSpeed(int bond) {
        // Work speed gains 0.15% per point, so bond 100 gives 1.15.
        return 1.0D + affection(bond, 0) * 0.0015D;
    }

    /// Clamps to 1..11; non-finite values count as 1.
    public static double staminaEfficiency(double value) {
        // For example 0.5 becomes 1 and 20 becomes 11.
        return Double.isFinite(value) ? Math.max(1.0D, Math.min(11.0D, value)) : 1.0D;
    }
}
