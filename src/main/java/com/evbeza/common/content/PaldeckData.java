/*
 * Reads the Paldeck catalog JSON from the classpath once, when the class initialises INSTANCE, and
 * keeps an immutable species map and an ordered entry list. Loading validates every species and
 * the numbered range, and any failure surfaces as ExceptionInInitializerError. Entries run from
 * 001 to the catalog's max, each variant number followed by its B entry, with unmatched species
 * appended. Lookups accept ids with or without the palforge: namespace.
 */
package com.evbeza.common.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PaldeckData {

    /**
     * food is -1 when its JSON value is null, jobs holds exactly as many values as JOBS, and the
     * two levels are the first two wildLevels values.
     */
    public record Species(String id, String number, List<String> elements, List<Integer> jobs,
                          int food, List<String> zones, int minimumLevel, int maximumLevel,
                          boolean hasHabitat) {
    }

    /**
     * index is the entry's position in entries; species is null for a number the catalog leaves
     * empty.
     */
    public record Entry(int index, String number, Species species) {
    }

    public static final List<String> JOBS = List.of(
        "kindling", "watering", "planting", "generating_electricity", "handiwork", "gathering",
        "lumbering", "mining", "medicine", "cooling", "transporting", "farming"
    );
    public static final List<String> ZONES = List.of(
        "plains", "forest", "taiga", "swamp", "snow", "savanna", "desert", "mesa", "ocean", "underground"
    );

    public static final PaldeckData INSTANCE = load();

    private final Map<String, Species> species;
    private final List<Entry> entries;

    private PaldeckData(Map<String, Species> species, List<Entry> entries) {
        // Map.copyOf does not keep the LinkedHashMap order, so ordered traversal has to go through
        // entries.
        this.species = Map.copyOf(species);
        this.entries = List.copyOf(entries);
    }

    public List<Entry> entries() {
        return this.entries;
    }

    /**
     * A bare id such as foo is looked up as palforge:foo, and an unknown id returns null.
     */
    public Species species(String id) {
        return this.species.get(id.contains(":") ? id : "palforge:" + id);
    }

    /**
     * Scans in entry order, skips empty numbers, and returns null when nothing matches.
     */
    public Entry entry(String id) {
        String canonical = id.contains(":") ? id : "palforge:" + id;
        return this.entries.stream()
            .filter(entry -> entry.species() != null && entry.species().id().equals(canonical))
            .findFirst()
            .orElse(null);
    }

    /**
     * Strips only the nine-character palforge: prefix; other namespaces stay, so other:foo is
     * returned unchanged.
     */
    public static String local(String id) {
        return id.startsWith("palforge:")
            ? id.substring(9)
            : id;
    }

    public static String textKey(Species species, String field) {
        return "evbeza.paldeck." + local(species.id()) + "." + field;
    }

    /**
     * An entry without a species uses the generic image; otherwise number 012B gives
     * gui/paldeck/silhouette_012b.
     */
    public static String silhouette(Entry entry) {
        return "gui/paldeck/silhouette_" + (entry.species() == null
            ? "generic"
            : entry.number().toLowerCase(Locale.ROOT));
    }

    private static PaldeckData load() {
        try (var stream = PaldeckData.class.getResourceAsStream("/data/palforge/paldeck/catalog.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing Paldeck catalog");
            }
            JsonObject data = JsonParser.parseReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            Map<String, Species> species = new LinkedHashMap<>();
            Map<String, Species> byNumber = new LinkedHashMap<>();
            for (var element : data.getAsJsonObject("species").entrySet()) {
                JsonObject row = element.getValue().getAsJsonObject();
                List<Integer> jobs = new ArrayList<>();
                row.getAsJsonArray("jobs").forEach(job -> jobs.add(job.getAsInt()));
                var levels = row.getAsJsonArray("wildLevels");
                Species value = new Species(
                    element.getKey(),
                    row.get("no").getAsString(),
                    strings(row.getAsJsonArray("elements")),
                    List.copyOf(jobs),
                    row.get("food").isJsonNull() ? -1 : row.get("food").getAsInt(),
                    strings(row.getAsJsonArray("zones")),
                    levels.get(0).getAsInt(),
                    levels.get(1).getAsInt(),
                    !row.get("habitat").isJsonNull()
                );
                // One message covers three rejections: a job list of the wrong length, a number an
                // earlier species already used (putIfAbsent returns that one), and any id starting
                // with palforge:mammorest.
                if (jobs.size() != JOBS.size()
                    || byNumber.putIfAbsent(value.number(), value) != null
                    || value.id().startsWith("palforge:mammorest")) {
                    throw new IllegalStateException("Invalid Paldeck species");
                }
                species.put(value.id(), value);
            }

            List<Integer> variants = new ArrayList<>();
            data.getAsJsonArray("variants").forEach(variant -> variants.add(variant.getAsInt()));
            List<Entry> entries = new ArrayList<>();
            int maximum = data.get("max").getAsInt();
            // This bound keeps every number within the three digits of the %03d format.
            if (maximum < 1 || maximum > 999) {
                throw new IllegalStateException("Invalid Paldeck bounds");
            }
            // Example: max 3 with variants [2] yields 001, 002, 002B and 003 at indexes 0 to 3.
            // Each remove takes its match out of byNumber, so only unmatched species remain for
            // the append below.
            for (int number = 1; number <= maximum; number++) {
                String no = String.format(Locale.ROOT, "%03d", number);
                entries.add(new Entry(entries.size(), no, byNumber.remove(no)));
                if (variants.contains(number)) {
                    entries.add(new Entry(entries.size(), no + "B", byNumber.remove(no + "B")));
                }
            }
            // Species whose number is outside the numbered range are appended at the end.
            byNumber.forEach((number, leftover) ->
                entries.add(new Entry(entries.size(), number, leftover)));
            // The cap is 320 entries, the most that the bank and cell buttons of PaldeckProtocol
            // can address.
            if (entries.size() > PaldeckProtocol.MAX_ENTRIES) {
                throw new IllegalStateException("Paldeck exceeds native selector banks");
            }
            return new PaldeckData(species, entries);
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private static List<String> strings(Iterable<JsonElement> values) {
        List<String> result = new ArrayList<>();
        values.forEach(value -> result.add(value.getAsString()));
        return List.copyOf(result);
    }
}
