/*
 * Loads the breeding catalog once from a bundled JSON resource and answers breeding and egg-spawn
 * queries against it. Internal species ids map to breeding names, which feed the rank and combo
 * tables handed to BreedingRules.childOf. Names map to display labels, and egg pools list the
 * species an egg can hatch. Biome rules pick a weighted egg per dimension group. A failed load
 * surfaces as ExceptionInInitializerError when the class is first used.
 */
package com.evbeza.common.breeding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

public final class BreedingCatalog {
    public record Egg(String key, int index, double seconds, double rarity, List<String> species) { }
    public record Child(String species, String egg, String intended, boolean fallback) { }
    public record WeightedEgg(String key, double weight) { }
    public record BiomeRule(List<String> patterns, List<WeightedEgg> eggs) { }

    public static final BreedingCatalog INSTANCE = load();
    public final Map<String, Egg> eggs = new LinkedHashMap<>();
    public float incubatorEggScale;
    private final Map<String, BreedingRules.RankedPal> ranks = new LinkedHashMap<>();
    private final List<BreedingRules.Combo> combos = new ArrayList<>();
    private final Map<String, String> species = new LinkedHashMap<>();
    private final Map<String, String> eggOf = new LinkedHashMap<>();
    private final Map<String, String> labels = new LinkedHashMap<>();
    private final Map<String, List<BiomeRule>> biomes = new LinkedHashMap<>();

    private BreedingCatalog() { }
    public boolean known(String internal) { return species.containsKey(internal); }
    public List<String> species() { return List.copyOf(species.keySet()); }
    public String label(String internal) { return labels.getOrDefault(species.get(internal), internal); }
    public String eggOf(String internal) { return eggOf.getOrDefault(internal, "common"); }

    /**
     * Returns null if either parent is unknown or no child name results. A child name that matches
     * a known species gives the first such species in insertion order. Otherwise an incubator
     * hatches a random parent's species marked as fallback, while other callers get empty species
     * and egg with only the intended label.
     */
    public Child child(String firstInternal, String secondInternal, boolean incubator, DoubleSupplier random) {
        if (!known(firstInternal) || !known(secondInternal)) return null;
        String parent = species.get(firstInternal), partner = species.get(secondInternal);
        String named = BreedingRules.childOf(parent, partner, ranks, combos);
        if (named == null) return null;
        for (Map.Entry<String, String> entry : species.entrySet())
            if (entry.getValue().equals(named)) return new Child(entry.getKey(), eggOf(entry.getKey()), "", false);
        String inherited = random.getAsDouble() < 0.5 ? firstInternal : secondInternal;
        return new Child(incubator ? inherited : "", incubator ? eggOf(inherited) : "", labels.getOrDefault(named, named), incubator);
    }

    /**
     * Any dimension other than the nether and the end uses the overworld rules, and the overworld
     * first has a 1% chance of "mutationpal". The first rule with a pattern contained in the biome
     * id wins. Its weights are walked against a draw scaled to their sum, e.g. weights 3 and 1
     * with random 0.875 give draw 3.5, which passes the first and picks the second. If no rule
     * matches, "common" is returned.
     */
    public String biomeEgg(String dimension, String biome, DoubleSupplier random) {
        String group = dimension.equals("minecraft:the_nether") ? "nether"
                : dimension.equals("minecraft:the_end") ? "end" : "overworld";
        if (group.equals("overworld") && random.getAsDouble() < 0.01) return "mutationpal";
        for (BiomeRule rule : biomes.get(group)) {
            if (rule.patterns.stream().anyMatch(biome::contains)) {
                double total = rule.eggs.stream().mapToDouble(WeightedEgg::weight).sum();
                double draw = random.getAsDouble() * total;
                for (WeightedEgg egg : rule.eggs) if ((draw -= egg.weight) < 0) return egg.key;
                // Covers a draw that never drops below zero through rounding.
                return rule.eggs.get(rule.eggs.size() - 1).key;
            }
        }
        return "common";
    }

