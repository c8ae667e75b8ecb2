/*
 * Loads the grove visual geometry once, while the class initialises, from a bundled JSON resource,
 * then serves wood-index lookups and per-facing cell shapes. load rejects an unknown schema
 * string, and it requires woods listed with consecutive indexes from 0, exactly twelve of them
 * with oak at 0. It also requires parts for exactly north, east, south and west, with four stages
 * of collision and selection boxes per cell. Any parse or validation failure is rethrown as
 * IllegalStateException from the DATA initializer, so the class cannot initialise. The stored maps
 * and lists are immutable copies.
 */
package com.evbeza.common.base;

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
import java.util.Set;

public final class PalGroveVisualData {
    public record Offset(int x, int y, int z) {}

    /**
     * Summing all six values lets one finiteness check catch a NaN or infinite value in any of
     * them. Sizes must be strictly positive, but the origin may be zero or negative.
     */
    public record Box(double x, double y, double z, double width, double height, double depth) {
        public Box {
            if (!Double.isFinite(x + y + z + width + height + depth) || width <= 0.0D || height <= 0.0D || depth <= 0.0D) {
                throw new IllegalArgumentException("Invalid grove shape");
            }
        }
    }

    public record Stage(List<Box> collision, List<Box> selection) {
        public Stage {
            collision = List.copyOf(collision);
            selection = List.copyOf(selection);
        }
    }

    /**
     * stages is copied before its size is checked, and exactly four stages are required.
     */
    public record Cell(Offset offset, List<Stage> stages) {
        public Cell {
            stages = List.copyOf(stages);
            if (stages.size() != 4) {
                throw new IllegalArgumentException("Expected four grove stages");
            }
        }
    }

    private record Data(Map<String, Integer> woods, Map<String, List<Cell>> parts) {}

    private static final Data DATA = load();

    private PalGroveVisualData() {}

    /**
     * Null-safe: null is simply reported as unknown.
     */
    public static boolean knownWood(String wood) {
        return wood != null && DATA.woods().containsKey(wood);
    }

    /**
     * A null or unknown wood maps to 0, and load guarantees that 0 is oak's index.
     */
    public static int woodIndex(String wood) {
        return knownWood(wood) ? DATA.woods().get(wood) : 0;
    }

    /**
     * Falls back to "oak" for the same cases in which woodIndex falls back to 0.
     */
    public static String normalizedWood(String wood) {
        return knownWood(wood) ? wood : "oak";
    }

    /**
     * An unknown facing gives an empty list instead of an error.
     */
    public static List<Cell> parts(String facing) {
        return DATA.parts().getOrDefault(facing, List.of());
    }

    private static Data load() {
        String path = "/data/palforge/base/grove-visuals.json";
        try (InputStream stream = PalGroveVisualData.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing " + path);
            }
            JsonObject document = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            if (!"evbeza.java.grove-visuals/1".equals(document.get("schema").getAsString())) {
                throw new IllegalArgumentException("Unknown grove shape schema");
            }
            Map<String, Integer> woods = new LinkedHashMap<>();
            for (JsonElement element : document.getAsJsonArray("woods")) {
                JsonObject wood = element.getAsJsonObject();
                // Each entry's index must equal the count read so far, so the entries must appear
                // as 0, 1, 2 and so on. putIfAbsent returns non-null for a repeated id. For
                // example, a second entry with index 2, or one reusing the first id, is rejected.
                if (wood.get("index").getAsInt() != woods.size()
                        || woods.putIfAbsent(wood.get("id").getAsString(), woods.size()) != null) {
                    throw new IllegalArgumentException("Invalid published grove wood index");
                }
            }
            // The catalog must hold exactly 12 woods with oak at index 0; getOrDefault makes a
            // missing oak count as -1 and fail.
            if (woods.size() != 12 || woods.getOrDefault("oak", -1) != 0) {
                throw new IllegalArgumentException("Published grove wood catalog changed");
            }
            Map<String, List<Cell>> parts = new LinkedHashMap<>();
            JsonObject rotations = document.getAsJsonObject("parts");
            // Each facing's array becomes a list of cells with an integer offset and a list of
            // stages; the four-stage rule is enforced when each Cell is built.
            for (String facing : rotations.keySet()) {
                List<Cell> cells = new ArrayList<>();
                for (JsonElement element : rotations.getAsJsonArray(facing)) {
                    JsonObject row = element.getAsJsonObject();
                    JsonArray xyz = row.getAsJsonArray("offset");
                    Offset offset = new Offset(
                            xyz.get(0).getAsInt(),
                            xyz.get(1).getAsInt(),
                            xyz.get(2).getAsInt()
                    );
                    List<Stage> stages = new ArrayList<>();
                    for (JsonElement value : row.getAsJsonArray("stages")) {
                        JsonObject stage = value.getAsJsonObject();
                        stages.add(new Stage(
                                boxes(stage.getAsJsonArray("collision")),
                                boxes(stage.getAsJsonArray("selection"))
                        ));
                    }
                    cells.add(new Cell(offset, stages));
                }
                parts.put(facing, List.copyOf(cells));
            }
            // Comparing whole sets rejects both a missing facing and any extra key.
            if (!parts.keySet().equals(Set.of("north", "east", "south", "west"))) {
                throw new IllegalArgumentException("Missing grove facing");
            }
            return new Data(Map.copyOf(woods), Map.copyOf(parts));
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read canonical grove growth geometry", exception);
        }
    }

    /**
     * origin and size must each hold at least three numbers. Each Box validates its own values,
     * and the list is returned as an immutable copy.
     */
    private static List<Box> boxes(JsonArray rows) {
        List<Box> result = new ArrayList<>();
        for (JsonElement element : rows) {
            JsonObject shape = element.getAsJsonObject();
            JsonArray origin = shape.getAsJsonArray("origin");
            JsonArray size = shape.getAsJsonArray("size");
            result.add(new Box(
                    origin.get(0).getAsDouble(),
                    origin.get(1).getAsDouble(),
                    origin.get(2).getAsDouble(),
                    size.get(0).getAsDouble(),
                    size.get(1).getAsDouble(),
                    size.get(2).getAsDouble()
            ));
        }
        return List.copyOf(result);
    }
}
