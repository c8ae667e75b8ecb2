/*
 * Walks one block column downward from the source's top, covering at most 400 blocks, and yields
 * one packed RGB565 sample with the height it stands for. A Budget caps reads and wall time for
 * each call. When the budget runs out, advance returns null but keeps nextY, the water tint and
 * its height, so the next call resumes where the last one stopped. The first terrain cell wins
 * outright. A water cell instead starts a search for terrain below it, and that terrain's color is
 * mixed with the water tint by depth.
 */
package com.evbeza.common.content.mapraster;

import java.util.function.LongSupplier;

public final class PalMapColumnScan {
    public record Rgb(double red, double green, double blue) {
        public static Rgb fromRgb24(int rgb) {
            // Channels map to 0..1; for example, 0x80 gives 128/255, about 0.502.
            return new Rgb((rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0,
                (rgb & 255) / 255.0);
        }

        public int pack() {
            int r = quantize(red, 31);
            int g = quantize(green, 63);
            int b = quantize(blue, 31);
            return r << 11 | g << 5 | b;
        }

        private static int quantize(double value, int maximum) {
            // Scales to the channel's bit range, rounds and clamps, so values outside 0..1 still
            // pack. Red 0.5 gives round(15.5) = 16.
            return Math.max(0, Math.min(maximum, (int) Math.round(value * maximum)));
        }
    }

    public enum Kind {
        IGNORED,
        TERRAIN,
        WATER
    }

    public record Cell(Kind kind, Rgb color) {
    }

    public record Sample(int color, int y) {
    }

    public interface Source {
        int top();

        int bottom();

        Cell read(int y);
    }

    public static final class Budget {
        private final LongSupplier clock;
        private final long deadline;
        private int remaining;
        private int reads;

        public Budget(int reads, long nanos) {
            this(reads, nanos, System::nanoTime);
        }

        /**
         * The deadline counts from the clock reading at construction; this form accepts any clock
         * in place of nanoTime.
         */
        public Budget(int reads, long nanos, LongSupplier clock) {
            this.clock = clock;
            remaining = reads;
            deadline = clock.getAsLong() + nanos;
        }

        public boolean available() {
            // Needs both a read left and a clock reading before the deadline.
            return remaining > 0 && clock.getAsLong() < deadline;
        }

        public boolean take() {
            if (!available()) {
                return false;
            }
            remaining--;
            reads++;
            return true;
        }

        public int reads() {
            return reads;
        }
    }

    /**
     * MAX_VALUE marks a scan that has not started yet.
     */
    private int nextY = Integer.MAX_VALUE;
    private int bottom;
    private int waterTop;
    private Rgb water;
    private boolean exhausted;

    public Sample advance(Source source, Budget budget) {
        if (exhausted) {
            return null;
        }
        if (nextY == Integer.MAX_VALUE) {
            nextY = source.top();
            // The lower limit is the source's bottom or 400 below the top, whichever is higher.
            bottom = Math.max(source.bottom(), nextY - 400);
        }
        while (budget.available()) {
            // Once water has been seen, the search for terrain stops after more than 64 blocks
            // below the surface or past the bottom. The tinted water alone is then reported at the
            // surface height.
            if (water != null && (waterTop - nextY > 64 || nextY < bottom)) {
                return new Sample(water.pack(), waterTop);
            }
            if (nextY < bottom) {
                exhausted = true;
                return null;
            }
            // take can still fail if the deadline passes just after available returned true.
            if (!budget.take()) {
                return null;
            }
            int y = nextY--;
            Cell cell = source.read(y);
            if (water != null) {
                // Below a water surface, every non-terrain cell is skipped, including further
                // water.
                if (cell.kind() != Kind.TERRAIN) {
                    continue;
                }
                // The water share starts at 0.5 and grows by 0.03 per block below the surface,
                // capped at 0.92. Terrain 10 blocks down gets 0.8 water.
                double depth = Math.min(0.92, 0.5 + 0.03 * (waterTop - y));
                return new Sample(blend(cell.color(), water, depth).pack(), waterTop);
            }
            if (cell.kind() == Kind.IGNORED) {
                continue;
            }
            if (cell.kind() != Kind.WATER) {
                return new Sample(cell.color().pack(), y);
            }
            waterTop = y;
            Rgb color = cell.color();
            // Pulls the water color toward mid-gray, into the range 0.1..0.9.
            water = new Rgb(color.red() * 0.8 + 0.1, color.green() * 0.8 + 0.1,
                color.blue() * 0.8 + 0.1);
            // A surface on the last allowed row has nothing below it, so it is reported at once.
            if (nextY < bottom) {
                return new Sample(water.pack(), waterTop);
            }
        }
        // Repeats the give-up test after the budget stops the loop, so a water column that is
        // already finished returns now instead of on a later call.
        if (water != null && (waterTop - nextY > 64 || nextY < bottom)) {
            return new Sample(water.pack(), waterTop);
        }
        return null;
    }

    public boolean exhausted() {
        return exhausted;
    }

    private static Rgb blend(Rgb base, Rgb water, double depth) {
        // Linear mix: depth is the water's share and the rest comes from the terrain.
        double baseWeight = 1.0 - depth;
        return new Rgb(base.red() * baseWeight + water.red() * depth,
            base.green() * baseWeight + water.green() * depth,
            base.blue() * baseWeight + water.blue() * depth);
    }
}