    private static BreedingCatalog load() {
        try (InputStream input = BreedingCatalog.class.getResourceAsStream("/data/palforge/breeding/catalog.json")) {
            if (input == null) throw new IllegalStateException("Missing breeding catalog");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            BreedingCatalog result = new BreedingCatalog();
            // The display scale must be finite and in (0, 2].
            result.incubatorEggScale = root.get("incubatorEggScale").getAsFloat();
            if (!Float.isFinite(result.incubatorEggScale) || result.incubatorEggScale <= 0 || result.incubatorEggScale > 2)
                throw new IllegalStateException("Invalid incubator egg display scale");
            JsonObject breeding = root.getAsJsonObject("breeding"), eggs = root.getAsJsonObject("eggs");
            breeding.getAsJsonObject("pals").entrySet().forEach(entry -> {
                JsonObject pal = entry.getValue().getAsJsonObject();
                result.ranks.put(entry.getKey(), new BreedingRules.RankedPal(pal.get("rank").getAsInt(), pal.get("result").getAsBoolean()));
                result.labels.put(entry.getKey(), pal.get("name").getAsString());
            });
            for (JsonElement value : breeding.getAsJsonArray("combos")) {
                JsonArray combo = value.getAsJsonArray();
                result.combos.add(new BreedingRules.Combo(combo.get(0).getAsString(), combo.get(1).getAsString(), combo.get(2).getAsString()));
            }
            // Species must be loaded before the egg pools, because each pool member is checked
            // with known().
            breeding.getAsJsonObject("species").entrySet().forEach(entry -> result.species.put(entry.getKey(), entry.getValue().getAsString()));
            breeding.getAsJsonObject("eggOf").entrySet().forEach(entry -> result.eggOf.put(entry.getKey(), entry.getValue().getAsString()));
            for (JsonElement value : eggs.getAsJsonArray("eggs")) {
                JsonObject entry = value.getAsJsonObject();
                ArrayList<String> species = new ArrayList<>();
                entry.getAsJsonArray("pals").forEach(item -> species.add(item.getAsString()));
                Egg egg = new Egg(entry.get("key").getAsString(), entry.get("index").getAsInt(), entry.get("seconds").getAsDouble(),
                        entry.get("rarity").getAsDouble(), List.copyOf(species));
                // Each pool must be non-empty, reference only known species, and use a key not
                // seen before.
                if (species.isEmpty() || species.stream().anyMatch(unknown -> !result.known(unknown))
                        || result.eggs.put(egg.key, egg) != null) throw new IllegalStateException("Invalid egg pool");
            }
            for (String group : List.of("overworld", "nether", "end")) {
                ArrayList<BiomeRule> rules = new ArrayList<>();
                // Each rule is a two-element array: a list of biome substrings, then a list of
                // [eggKey, weight] pairs.
                for (JsonElement entry : eggs.getAsJsonArray(group)) {
                    JsonArray biomeRule = entry.getAsJsonArray();
                    ArrayList<String> match = new ArrayList<>();
                    ArrayList<WeightedEgg> selected = new ArrayList<>();
                    biomeRule.get(0).getAsJsonArray().forEach(value -> match.add(value.getAsString()));
                    biomeRule.get(1).getAsJsonArray().forEach(value -> selected.add(new WeightedEgg(value.getAsJsonArray().get(0).getAsString(),
                            value.getAsJsonArray().get(1).getAsDouble())));
                    rules.add(new BiomeRule(List.copyOf(match), List.copyOf(selected)));
                }
                result.biomes.put(group, List.copyOf(rules));
            }
            // The load fails unless there are exactly 11 egg pools and neither named species is
            // present.
            if (result.eggs.size() != 11 || result.known("palforge:mammorest") || result.known("palforge:mammorest_cryst"))
                throw new IllegalStateException("Invalid Java breeding roster");
            return result;
        } catch (Exception exception) { throw new ExceptionInInitializerError(exception); }
    }
}
