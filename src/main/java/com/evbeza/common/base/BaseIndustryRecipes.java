/*
 * Loads the base industry recipes once, during class initialisation, from a bundled JSON resource
 * and answers lookups about recipes, station kinds and items. Each recipe lists accepted stations,
 * ingredient counts, result, duration, level and work role. ITEMS gathers every ingredient and
 * result id so item() recognises industry items, with coal and charcoal added as fuels. A missing
 * or invalid resource throws during initialisation, so the class is never usable with a partial
 * table.
 */
package com.evbeza.common.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

final class BaseIndustryRecipes {
    /**
     * thermal is true when the JSON kind is "thermal"; level defaults to 1 and workRole to
     * handiwork when the JSON omits them.
     */
    record Recipe(
            String id,
            String label,
            boolean thermal,
            Set<String> stations,
            Map<ResourceLocation, Integer> ingredients,
            ResourceLocation result,
            int resultCount,
            int seconds,
            int level,
            String workRole) {
        boolean accepts(String station) {
            return this.stations.contains(station);
        }
    }

    /**
     * Must stay declared before ITEMS, because static fields initialise in order and ITEMS streams
     * over the loaded recipes.
     */
    private static final Map<String, Recipe> RECIPES = load();
    private static final Set<String> WORKSHOPS = Set.of(
            "crafting_table", "smithing_table", "lightning_rod", "furnace", "blast_furnace", "smoker");
    private static final Set<ResourceLocation> ITEMS = RECIPES.values().stream()
            .flatMap(recipe -> Stream.concat(
                    recipe.ingredients().keySet().stream(),
                    Stream.of(recipe.result())))
            .collect(Collectors.toUnmodifiableSet());
    private static final Set<ResourceLocation> FUELS = Set.of(
            id("minecraft:coal"), id("minecraft:charcoal"));

    private BaseIndustryRecipes() {
    }

    static Recipe get(String id) {
        return RECIPES.get(id);
    }

    /**
     * The key set comes from a Map.copyOf result, so callers cannot modify it.
     */
    static Set<String> keys() {
        return RECIPES.keySet();
    }

    static boolean workshop(String kind) {
        return WORKSHOPS.contains(kind);
    }

    static boolean craftWorkshop(String kind) {
        return "crafting_table".equals(kind) || "smithing_table".equals(kind);
    }

    static boolean furnace(String kind) {
        return List.of("furnace", "blast_furnace", "smoker").contains(kind);
    }

    static boolean item(ResourceLocation id) {
        return ITEMS.contains(id) || FUELS.contains(id);
    }

    static boolean fuel(ResourceLocation id) {
        return FUELS.contains(id);
    }

    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }

    /**
     * Reads /data/palforge/base/industry.json as UTF-8 and requires schema 1. Any failure,
     * including missing fields or wrong JSON types, is rethrown wrapped in an
     * IllegalStateException carrying the cause.
     */
    private static Map<String, Recipe> load() {
        try (InputStream input = BaseIndustryRecipes.class.getResourceAsStream(
                "/data/palforge/base/industry.json")) {
            if (input == null) throw new IllegalStateException("Missing industry source contract");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IllegalStateException("Unsupported industry schema");
            Map<String, Recipe> recipes = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("recipes").entrySet()) {
                JsonObject row = entry.getValue().getAsJsonObject();
                Set<String> stations = new HashSet<>();
                for (JsonElement station : row.getAsJsonArray("stations")) {
                    stations.add(station.getAsString());
                }
                Map<ResourceLocation, Integer> ingredients = new LinkedHashMap<>();
                // Each ingredient key is parsed as a ResourceLocation, so a malformed key aborts
                // the whole load.
                row.getAsJsonObject("ingredients").entrySet().forEach(ingredient ->
                        ingredients.put(id(ingredient.getKey()), ingredient.getValue().getAsInt()));
                JsonObject result = row.getAsJsonObject("result");
                Recipe recipe = new Recipe(
                        entry.getKey(),
                        row.get("label").getAsString(),
                        "thermal".equals(row.get("kind").getAsString()),
                        Set.copyOf(stations),
                        Map.copyOf(ingredients),
                        id(result.get("item").getAsString()),
                        result.get("count").getAsInt(),
                        row.get("seconds").getAsInt(),
                        row.has("level") ? row.get("level").getAsInt() : 1,
                        row.has("workRole") ? row.get("workRole").getAsString() : "handiwork");
                // Rejects recipes with seconds or result count below 1, no ingredients, any
                // ingredient count below 1, or a work role other than handiwork or medicine.
                if (recipe.seconds() < 1
                        || recipe.resultCount() < 1
                        || ingredients.isEmpty()
                        || ingredients.values().stream().anyMatch(count -> count < 1)
                        || !"handiwork".equals(recipe.workRole()) && !"medicine".equals(recipe.workRole())) {
                    throw new IllegalStateException("Invalid industry recipe " + entry.getKey());
                }
                recipes.put(entry.getKey(), recipe);
            }
            // Map.copyOf gives no iteration order guarantee, so the JSON order is not preserved in
            // keys().
            return Map.copyOf(recipes);
        } catch (Exception failure) {
            throw new IllegalStateException("Could not load source-derived industry", failure);
        }
    }
}
