/*
 * Loads travel constants and block id sets from a bundled JSON resource when the class
 * initializes. Class loading fails with IllegalStateException if the resource is missing or its
 * fixed contract values differ. From a world seed and a cell id, FNV-1a hashing chooses candidate
 * spots and floor levels the same way on every run. ColumnScan walks a block column downward to
 * collect floors with enough headroom, and further helpers give pad offsets around a palbox and
 * starter spots near a point.
 */
package com.evbeza.common.content;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PalTravelRules {
    public static final String OVERWORLD = "minecraft:overworld", NETHER = "minecraft:the_nether", END = "minecraft:the_end";
    public static final Set<String> DIMENSIONS = Set.of(OVERWORLD, NETHER, END);
    /**
     * DATA must be declared before the constants and TERRAIN below, because static initializers
     * run in text order and they all read it.
     */
    private static final JsonObject DATA = load();
    public static final int CELL_SIZE = DATA.get("cellSize").getAsInt();
    public static final int CANDIDATES = DATA.get("candidates").getAsInt();
    public static final int SURVEY = DATA.get("surveyVersion").getAsInt();
    public static final int STARTER_ATTEMPTS = DATA.get("starterAttempts").getAsInt();
    public static final int GENERATION_RADIUS = DATA.get("generationRadius").getAsInt();
    public static final int JOIN_GRACE = DATA.get("joinGrace").getAsInt();
    public static final int FILL_DEPTH = DATA.get("fillDepth").getAsInt();
    public static final int MAX_WRITES = DATA.get("maximumWrites").getAsInt();

    public record Spot(int x, int z) {}

    private static final Map<String, Set<String>> TERRAIN = Map.of(
            "natural", readSet("natural"), "replaceable", readSet("replaceable"), "soft", readSet("soft"),
            "water", readSet("water"), "palboxPassable", readSet("palboxPassable"),
            "palboxHazards", readSet("palboxHazards"), "columnOpen", readSet("columnOpen"));

    private PalTravelRules() {}

    private static JsonObject load() {
        try (var stream = PalTravelRules.class.getResourceAsStream("/assets/palforge/metadata/travel_rules.json")) {
            if (stream == null) throw new IllegalStateException("Missing published travel rules");
            var data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // The file must match schema 1, 3 region cells, 8 candidates and 4 blocks of headroom,
            // the last matching the open-run check in ColumnScan.
            if (data.get("schema").getAsInt() != 1 || data.get("regionCells").getAsInt() != 3 ||
                    data.get("candidates").getAsInt() != 8 || data.get("headroom").getAsInt() != 4)
                throw new IllegalStateException("Unreviewed travel source contract");
            return data;
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read travel rules", error);
        }
    }

    private static Set<String> readSet(String key) {
        var result = new LinkedHashSet<String>();
        DATA.getAsJsonArray(key).forEach(value -> result.add(value.getAsString()));
        // Duplicate ids in the JSON array collapse, and the returned set is unmodifiable.
        return Set.copyOf(result);
    }

    /**
     * An unknown set name behaves as an empty set, so it returns false rather than throwing.
     */
    public static boolean terrain(String set, String id) { return TERRAIN.getOrDefault(set, Set.of()).contains(id); }

    public static String cellId(String dimension, int x, int z) {
        // The long cast keeps Math.abs correct for Integer.MIN_VALUE; the ±78124 bound keeps
        // coordinates to at most five digits, as canonicalCell's pattern requires.
        if (!DIMENSIONS.contains(dimension) || Math.abs((long) x) > 78_124L || Math.abs((long) z) > 78_124L)
            throw new IllegalArgumentException("Invalid travel cell");
        // Overworld cells have no prefix, e.g. "12,-3", while the Nether gives "nether:12,-3".
        var prefix = NETHER.equals(dimension) ? "nether:" : END.equals(dimension) ? "end:" : "";
        return prefix + x + "," + z;
    }

    public static boolean canonicalCell(String key) {
        // Rebuilding the id with cellId and comparing rejects non-canonical spellings such as
        // "-0,5" or "007,1", which parse to numbers that print differently.
        if (key == null || !key.matches("(?:(?:nether|end):)?-?\\d{1,5},-?\\d{1,5}")) return false;
        var dimension = key.startsWith("nether:") ? NETHER : key.startsWith("end:") ? END : OVERWORLD;
        // For overworld keys indexOf returns -1, so the substring starts at 0.
        var coordinates = key.substring(key.indexOf(':') + 1).split(",");
        try { return cellId(dimension, Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1])).equals(key); }
        catch (IllegalArgumentException invalid) { return false; }
    }

    /**
     * Every third cell on both axes is a spawn cell, e.g. (3, -6) is one because floorMod(-6, 3)
     * is 0.
     */
    public static boolean spawnCell(int x, int z) { return Math.floorMod(x, 3) == 0 && Math.floorMod(z, 3) == 0; }

    // 32-bit FNV-1a
    public static int hash(String text) {
        // 32-bit FNV offset basis; int multiplication wraps modulo 2^32, as the hash expects.
        int value = 0x811c9dc5;
        for (int index = 0; index < text.length(); index += 1) value = (value ^ text.charAt(index)) * 0x01000193;
        return value;
    }

    public static Spot candidate(long seed, String dimension, int regionX, int regionZ, int attempt) {
        if (attempt < 0 || attempt >= CANDIDATES) throw new IllegalArgumentException("Travel attempt");
        var cell = cellId(dimension, regionX, regionZ);
        // The hash is read as unsigned, so the offset is in 0..11 even when the int is negative.
        int x = (int) (Integer.toUnsignedLong(hash(seed + ":x:" + cell)) % 12L);
        int z = (int) (Integer.toUnsignedLong(hash(seed + ":z:" + cell)) % 12L);
        // 37 and 144 share no factor, so the 8 attempts land on 8 different grid points. For
        // example, x 3, z 2 and attempt 1 give 64, which is column 4, row 5.
        int index = (x + 12 * z + attempt * 37) % 144;
        // Grid points are 16 blocks apart starting 104 blocks into the cell, e.g. column 4 gives
        // 104 + 64 = 168.
        return new Spot(regionX * CELL_SIZE + 104 + (index % 12) * 16, regionZ * CELL_SIZE + 104 + (index / 12) * 16);
    }

    public static int chooseLevel(long seed, String dimension, int regionX, int regionZ, int attempt,
                                  List<Integer> levels) {
        if (levels.isEmpty()) throw new IllegalArgumentException("No travel floors");
        long chance = Integer.toUnsignedLong(hash(seed + ":level:" + cellId(dimension, regionX, regionZ)
                + ":" + attempt));
        // Half of the hash values pick the first level, e.g. chance 1234 gives 34 < 50.
        if (levels.size() == 1 || chance % 100L < 50L) return levels.get(0);
        // Otherwise the bits above the lowest 8 pick evenly among the remaining levels.
        return levels.get(1 + (int) ((chance >>> 8) % (levels.size() - 1)));
    }

    public static int minimumFloor() { return DATA.get("minimumFloor").getAsInt(); }
    public static int maximumFloors() { return DATA.get("maximumFloors").getAsInt(); }
    public static int floorLimit(String dimension) {
        // Dimensions other than the Nether use a fixed limit of 314.
        return NETHER.equals(dimension) ? DATA.get("netherFloorLimit").getAsInt() : 314;
    }

    /**
     * Must be fed stand heights one block apart in descending order. A non-surface stand becomes a
     * floor when a run of at least 4 open blocks sits directly above it, and the recorded floor is
     * stand + 1.
     */
    public static final class ColumnScan {
        private final int surfaceFloor, limit;
        private final List<Integer> floors = new ArrayList<>();
        private int openRun, runs;
        private int previous = Integer.MAX_VALUE;

        public ColumnScan(String dimension, int surfaceFloor) {
            this.surfaceFloor = surfaceFloor;
            this.limit = floorLimit(dimension);
        }

        public void accept(int stand, boolean open, boolean natural) {
            // Any gap or upward step throws, because open-run counting assumes consecutive blocks.
            if (previous != Integer.MAX_VALUE && previous - 1 != stand)
                throw new IllegalArgumentException("Noncontiguous travel column");
            previous = stand;
            if (stand == surfaceFloor) {
                // The surface floor needs no open run above it, only a natural block within range.
                if (natural && stand >= minimumFloor() && stand <= limit && stand + 1 <= 315) floors.add(stand + 1);
                openRun = 0;
                return;
            }
            if (open) { openRun += 1; return; }
            // A qualifying stand that is not natural still counts toward maximumFloors, although
            // no floor is added for it.
            if (openRun >= 4 && stand >= minimumFloor() && stand <= limit && stand + 1 <= 315 &&
                    (stand == surfaceFloor || runs < maximumFloors())) {
                if (stand != surfaceFloor) runs += 1;
                if (natural) floors.add(stand + 1);
            }
            openRun = 0;
        }

        public List<Integer> floors() { return List.copyOf(floors); }
    }

    /**
     * Gives horizontal pad offsets, nearest first, starting from the side given by front;
     * unrecognized values behave as "south". The list holds 12 offsets for every front: the
     * 1.5-times copy of the first always duplicates one of the four distance-3 offsets, and
     * distinct keeps the earlier one.
     */
    public static List<Spot> palboxPads(String front) {
        var first = switch (front) {
            case "north" -> new Spot(0, 2); case "west" -> new Spot(2, 0);
            case "east" -> new Spot(-2, 0); default -> new Spot(0, -2);
        };
        var pads = new ArrayList<>(List.of(first, new Spot(-first.x, -first.z)));
        pads.addAll(front.equals("north") || front.equals("south")
                ? List.of(new Spot(2, 0), new Spot(-2, 0)) : List.of(new Spot(0, 2), new Spot(0, -2)));
        pads.addAll(List.of(new Spot(2, 2), new Spot(-2, 2), new Spot(2, -2), new Spot(-2, -2),
                new Spot(first.x * 3 / 2, first.z * 3 / 2), new Spot(3, 0), new Spot(-3, 0),
                new Spot(0, 3), new Spot(0, -3)));
        return pads.stream().distinct().toList();
    }

    /**
     * Checks chunk centers (16k + 8) within 48 blocks on each axis. A center qualifies if its
     * squared distance is 64 to 2304 (8 to 48 blocks) and it lies in the same cell as the point.
     * Results are sorted nearest first, ties broken by x then z, and capped at STARTER_ATTEMPTS.
     */
    public static List<Spot> starterCandidates(int x, int z) {
        var spots = new ArrayList<Spot>();
        int cellX = Math.floorDiv(x, CELL_SIZE), cellZ = Math.floorDiv(z, CELL_SIZE);
        for (int column = Math.floorDiv(x - 48, 16); column <= Math.floorDiv(x + 48, 16); column += 1)
            for (int row = Math.floorDiv(z - 48, 16); row <= Math.floorDiv(z + 48, 16); row += 1) {
                var spot = new Spot(column * 16 + 8, row * 16 + 8);
                long distance = distance(spot, x, z);
                if (distance >= 64L && distance <= 2304L && Math.floorDiv(spot.x, CELL_SIZE) == cellX
                        && Math.floorDiv(spot.z, CELL_SIZE) == cellZ) spots.add(spot);
            }
        spots.sort(Comparator.comparingLong((Spot spot) -> distance(spot, x, z)).thenComparingInt(Spot::x)
                .thenComparingInt(Spot::z));
        return List.copyOf(spots.subList(0, Math.min(STARTER_ATTEMPTS, spots.size())));
    }

    private static long distance(Spot spot, int x, int z) {
        // Squared distance in long, so large coordinate differences cannot overflow int.
        return (long) (spot.x - x) * (spot.x - x) + (long) (spot.z - z) * (spot.z - z);
    }
}
