/*
 * Holds one optional listener and passes it a Sample for each effect event reported through
 * sample. A later observe call replaces the listener, and null turns sampling off.
 */
package com.evbeza.common.client;

import java.util.function.Consumer;

/** Client effect sampling hook. */
public final class PalCombatVisualObserver {
    /**
     * Volatile, so a listener set on one thread is seen by the sampling thread.
     */
    private static volatile Consumer<Sample> observer;
    private PalCombatVisualObserver() {}

    public record Sample(String id, String event, double x, double y, double z,
            int age, int lifetime, boolean finite) {}

    public static void observe(Consumer<Sample> next) { observer = next; }

    static void sample(String id, String event, double x, double y, double z,
            int age, int lifetime, boolean finite) {
        Consumer<Sample> active = observer;
        if (active != null) {
            // finite becomes false if any coordinate is NaN or infinite, even when the caller
            // passed true.
            active.accept(new Sample(id, event, x, y, z, age, lifetime,
                    finite && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)));
        }
    }
}
