package com.evbeza.common.base;

/** Pure rules for farm capacity, actions and crop growth. */
final class PalFarmRules {
    /**
     * 1728 items, a 27-slot container of full stacks.
     */
    static final int STOCK_CAPACITY = 64 * 27;
    /**
     * 256 seeds, four full stacks.
     */
    static final int SEED_CAPACITY = 64 * 4;

    private PalFarmRules() {
    }

    /** Crop stage and the progress accumulated toward the next stage. */
    record Growth(int stage, double progress) {}

    /** Overflow-safe: every operand is checked. */
    static boolean harvestFits(int stock, int seeds, int yield) {
        // Compares against capacity minus yield so the sum is never formed; yield is bounded first
        // so the subtraction cannot go negative.
        return stock >= 0 && seeds >= 0 && yield > 0 && yield <= STOCK_CAPACITY
                && stock <= STOCK_CAPACITY - yield && seeds < SEED_CAPACITY;
    }

    /** Invalid stage or capacity yields no action. */
    static String action(int stage, boolean watered, int seeds, int stock, int yield) {
        // Stage -1 means unplanted and 7 means ripe; out-of-range input returns "" rather than
        // throwing.
        if (stage < -1 || stage > 7 || seeds < 0 || seeds > SEED_CAPACITY || stock < 0 || stock > STOCK_CAPACITY) return "";
        if (stage == -1) return seeds > 0 ? "plant" : "";
        if (stage == 7) return harvestFits(stock, seeds, yield) ? "harvest" : "";
        return watered ? "" : "water";
    }

    /** Positive finite elapsed time is advanced through all completed crop stages. */
    static Growth grow(int stage, double progress, double seconds, int growthSeconds) {
        if (stage < 0 || stage > 7 || !Double.isFinite(progress) || progress < 0
                || !Double.isFinite(seconds) || seconds <= 0 || growthSeconds <= 0) throw new IllegalArgumentException("Invalid observed farm growth");
        // Ripe crops do not grow further and drop any progress.
        if (stage == 7) return new Growth(7, 0);
        double next = progress + seconds;
        // Growth time is split into seven equal steps; with 70 seconds each stage takes 10.
        double threshold = growthSeconds / 7.0D;
        if (!Double.isFinite(next)) throw new IllegalArgumentException("Farm growth overflow");
        // The small epsilon lets progress that lands just under a threshold through rounding still
        // count; advance is capped at the ripe stage.
        int advance = (int) Math.min(7 - stage, Math.floor((next + 1.0e-9D) / threshold));
        if (advance <= 0) return new Growth(stage, next);
        // Leftover progress carries into the next stage, e.g. stage 2, 25 seconds, threshold 10
        // gives stage 4 with 5 left.
        return new Growth(stage + advance, stage + advance == 7 ? 0 : Math.max(0, next - advance * threshold));
    }
}
