/*
 * Constant holder, never instantiated, for a statue's timed particle display: tick timings, a
 * particle cap, birth ticks and two emitter definitions built from the presentation data's Emitter
 * record.
 */
package com.evbeza.common.content;

import java.util.List;

public final class PalTravelStatueData {

    public static final int INTERVAL_TICKS = 40;
    public static final int ACTIVE_TICKS = 20;
    public static final int MAX_PARTICLES = 6;
    public static final List<Integer> BIRTH_TICKS = List.of(7, 14, 20);
    /**
     * Both emitters share every argument except their name and the three values that follow 0.06f.
     */
    public static final List<PalTravelPresentationData.Emitter> EMITTERS = List.of(
        new PalTravelPresentationData.Emitter("active_pulse", 3, 30, "box", 0,
            0.35, 0.80, 0.35, "upwards", 0.15, 0, 0.08, 0, 0.10,
            0.035f, 0.06f, 0.25f, 0.95f, 0.84f, 1, 0),
        new PalTravelPresentationData.Emitter("dormant_pulse", 3, 30, "box", 0,
            0.35, 0.80, 0.35, "upwards", 0.15, 0, 0.08, 0, 0.10,
            0.035f, 0.06f, 1, 0.58f, 0.19f, 1, 0)
    );

    private PalTravelStatueData() {
    }
}
