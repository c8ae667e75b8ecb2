/*
 * Models base worker needs as three meters, hunger, energy and sanity, each held between 0 and 100
 * by clamp. choose turns the meters and the current needAction into a need with hysteresis, food
 * applies an item from the fixed table, tick drifts the meters for the activity just performed,
 * and workEfficiency scales work by the lowest meter.
 */
package com.evbeza.common.base;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

final class BaseWorkerLife {
    enum Activity { IDLE, WORK, WALK, EAT, SLEEP, BATHE, NAP, RELAX }
    enum Need { EAT, SLEEP, BATHE }

    private record Food(double hunger, double satisfaction) {}
    /**
     * Each entry gives the hunger restored and the sanity added per item; only these ten items
     * count as food.
     */
    private static final Map<ResourceLocation, Food> FOODS = Map.of(
            id("palforge:red_berries"), new Food(18D, 0.5D),
            id("palforge:lettuce"), new Food(20D, 1D),
            id("palforge:tomato"), new Food(22D, 1D),
            id("palforge:onion"), new Food(16D, 0.5D),
            id("minecraft:apple"), new Food(15D, 1D),
            id("minecraft:bread"), new Food(30D, 3D),
            id("minecraft:carrot"), new Food(12D, 1D),
            id("minecraft:potato"), new Food(8D, 0D),
            id("minecraft:baked_potato"), new Food(25D, 2D),
            id("minecraft:sweet_berries"), new Food(10D, 1D));

    private BaseWorkerLife() {
    }

    private static ResourceLocation id(String raw) {
        return new ResourceLocation(raw);
    }

    static boolean isSupportedFood(ResourceLocation item) {
        return FOODS.containsKey(item);
    }

    static int supportedFoodCount() {
        return FOODS.size();
    }

    /**
     * The order sets the priority: eating beats sleeping, which beats bathing. A need starts at a
     * low threshold and, once needAction names it, continues to a higher one; hunger 50 starts no
     * meal but keeps an ongoing one going until 85.
     */
    static Need choose(PalBaseSavedData.Worker worker, boolean night, boolean nocturnal) {
        if (worker.hunger <= 20D) return Need.EAT;
        if ("eat".equals(worker.needAction) && worker.hunger < 85D) return Need.EAT;
        if (worker.hunger < 35D) return Need.EAT;
        // A worker that is not nocturnal keeps sleeping through the whole night whatever its
        // energy.
        if ("sleep".equals(worker.needAction) && (worker.energy < 92D || (night && !nocturnal))) return Need.SLEEP;
        if (worker.energy < 25D || (night && !nocturnal)) return Need.SLEEP;
        if ("bathe".equals(worker.needAction) && worker.sanity < 85D) return Need.BATHE;
        if (worker.sanity < 30D) return Need.BATHE;
        return null;
    }

    static double workEfficiency(PalBaseSavedData.Worker worker) {
        double criticalNeed = Math.min(worker.hunger, Math.min(worker.energy, worker.sanity));
        // For example, meters of 80, 30 and 60 give a critical value of 30 and an efficiency of
        // 0.65 before the progression multiplier.
        double efficiency = criticalNeed <= 20D ? 0.35D : criticalNeed < 35D ? 0.65D : 1D;
        return efficiency * worker.progressionEfficiency;
    }

    static boolean food(PalBaseSavedData.Worker worker, ResourceLocation item) {
        Food food = FOODS.get(item);
        // Refused at 85 or above, the same point where choose ends an ongoing meal, so a full
        // worker consumes no stock.
        if (food == null || worker.hunger >= 85D) return false;
        worker.hunger = clamp(worker.hunger + food.hunger);
        worker.sanity = clamp(worker.sanity + food.satisfaction);
        return true;
    }

    /**
     * Walking counts as working for energy and hunger loss but not for sanity loss; sleep gains,
     * and the sanity gain from bathing, scale with sleepRecoveryMultiplier.
     */
    static void tick(PalBaseSavedData.Worker worker, Activity activity, double sleepRecoveryMultiplier) {
        boolean working = activity == Activity.WORK || activity == Activity.WALK;
        double energy = working ? -0.06D : -0.018D;
        double sanity = activity == Activity.WORK ? -0.035D : 0.005D;
        if (activity == Activity.SLEEP) {
            energy = 1.2D * sleepRecoveryMultiplier;
            sanity = 0.08D * sleepRecoveryMultiplier;
        } else if (activity == Activity.BATHE) {
            energy = 0.2D;
            sanity = 1.5D * sleepRecoveryMultiplier;
        } else if (activity == Activity.NAP) {
            energy = 0.3D;
            sanity = -0.025D;
        } else if (activity == Activity.RELAX) {
            energy = 0.06D;
            sanity = 0.12D;
        }
        worker.hunger = clamp(worker.hunger - (working ? 0.055D : activity == Activity.SLEEP ? 0.02D : 0.035D));
        worker.energy = clamp(worker.energy + energy);
        // Hunger is updated first, so the 0.15 starvation penalty on sanity starts on the same
        // call that hunger reaches 0.
        worker.sanity = clamp(worker.sanity + sanity - (worker.hunger <= 0D ? 0.15D : 0D));
    }

    private static double clamp(double value) {
        // Also rounds to four decimals, e.g. 12.345678 becomes 12.3457.
        return Math.round(Math.max(0D, Math.min(100D, value)) * 10_000D) / 10_000D;
    }
}
