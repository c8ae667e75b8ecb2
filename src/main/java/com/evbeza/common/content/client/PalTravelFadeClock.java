/*
 * Counts travel presentation phases and derives a fade alpha from the time since the latest
 * departure. Phase 0 restarts the timer, while phases 1 and 2 only count. Alpha stays 0 until the
 * first departure.
 */
package com.evbeza.common.content.client;

import com.evbeza.common.content.PalTravelPresentationData;

public final class PalTravelFadeClock {
    private boolean admitted;
    private long startedNanos;
    private int departures;
    private int arrivals;
    private int cancellations;

    public void accept(int phase, long nowNanos) {
        if (phase == 0) {
            admitted = true;
            startedNanos = nowNanos;
            departures++;
        } else if (phase == 1) arrivals++;
        else if (phase == 2) cancellations++;
        else throw new IllegalArgumentException("Invalid travel presentation phase");
    }

    public float alpha(long nowNanos) {
        // Elapsed nanoseconds divided by 50,000,000 gives 50 ms units; 100 ms elapsed becomes 2.0.
        return admitted ? PalTravelPresentationData.fadeAlpha((nowNanos - startedNanos) / 50_000_000.0D) : 0.0F;
    }

    public int departures() { return departures; }
    public int arrivals() { return arrivals; }
    public int cancellations() { return cancellations; }
}
