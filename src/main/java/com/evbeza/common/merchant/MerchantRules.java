/*
 * Holds the fixed trading rules: a restock period of 72,000 ticks, a pool of ten common species, a
 * price formula and the random draw of a merchant's six offers. `Roll` supplies the randomness,
 * and `checked` rejects any value outside `[0, bound)`.
 */
package com.evbeza.common.merchant;

import java.util.ArrayList;
import java.util.List;

public final class MerchantRules {
    public static final long RESTOCK_TICKS = 72_000L;
    public static final List<String> COMMON_POOL = List.of(
        "palforge:lamball", "palforge:cattiva", "palforge:chikipi", "palforge:lifmunk",
        "palforge:fuack", "palforge:sparkit", "palforge:gumoss", "palforge:vixy",
        "palforge:depresso", "palforge:ribunny");

    public record OfferSpec(String species, int level, int hpIv, int attackIv, int defenseIv) {}
    @FunctionalInterface public interface Roll { int nextInt(int bound); }

    private MerchantRules() {}

    /**
     * Base price is 1,000 for jetragon, 100 for the three cheapest species, 200 for the rest of
     * the pool and 400 for other palforge species. Each level above 1 adds 5% of the base, with
     * integer division. Example: a level-10 pool species costs 200·145/100 = 290 to buy and 290/4
     * = 72 when sold.
     */
    public static int priceFor(String species, int level, boolean sell) {
        if (species == null || !species.startsWith("palforge:") || level < 1 || level > 100)
            throw new IllegalArgumentException("Pal o nivel comercial inválido");
        int base = species.equals("palforge:jetragon") ? 1_000
            : List.of("palforge:lamball", "palforge:cattiva", "palforge:chikipi").contains(species) ? 100
            : COMMON_POOL.contains(species) ? 200 : 400;
        int value = base * (100 + 5 * (level - 1)) / 100;
        return sell ? value / 4 : value;
    }

    public static List<OfferSpec> sixOffers(Roll random) {
        List<String> pool = new ArrayList<>(COMMON_POOL);
        List<OfferSpec> offers = new ArrayList<>();
        for (int index = 0; index < 6; index++) {
            // Removing each drawn species from the pool keeps the six offers' species distinct.
            String species = pool.remove(checked(random.nextInt(pool.size()), pool.size()));
            // Levels range from 1 to 10, and each of the three IVs ranges from 0 to 100.
            int level = checked(random.nextInt(10), 10) + 1;
            offers.add(new OfferSpec(species, level,
                checked(random.nextInt(101), 101), checked(random.nextInt(101), 101),
                checked(random.nextInt(101), 101)));
        }
        return List.copyOf(offers);
    }

    /**
     * A restock is due once `now` reaches `next`, unless a reservation is holding it back.
     */
    public static boolean due(long now, long next, boolean reserved) { return now >= next && !reserved; }
    /**
     * `addExact` throws on overflow instead of wrapping to a past tick.
     */
    public static long nextRestock(long now) { return Math.addExact(now, RESTOCK_TICKS); }

    private static int checked(int value, int bound) {
        if (value < 0 || value >= bound) throw new IllegalArgumentException("Azar comercial inválido");
        return value;
    }
}
