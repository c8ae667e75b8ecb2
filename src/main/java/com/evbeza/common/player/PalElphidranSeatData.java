/*
 * Loads the baked riding data for this species from one JSON resource when the class is
 * initialised and turns it into immutable tables: bone names, animation clips, support cubes, wing
 * transforms per variant and a support point. Each clip frame row holds lean at index 1, followed
 * by 12 values for every bone starting at index 2. sample interpolates a pose between frames, and
 * contact moves the support point and cubes by that pose's bone matrices before handing them to
 * PalElphidranSeatMath. Any load or format error throws during class initialisation, so none of
 * these methods can be used after a bad resource.
 */
package com.evbeza.common.player;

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

public final class PalElphidranSeatData {
    /**
     * bones maps each bone name to its 12 interpolated matrix values, in the layout
     * PalElphidranSeatMath.transform reads.
     */
    public record Pose(double lean, Map<String, double[]> bones) {}
    public record Cube(String bone, int index, List<PalElphidranSeatMath.Point> vertices) {}
    public record Wing(double[] position, double[] rotation, double[] scale, double[] worldAxes) {}
    private record Clip(double duration, boolean loop, double[][] rows) {}

    /**
     * The order of these fields matters: clips(), cubes(), wings() and point use DATA, and clips()
     * also needs BONES.size(), so moving a field above the one it uses breaks class
     * initialisation.
     */
    private static final JsonObject DATA = load();
    private static final List<String> BONES = strings(DATA.getAsJsonArray("bones"));
    private static final Map<String, Clip> CLIPS = clips();
    private static final List<Cube> CUBES = cubes();
    private static final Map<String, Map<String, Wing>> WINGS = wings();
    private static final PalElphidranSeatMath.Point POINT = point(DATA.getAsJsonArray("pointPixels"));

    private PalElphidranSeatData() {}

    private static JsonObject load() {
        try (InputStream stream = PalElphidranSeatData.class.getResourceAsStream(
                "/assets/palforge/partner/elphidran-seat.json")) {
            if (stream == null) throw new IllegalStateException("Missing Elphidran riding adapter");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only schema 1 at 120 samples is accepted; this check and a missing resource are both
            // wrapped by the catch below, so they appear as the cause of "Invalid Elphidran riding
            // adapter".
            if (data.get("schema").getAsInt() != 1 || data.get("sampleHz").getAsInt() != 120) throw new IllegalStateException("Unsupported Elphidran riding adapter");
            return data;
        } catch (Exception ex) {
            throw new IllegalStateException("Invalid Elphidran riding adapter", ex);
        }
    }

