/*
 * Fixed catalogue of base station kinds, each with a category, work skill and worker cap and, for
 * production and crop kinds, output and crop data, looked up by id through a map built when the
 * enum loads.
 */
package com.evbeza.common.base;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

public enum BaseStationKind {
    /**
     * Arguments are id, category, skill, worker cap, output item, seed item, harvest count and
     * grow seconds; production kinds allow three workers and have no seed or crop timing.
     */
    STONE_PIT("stone_pit", Category.PRODUCTION, "mining", 3,
            "minecraft:cobblestone", "", 0, 0),
    LOGGING_SITE("logging_site", Category.PRODUCTION, "lumbering", 3,
            "minecraft:oak_log", "", 0, 0),
    EMERALD_QUARRY("emerald_quarry", Category.PRODUCTION, "mining", 3,
            "minecraft:emerald", "", 0, 0),
    DIAMOND_QUARRY("diamond_quarry", Category.PRODUCTION, "mining", 3,
            "minecraft:diamond", "", 0, 0),
    REDSTONE_QUARRY("redstone_quarry", Category.PRODUCTION, "mining", 3,
            "minecraft:redstone", "", 0, 0),
    LAPIS_QUARRY("lapis_quarry", Category.PRODUCTION, "mining", 3,
            "minecraft:lapis_lazuli", "", 0, 0),
    /**
     * Beds, hot springs and the feed box take one worker and have no skill, output or crop data.
     */
    STRAW_PAL_BED("straw_pal_bed", Category.BED, "", 1, "", "", 0, 0),
    FLUFFY_PAL_BED("fluffy_pal_bed", Category.BED, "", 1, "", "", 0, 0),
    LARGE_PAL_BED("large_pal_bed", Category.BED, "", 1, "", "", 0, 0),
    HOT_SPRING("hot_spring", Category.BATH, "", 1, "", "", 0, 0),
    HIGH_QUALITY_HOT_SPRING("high_quality_hot_spring", Category.BATH, "", 1, "", "", 0, 0),
    FEED_BOX("feed_box", Category.FOOD, "", 1, "", "", 0, 0),
    /**
     * Crops list both harvest and seed items; e.g. red berries pair a harvest count of 6 with 90
     * grow seconds.
     */
    RED_BERRY_CROP("red_berry_crop", Category.CROP, "planting", 1,
            "palforge:red_berries", "palforge:berry_seeds", 6, 90),
    LETTUCE_CROP("lettuce_crop", Category.CROP, "planting", 1,
            "palforge:lettuce", "palforge:lettuce_seeds", 4, 120),
    TOMATO_CROP("tomato_crop", Category.CROP, "planting", 1,
            "palforge:tomato", "palforge:tomato_seeds", 5, 120),
    ONION_CROP("onion_crop", Category.CROP, "planting", 1,
            "palforge:onion", "palforge:onion_seeds", 4, 150);

    /**
     * Built from each constant's id; Collectors.toUnmodifiableMap throws on a duplicate key, so
     * two kinds sharing an id would fail class initialization.
     */
    private static final Map<String, BaseStationKind> BY_ID = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(BaseStationKind::id, Function.identity()));

    private final String id;
    private final Category category;
    private final String skill;
    private final int maxWorkers;
    private final ResourceLocation output;
    private final ResourceLocation seed;
    private final int harvestCount;
    private final int growSeconds;

    public enum Category {
        PRODUCTION, BED, BATH, FOOD, CROP
    }

    BaseStationKind(String id, Category category, String skill, int maxWorkers,
            String output, String seed, int harvestCount, int growSeconds) {
        this.id = id;
        this.category = category;
        this.skill = skill;
        this.maxWorkers = maxWorkers;
        // Empty strings become null, so output() and seed() return null for kinds without them;
        // non-empty values must be valid resource locations or the enum fails to load.
        this.output = output.isEmpty() ? null : new ResourceLocation(output);
        this.seed = seed.isEmpty() ? null : new ResourceLocation(seed);
        this.harvestCount = harvestCount;
        this.growSeconds = growSeconds;
    }

    public String id() {
        return id;
    }

    public Category category() {
        return category;
    }

    public String skill() {
        return skill;
    }

    public int maxWorkers() {
        return maxWorkers;
    }

    public ResourceLocation output() {
        return output;
    }

    public ResourceLocation seed() {
        return seed;
    }

    public int harvestCount() {
        return harvestCount;
    }

    public int growSeconds() {
        return growSeconds;
    }

    /**
     * Returns null for any id not in the catalogue, so callers must check the result.
     */
    public static BaseStationKind byId(String value) {
        return BY_ID.get(value);
    }
}
