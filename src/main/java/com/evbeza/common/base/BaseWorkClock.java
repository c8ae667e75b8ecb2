/*
 * Tracks one continuous work animation by key and tick, and for each new consecutive tick returns
 * how many contact phases of a repeating stroke were crossed since the previous tick. A key change
 * or a tick gap restarts the timeline and returns 0, and a repeated tick returns 0.
 */
package com.evbeza.common.base;

/**
 * Counts work-stroke contact phases crossed between consecutive ticks.
 */
public final class BaseWorkClock {

    private long start = Long.MIN_VALUE;
    private long last = Long.MIN_VALUE;
    private String key = "";

    public void reset() {
        start = Long.MIN_VALUE;
        last = Long.MIN_VALUE;
        key = "";
    }

    public int contacts(String nextKey, long tick, double seconds, double[] contactSeconds) {
        if (!Double.isFinite(seconds) || seconds <= 0.0) {
            throw new IllegalArgumentException("Invalid work clock");
        }
        if (nextKey.equals(key) && last == tick) {
            return 0;
        }
        if (nextKey.equals(key) && last == tick - 1L && start != Long.MIN_VALUE) {
            double beginning = (double) (last - start) / 20.0D;
            double end = (double) (tick - start) / 20.0D;
            last = tick;
            int count = 0;
            for (double contact : contactSeconds) {
                if (!Double.isFinite(contact) || contact <= 0.0D || contact > seconds) {
                    throw new IllegalArgumentException("Invalid work contact phase");
                }
                // Time is ticks / 20. For example, with seconds 1.0, contact 0.5, start 0 and tick
                // 10, the floors are 0 and -1, which gives 1 contact. The 1e-8 nudge keeps
                // rounding from landing just below a multiple.
                count += (int) (Math.floor((end - contact + 1.0E-8D) / seconds)
                        - Math.floor((beginning - contact + 1.0E-8D) / seconds));
            }
            return count;
        }
        key = nextKey;
        last = tick;
        start = tick;
        return 0;
    }
}
