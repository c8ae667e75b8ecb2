/*
 * Computes rest healing from whole ten-second steps elapsed since a stored start time and returns
 * new health, hunger, start time and earned affection for the caller to store.
 */
package com.evbeza.common.progression;

/// Rest healing in ten-second steps: a boxed Pal regains 1/60 of its health per step,
/// a party Pal half that while spending 0.05 hunger per step above 20.
public final class PalRestRules {
    public static final long STEP_MILLIS = 10_000L;
    public static final long RECOVERY_MILLIS = 10L * 60L * 1_000L;

    public record Result(double health, double hunger, long since, int affection) {
    }

    private PalRestRules() {
    }

    /// Returns the rested state; since is -1 when no rest is pending.
    public static Result rest(double health, double hunger, boolean inBox, long since, long now) {
        if (!Double.isFinite(health) || health < 0.0D || health > 1.0D
                || !Double.isFinite(hunger) || hunger < 0.0D || hunger > 100.0D || now < 0L) {
            throw new IllegalArgumentException("Invalid rest state; preserved");
        }
        if (health >= 1.0D || !inBox && hunger <= 20.0D) {
            return new Result(health, hunger, -1L, 0);
        }
        // A missing or future start only opens the window at now, so that call heals nothing.
        if (since < 0L || since > now) {
            return new Result(health, hunger, now, 0);
        }
        // Leftover milliseconds carry over because since advances by whole steps, e.g. since 0 and
        // now 35000 give 3 steps and a new since of 30000.
        long steps = (now - since) / STEP_MILLIS;
        if (steps == 0L) {
            return new Result(health, hunger, since, 0);
        }
        int maximum = (int) Math.ceil((1.0D - health) * 60.0D * (inBox ? 1 : 2));
        // Party steps are limited by hunger above 20, e.g. health 0.5, hunger 50 and 10 steps give
        // health about 0.583 and hunger 49.5.
        long fedSteps = inBox ? steps : Math.min(steps,
                (long) Math.floor(Math.max(0.0D, hunger - 20.0D) / 0.05D));
        int used = (int) Math.min(fedSteps, maximum);
        double after = Math.min(1.0D, health + used / 60.0D / (inBox ? 1 : 2));
        if (after > 0.999_999D) {
            after = 1.0D;
        }
        // One affection point per tenth of health crossed, so rising from 0.55 to 0.6 earns 1.
        int bond = Math.max(0, (int) Math.floor((float) after * 10.0D + 1.0E-9D)
                - (int) Math.floor((float) health * 10.0D + 1.0E-9D));
        return new Result(after, inBox ? hunger : Math.max(20.0D, hunger - used * 0.05D),
                after >= 1.0D ? -1L : since + steps * STEP_MILLIS, bond);
    }
}
