/*
 * Reads the bundled elphidran partner contract once, during class initialisation, and exposes its
 * values through static lookups. Static fields initialise in textual order: DATA is loaded and
 * checked first, then GEAR, SUPPORT_POINT and SUPPORT_CUBES are derived from it, so moving DATA
 * below them would make the derivations read null. Any failure while loading or validating becomes
 * an IllegalStateException raised while the class initialises. Gear, the support point and the
 * cubes are cached, while drops and the partner numbers are read from DATA on every call.
 */
package com.evbeza.common.partner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbeza.common.player.PalMountSeatSurface;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class ElphidranData {
    public record Gear(String species, String item, int level) {}
    public record Drop(String item, int minimum, int maximum, double chance) {}

    private static final JsonObject DATA = load();
    /**
     * Map.of rejects duplicate keys and nulls, and gear throws if either JSON entry is missing, so
     * the class fails to initialise unless both species resolve.
     */
    private static final Map<String, Gear> GEAR = Map.of(
            "elphidran", gear("elphidran"),
            "elphidran_aqua", gear("elphidran_aqua"));
    private static final Vec3 SUPPORT_POINT = readSupportPoint();
    private static final List<List<PalMountSeatSurface.Point>> SUPPORT_CUBES = readSupportCubes();

    private ElphidranData() {
    }

    // Loads the bundled contract and refuses to run if its schema or flight balance differs from what the code expects.
    private static JsonObject load() {
        try (InputStream stream = ElphidranData.class.getResourceAsStream("/assets/palforge/partner/elphidran.json")) {
            if (stream == null) throw new IllegalStateException("Missing Elphidran contract");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject partner = root.getAsJsonObject("partner");
            JsonObject flight = root.getAsJsonObject("flight");
            // Each check uses exact double equality against the literal. A missing key throws
            // NullPointerException, and a seat array shorter than three entries throws too; both
            // are wrapped below.
            if (root.get("schema").getAsInt() != 1
                    || partner.get("runtimeRank").getAsInt() != 1
                    || !"while in party".equals(partner.get("condition").getAsString())
                    || partner.get("partnerRange").getAsDouble() != 32.0
                    || flight.get("vertical").getAsDouble() != 0.32
                    || flight.get("cruise").getAsDouble() != 0.30
                    || flight.get("sprint").getAsDouble() != 0.52
                    || flight.getAsJsonArray("seat").get(1).getAsDouble() != 2.873
                    || flight.getAsJsonArray("seat").get(2).getAsDouble() != -0.13) {
                throw new IllegalStateException("Unsupported Elphidran schema or flight balance");
            }
            return root;
        } catch (Exception error) {
            // This also catches the null-stream and mismatch exceptions thrown above, so every
            // failure surfaces under one message with the specific cause attached.
            throw new IllegalStateException("Invalid Elphidran source contract", error);
        }
    }

    private static Gear gear(String species) {
        // Gear rows are keyed with a "palforge:" prefix: "elphidran_aqua" is looked up under
        // "palforge:elphidran_aqua".
        JsonObject value = DATA.getAsJsonObject("partner").getAsJsonObject("gear").getAsJsonObject("palforge:" + species);
        return new Gear(species, value.get("gear").getAsString(), value.get("level").getAsInt());
    }

    public static Gear forSpecies(String species) {
        // Returns null for any species that is not one of the two keys, which callers use as the
        // validity test.
        return GEAR.get(species);
    }

    public static Gear forItem(String item) {
        // Returns null when no gear item matches. If both entries named the same item, Map.of's
        // unspecified iteration order would decide which one is returned.
        return GEAR.values().stream().filter(g -> g.item().equals(item)).findFirst().orElse(null);
    }

    public static double darkBonus() {
        // Only index 0 of the per-rank array is read, and load requires runtimeRank to be 1; an
        // empty array throws.
        return DATA.getAsJsonObject("partner").getAsJsonArray("darkDropBonusByRank").get(0).getAsDouble();
    }

    public static double fireReduction() {
        return DATA.getAsJsonObject("partner").getAsJsonArray("fireReductionByRank").get(0).getAsDouble();
    }

    public static boolean extinguishes() {
        return DATA.getAsJsonObject("partner").get("burnImmunity").getAsBoolean();
    }

    public static double range() {
        return DATA.getAsJsonObject("partner").get("partnerRange").getAsDouble();
    }

    public static List<Drop> drops(String species) {
        JsonObject row = DATA.getAsJsonObject("partner").getAsJsonObject("darkTargets").getAsJsonObject(species);
        // A species with no row, or with a JSON null lootTable, yields an empty list, which the
        // death bonus treats as nothing to drop.
        if (row == null || row.get("lootTable").isJsonNull()) return List.of();
        List<Drop> result = new ArrayList<>();
        for (JsonElement value : row.getAsJsonArray("drops")) {
            JsonObject drop = value.getAsJsonObject();
            // Values are taken as written: min ≤ max and a chance within 0..1 are not checked
            // here.
            result.add(new Drop(drop.get("itemId").getAsString(), drop.get("min").getAsInt(),
                    drop.get("max").getAsInt(), drop.get("chance").getAsDouble()));
        }
        return List.copyOf(result);
    }

    public static String supportBone() {
        return DATA.getAsJsonObject("seatSupport").get("bone").getAsString();
    }

    public static Vec3 supportPoint() {
        return SUPPORT_POINT;
    }

    private static Vec3 readSupportPoint() {
        JsonArray point = DATA.getAsJsonObject("seatSupport").getAsJsonArray("point");
        // The point needs at least three numbers; any extra entries are ignored.
        return new Vec3(point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble());
    }

    public static List<List<PalMountSeatSurface.Point>> supportCubes() {
        return SUPPORT_CUBES;
    }

    /**
     * Each cube is a list of three-number points, and both levels are made immutable so callers
     * can't alter the shared cached list.
     */
    private static List<List<PalMountSeatSurface.Point>> readSupportCubes() {
        List<List<PalMountSeatSurface.Point>> cubes = new ArrayList<>();
        for (JsonElement cube : DATA.getAsJsonObject("seatSupport").getAsJsonArray("cubes")) {
            List<PalMountSeatSurface.Point> points = new ArrayList<>();
            for (JsonElement value : cube.getAsJsonArray()) {
                JsonArray point = value.getAsJsonArray();
                points.add(new PalMountSeatSurface.Point(point.get(0).getAsDouble(), point.get(1).getAsDouble(), point.get(2).getAsDouble()));
            }
            cubes.add(List.copyOf(points));
        }
        return List.copyOf(cubes);
    }
}
