/*
 * Maps levels 1..80 to cumulative experience thresholds for Pals and trainers and to a capture
 * reward for each level. It also maps experience back to a level by binary search over the same
 * threshold tables. Level lookups reject anything outside 1..80, level searches reject negative
 * experience, and addPalXp keeps a Pal's total at or below the level-80 threshold.
 */
package com.evbeza.common.progression;

/**
 * Deterministic Pal/trainer progression and capture XP curves for levels 1..80.
 */
public final class PalProgression {
    /**
     * Cumulative Pal experience needed to reach each level, indexed by level minus one, so level 1
     * needs 0 and level 2 needs 25; levelFrom's binary search relies on these values rising.
     */
    private static final long[] PAL_XP = {0L,25L,56L,93L,138L,207L,306L,440L,616L,843L,1131L,1492L,1941L,2495L,3175L,4007L,5021L,6253L,7747L,9555L,11740L,14378L,17559L,21392L,26007L,31561L,38241L,46272L,55925L,67524L,81458L,98195L,118294L,142429L,171406L,206194L,247955L,298084L,358255L,430475L,517155L,621186L,746039L,895878L,1075701L,1291504L,1550483L,1861273L,2234236L,2681807L,3218908L,3863445L,4636905L,5565072L,6678888L,8015483L,9619412L,11544143L,13853835L,16625481L,19951472L,23942677L,28732138L,34479507L,41376365L,48273223L,55170081L,62066939L,68963797L,75860655L,82757513L,89654371L,96551229L,103448087L,110344945L,117241803L,124138661L,131035519L,137932377L,144829235L,151726093L,158622951L,165519809L,172416667L,179313525L,186210383L,193107241L,200004099L,206900957L,213797815L,220694673L,227591531L,234488389L,241385247L,248282105L,255178963L,262075821L,268972679L,275869537L,282766395L};
    /**
     * Trainer thresholds in the same layout, for example 50 to reach level 2 and 200 for level 3.
     */
    private static final long[] TRAINER_XP = {0L,50L,200L,400L,740L,1260L,1960L,2860L,4010L,5510L,7410L,9810L,12810L,16610L,21287L,26640L,32500L,38867L,47431L,56840L,68784L,81573L,97404L,115094L,136164L,158924L,185064L,212894L,242414L,273624L,308170L,346399L,388694L,435477L,487215L,544422L,607667L,677577L,754844L,840233L,934588L,1038842L,1154024L,1281269L,1421830L,1577090L,1748577L,1937977L,2147151L,2378134L,2633193L,2914828L,3225800L,3569156L,3947260L,4364833L,4824976L,5331215L,5887550L,6498533L,7169350L,7905913L,8714987L,9604263L,10582213L,11658031L,12845734L,14156947L,15604507L,17202587L,18966831L,20914510L,23064692L,25438426L,28058950L,30951910L,34145608L,37671270L,41563358L,45859908L,47456958L,49389388L,51727629L,54556901L,57980320L,62122657L,67134884L,73199679L,80538080L,89417545L,100161699L,113162125L,128892641L,147926565L,170957613L,198825181L,232544939L,273345845L,322714941L,382451548L};
    /**
     * Experience granted for a capture at each level, indexed by level minus one, so a level-1
     * capture yields 10.
     */
    private static final int[] DROP_XP = {10,11,12,14,15,22,29,36,45,56,69,85,103,126,150,167,177,186,243,259,318,330,396,429,495,518,576,595,611,626,672,720,772,827,887,950,1018,1090,1168,1250,1339,1433,1534,1643,1758,1882,2014,2156,2307,2468,2641,2826,3024,3235,3452,3694,3945,4205,4478,4765,5070,5394,5742,6115,6516,6946,7431,7949,8504,9097,9732,10411,11137,11913,12744,13633,14584,15601,16688,17851,6430,7539,8839,10364,12151,14247,16705,19586,22965,26926,32232,39001,47192,57102,69093,83603,101159,122403,148107,179210};

    private PalProgression() {
    }

    public static long palXpForLevel(int level) {
        checkLevel(level);
        return PAL_XP[level - 1];
    }

    public static long trainerXpForLevel(int level) {
        checkLevel(level);
        return TRAINER_XP[level - 1];
    }

    public static int captureXpReward(int level) {
        checkLevel(level);
        return DROP_XP[level - 1];
    }

    public static int palLevel(long xp) {
        return levelFrom(xp, PAL_XP);
    }

    public static int trainerLevel(long xp) {
        return levelFrom(xp, TRAINER_XP);
    }

    public static long addPalXp(long current, long amount) {
        if (amount < 0L) {
            throw new IllegalArgumentException("negative award");
        }
        // The level-80 threshold, 144829235, is the ceiling for a Pal total.
        long cap = palXpForLevel(80);
        // A negative current total counts as zero and the award is trimmed to the cap before
        // adding, e.g. current 144829000 plus 1000 gives 144830000, which clamps back to
        // 144829235.
        return Math.min(cap, Math.max(0L, current) + Math.min(amount, cap));
    }

    /**
     * Returns the highest level whose threshold is at most xp, capped at 80; because the first
     * threshold is 0, any non-negative xp yields at least level 1.
     */
    private static int levelFrom(long xp, long[] thresholds) {
        if (xp < 0L) {
            throw new IllegalArgumentException("negative experience");
        }
        int low = 1;
        int high = 80;

        while (low < high) {
            // Rounding mid upward keeps the range shrinking when high is low plus one; with xp 30
            // over PAL_XP the search settles on level 2, since 25 <= 30 < 56.
            int mid = (low + high + 1) / 2;
            if (thresholds[mid - 1] <= xp) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    private static void checkLevel(int level) {
        if (level < 1 || level > 80) {
            throw new IllegalArgumentException("level outside 1..80");
        }
    }
}
