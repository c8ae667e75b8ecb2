/*
 * Fixed timing and effect data for travel presentation. DEPARTURE and ARRIVAL are tick-ordered
 * events whose particle field names an emitter phase, looked up through emitter(). fadeAlpha turns
 * a fade age into an opacity that rises over 5 ticks, holds through tick 20, then falls to zero at
 * tick 28.
 */
package com.evbeza.common.content;

import java.util.List;

public final class PalTravelPresentationData {
    public static final int DEPARTURE_TICKS = 10;
    public static final int ARRIVAL_TICKS = 12;
    public static final int FADE_IN_TICKS = 5;
    public static final int FADE_HOLD_TICKS = 15;
    public static final int FADE_OUT_TICKS = 8;
    /**
     * 5 + 15 = 20: alpha stays at 1 up to and including this tick.
     */
    public static final int OPAQUE_UNTIL_TICK = FADE_IN_TICKS + FADE_HOLD_TICKS;
    /**
     * 20 + 8 = 28: total fade length, after which alpha is 0.
     */
    public static final int FADE_TICKS = OPAQUE_UNTIL_TICK + FADE_OUT_TICKS;

    /**
     * Position offsets, a particle phase and a sound with volume and pitch fired at a tick; an
     * empty particle or sound string appears where the event uses only the other.
     */
    public record Event(
            int tick, double x, double y, double z,
            String particle, String sound, float volume, float pitch) {}

    public record Emitter(
            String phase, int count, int lifetime, String shape, double radius,
            double hx, double hy, double hz, String direction,
            double speed, double ax, double ay, double az, double drag, float width,
            float height, float red, float green, float blue, float alpha,
            float spinRate) {}

    /**
     * Event ticks 0 and 6 lie inside DEPARTURE_TICKS (10).
     */
    public static final List<Event> DEPARTURE = List.of(
            new Event(0, 0.0D, 0.80D, 0.0D, "gather", "beacon.activate", 0.25F, 1.5F),
            new Event(6, 0.0D, 1.0D, 0.0D, "flash", "", 0.3F, 1.0F));

    /**
     * Event ticks 6, 8 and 10 lie inside ARRIVAL_TICKS (12).
     */
    public static final List<Event> ARRIVAL = List.of(
            new Event(6, 0.0D, 0.90D, 0.0D, "release", "", 0.3F, 1.0F),
            new Event(8, 0.0D, 1.0D, 0.0D, "", "random.orb", 0.3F, 1.35F),
            new Event(10, 0.0D, 0.70D, 0.0D, "settle", "", 0.3F, 1.0F));

    public static final List<Emitter> EMITTERS = List.of(
            new Emitter("gather", 16, 14, "disc", 0.70D, 0.0D, 0.0D, 0.0D, "inwards", 0.80D, 0.0D, 0.50D, 0.0D,
                    0.25D, 0.045F, 0.045F, 0.30F, 0.92F, 1.0F, 1.0F, 45.0F),
            new Emitter("flash", 4, 10, "box", 0.0D, 0.15D, 0.50D, 0.15D, "up", 0.25D, 0.0D, 0.0D, 0.0D,
                    0.50D, 0.15F, 0.20F, 0.55F, 0.95F, 1.0F, 0.60F, 90.0F),
            new Emitter("release", 24, 14, "box", 0.0D, 0.30D, 0.70D, 0.30D, "outwards", 0.60D, 0.0D, 0.30D, 0.0D,
                    1.10D, 0.055F, 0.055F, 0.40F, 0.93F, 1.0F, 1.0F, -40.0F),
            new Emitter("settle", 12, 24, "box", 0.0D, 0.45D, 0.65D, 0.45D, "up", 0.15D, 0.0D, 0.15D, 0.0D,
                    0.80D, 0.025F, 0.035F, 0.30F, 0.82F, 0.98F, 0.55F, 30.0F));

    private PalTravelPresentationData() {}

    /**
     * Linear search returning the first emitter whose phase matches; an unknown phase throws
     * instead of returning null.
     */
    public static Emitter emitter(String phase) {
        return EMITTERS.stream().filter(row -> row.phase.equals(phase)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown travel phase " + phase));
    }

    public static float fadeAlpha(double ageTicks) {
        // NaN, infinite, negative or ages of 28 and above all give a fully transparent result.
        if (!Double.isFinite(ageTicks) || ageTicks < 0.0D || ageTicks >= FADE_TICKS) return 0.0F;
        // Linear fade-in, e.g. age 2.5 gives 2.5 / 5 = 0.5.
        if (ageTicks < FADE_IN_TICKS) return (float) (ageTicks / FADE_IN_TICKS);
        if (ageTicks <= OPAQUE_UNTIL_TICK) return 1.0F;
        // Linear fade-out, e.g. age 24 gives (28 - 24) / 8 = 0.5.
        return (float) ((FADE_TICKS - ageTicks) / FADE_OUT_TICKS);
    }
}
