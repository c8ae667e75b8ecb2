/*
 * Fixed table of farm crops: each constant holds an id, a display label, seed and product item
 * ids, a harvest count and growth seconds. The item ids are parsed into ResourceLocations once,
 * when the enum constants are built. byId finds a crop by its id, and blueprint maps a blueprint
 * kind to a crop.
 */
package com.evbeza.common.base;

import net.minecraft.resources.ResourceLocation;

/** Crops a base farm plot can grow, with their seed and product items. */
public enum PalFarmCrop {
    /**
     * Red berries yield 3 per harvest with 90 growth seconds, the shortest in the table.
     */
    RED_BERRY("red_berry", "Bayas rojas", "palforge:berry_seeds", "palforge:red_berries", 3, 90),
    LETTUCE("lettuce", "Lechuga", "palforge:lettuce_seeds", "palforge:lettuce", 2, 120),
    TOMATO("tomato", "Tomate", "palforge:tomato_seeds", "palforge:tomato", 3, 120),
    ONION("onion", "Cebolla", "palforge:onion_seeds", "palforge:onion", 2, 150),
    WHEAT("wheat", "Trigo", "minecraft:wheat_seeds", "minecraft:wheat", 1, 120),
    /**
     * Carrot and potato use the same item as both seed and product.
     */
    CARROT("carrot", "Zanahoria", "minecraft:carrot", "minecraft:carrot", 2, 120),
    POTATO("potato", "Patata", "minecraft:potato", "minecraft:potato", 2, 120),
    BEETROOT("beetroot", "Remolacha", "minecraft:beetroot_seeds", "minecraft:beetroot", 1, 120);

    private final String id;
    private final String label;
    private final ResourceLocation seed;
    private final ResourceLocation product;
    private final int harvestCount;
    private final int growthSeconds;

    PalFarmCrop(String id, String label, String seed, String product,
            int harvestCount, int growthSeconds) {
        this.id = id;
        this.label = label;
        this.seed = new ResourceLocation(seed);
        this.product = new ResourceLocation(product);
        this.harvestCount = harvestCount;
        this.growthSeconds = growthSeconds;
    }

    public String id() { return id; }
    public String label() { return label; }
    public ResourceLocation seed() { return seed; }
    public ResourceLocation product() { return product; }
    public int harvestCount() { return harvestCount; }
    public int growthSeconds() { return growthSeconds; }
    /** Structure kind of this crop's farm plot. */
    public String structureKind() { return "farm_plot_" + id; }

    public static PalFarmCrop byId(String id) {
        // Linear search over all constants; an unknown or null id returns null.
        for (var crop : values()) if (crop.id.equals(id)) return crop;
        return null;
    }

    /**
     * Only the four palforge crops have blueprint kinds; the vanilla crops and any other kind
     * return null.
     */
    public static PalFarmCrop blueprint(String kind) {
        return switch (kind) {
            case "red_berry_crop" -> RED_BERRY;
            case "lettuce_crop" -> LETTUCE;
            case "tomato_crop" -> TOMATO;
            case "onion_crop" -> ONION;
            default -> null;
        };
    }
}