    private static double[] numbers(JsonArray values) {
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; ++i) result[i] = values.get(i).getAsDouble();
        return result;
    }

    private static List<String> strings(JsonArray values) {
        List<String> result = new ArrayList<>();
        for (JsonElement value : values) result.add(value.getAsString());
        return List.copyOf(result);
    }

    private static PalElphidranSeatMath.Point point(JsonArray coordinates) {
        return new PalElphidranSeatMath.Point(coordinates.get(0).getAsDouble(), coordinates.get(1).getAsDouble(), coordinates.get(2).getAsDouble());
    }

    private static Map<String, Clip> clips() {
        Map<String, Clip> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : DATA.getAsJsonObject("clips").entrySet()) {
            JsonObject clip = entry.getValue().getAsJsonObject();
            JsonArray source = clip.getAsJsonArray("frames");
            double[][] rows = new double[source.size()][];
            for (int i = 0; i < rows.length; ++i) {
                rows[i] = numbers(source.get(i).getAsJsonArray());
                // Each row must hold exactly 2 + 12 per bone values; with 3 bones that is 38, and
                // any other length rejects the whole file.
                if (rows[i].length != 2 + BONES.size() * 12) throw new IllegalStateException("Invalid seat pose row");
            }
            result.put(entry.getKey(), new Clip(clip.get("duration").getAsDouble(), clip.get("loop").getAsBoolean(), rows));
        }
        return Map.copyOf(result);
    }

    private static List<Cube> cubes() {
        List<Cube> result = new ArrayList<>();
        for (JsonElement entry : DATA.getAsJsonArray("cubes")) {
            JsonObject cube = entry.getAsJsonObject();
            List<PalElphidranSeatMath.Point> points = new ArrayList<>();
            for (JsonElement value : cube.getAsJsonArray("vertices")) points.add(point(value.getAsJsonArray()));
            result.add(new Cube(cube.get("bone").getAsString(), cube.get("index").getAsInt(), List.copyOf(points)));
        }
        return List.copyOf(result);
    }

    private static Map<String, Map<String, Wing>> wings() {
        Map<String, Map<String, Wing>> result = new LinkedHashMap<>();
        for (var variant : DATA.getAsJsonObject("variants").entrySet()) {
            Map<String, Wing> bones = new LinkedHashMap<>();
            for (var entry : variant.getValue().getAsJsonObject().getAsJsonObject("wing").entrySet()) {
                JsonObject row = entry.getValue().getAsJsonObject();
                bones.put(entry.getKey(), new Wing(numbers(row.getAsJsonArray("position")), numbers(row.getAsJsonArray("rotation")),
                        numbers(row.getAsJsonArray("scale")), row.has("worldAxes") ? numbers(row.getAsJsonArray("worldAxes")) : null));
            }
            result.put(variant.getKey(), Map.copyOf(bones));
        }
        return Map.copyOf(result);
    }

    public static boolean has(String clip) { return CLIPS.containsKey(clip); }
    /**
     * An unknown name fails with a NullPointerException here, not the named error that sample
     * throws.
     */
    public static double duration(String clip) { return CLIPS.get(clip).duration; }
    public static List<Cube> supportCubes() { return CUBES; }
    public static PalElphidranSeatMath.Point supportPoint() { return POINT; }
    /** Bone whose transform positions the support point. */
    public static String supportBone() { return "spine_01"; }

    /**
     * Read from the JSON on every call rather than cached in a field.
     */
    public static float mountedWidth() {
        return DATA.getAsJsonObject("mountedCollision").get("width").getAsFloat();
    }
    public static float mountedHeight() {
        return DATA.getAsJsonObject("mountedCollision").get("height").getAsFloat();
    }

    /**
     * Returns null for a species with no wing entry.
     */
    public static Map<String, Wing> wingPose(String species) { return WINGS.get(species); }
    public static double wingRootSpread() { return DATA.getAsJsonObject("wingAdapter").get("gaitRootSpreadDegrees").getAsDouble(); }
    public static double wingBlendTicks() { return DATA.getAsJsonObject("wingAdapter").get("castBlendTicks").getAsDouble(); }

    /** Linearly interpolates the clip's baked frames at the given time. */
    public static Pose sample(String name, double seconds) {
        Clip clip = CLIPS.get(name);
        if (clip == null) throw new IllegalArgumentException("Unmeasured Elphidran seat clip: " + name);
        double time = Math.max(0, seconds);
        // Negative times clamp to 0; looping clips wrap by duration, others stop on the last
        // frame.
        time = clip.loop ? time % clip.duration : Math.min(time, clip.duration);
        // Maps time onto frame positions; with duration 2 and 5 rows, time 0.75 gives 1.5,
        // blending rows 1 and 2 half and half.
        double scaled = time / clip.duration * (clip.rows.length - 1);
        int first = Math.min((int) scaled, clip.rows.length - 1);
        // At the very end of a non-looping clip, or with a single row, first and last are the same
        // row and weight is 0, so no index goes past the array.
        int last = Math.min(first + 1, clip.rows.length - 1);
        double weight = scaled - first;
        double[] firstRow = clip.rows[first], lastRow = clip.rows[last];
        Map<String, double[]> bones = new LinkedHashMap<>();
        for (int bone = 0; bone < BONES.size(); ++bone) {
            double[] matrix = new double[12];
            int offset = 2 + bone * 12;
            for (int v = 0; v < 12; ++v) matrix[v] = firstRow[offset + v] + (lastRow[offset + v] - firstRow[offset + v]) * weight;
            bones.put(BONES.get(bone), matrix);
        }
        return new Pose(firstRow[1] + (lastRow[1] - firstRow[1]) * weight, Map.copyOf(bones));
    }

    public static PalElphidranSeatMath.Contact contact(Pose pose, double relativeBodyYaw) {
        // The support point moves with the spine_01 matrix, and each cube's vertices move with
        // their own bone's matrix from the same pose.
        PalElphidranSeatMath.Point center = PalElphidranSeatMath.transform(pose.bones.get(supportBone()), POINT);
        List<List<PalElphidranSeatMath.Point>> cubes = new ArrayList<>();
        for (Cube cube : CUBES) {
            double[] matrix = pose.bones.get(cube.bone);
            cubes.add(cube.vertices.stream().map(p -> PalElphidranSeatMath.transform(matrix, p)).toList());
        }
        return PalElphidranSeatMath.contact(center, cubes, pose.lean, relativeBodyYaw);
    }
}
