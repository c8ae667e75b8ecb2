/*
 * Reads a bundled JSON contract once at class load and serves mount rules, seat geometry and
 * muzzle sockets per species. load parses and version-checks the file, then rules and seats turn
 * it into immutable maps. The other accessors read the raw JSON directly. seatPose and muzzle both
 * map an animation tick to seconds within a looping cycle, find the surrounding keyframes by
 * binary search and interpolate linearly between them. physicalSeat combines seatPose-style
 * matrices with the support geometry to build a world-space contact.
 */
package com.evbeza.common.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Loads the four partner weapon mount rules, seat surfaces and muzzle sockets from the bundled contract. */
public final class PalWeaponMountRules {
    /**
     * Must stay above RULES and SEATS, whose initialisers read it; static fields initialise in
     * textual order, so moving this line below them would leave DATA null while they run.
     */
    private static final JsonObject DATA = load();
    private static final Map<String, Rule> RULES = rules();
    private static final Map<String, SeatAdapter> SEATS = seats();
    private static final String[] GAITS = {"idle", "walk", "run"};

    private PalWeaponMountRules() {
    }

    /**
     * A missing resource, a schema other than 1 or a read error throws during class
     * initialisation, so no member of this class can be used afterwards.
     */
    private static JsonObject load() {
        try (InputStream input = PalWeaponMountRules.class.getResourceAsStream("/assets/palforge/metadata/weapon_mounts.json")) {
            if (input == null) {
                throw new IllegalStateException("Missing partner mount contract");
            }
            JsonObject data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("schema").getAsInt() != 1) {
                throw new IllegalStateException("Unsupported partner mount contract");
            }
            return data;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read partner mount contract", failure);
        }
    }

    private static Map<String, Rule> rules() {
        Map<String, Rule> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : DATA.getAsJsonObject("rules").entrySet()) {
            // Stripping the namespace prefix gives the short name used both for the movement
            // lookup and for the map key that get uses.
            String name = entry.getKey().replace("palforge:", "");
            JsonObject definition = entry.getValue().getAsJsonObject();
            JsonObject seat = definition.getAsJsonObject("seat");
            JsonObject movement = DATA.getAsJsonObject("movement").getAsJsonObject(name);
            Rule rule = new Rule(
                    name,
                    definition.get("kind").getAsString(),
                    definition.get("gear").getAsString(),
                    definition.get("level").getAsInt(),
                    definition.get("budget").getAsInt(),
                    definition.get("cooldownMs").getAsLong(),
                    definition.get("intervalMs").getAsLong(),
                    definition.get("speed").getAsDouble(),
                    definition.get("lifetime").getAsInt(),
                    definition.get("range").getAsDouble(),
                    definition.get("damage").getAsDouble(),
                    definition.get("radius").getAsDouble(),
                    definition.get("blast").getAsDouble(),
                    seat.get("y").getAsDouble(),
                    seat.get("z").getAsDouble(),
                    definition.get("width").getAsFloat(),
                    definition.get("height").getAsFloat(),
                    movement.get("cruise").getAsFloat(),
                    movement.get("sprint").getAsFloat(),
                    movement.get("jump").getAsDouble(),
                    movement.get("shotRatio").getAsDouble());
            // Budget must lie in 1..35, the interval must be at least 100 ms, the cooldown at
            // least 1 ms, and the kind must be grenade or missile; any other value stops loading.
            if (rule.budget < 1 || rule.budget > 35 || rule.intervalMs < 100 || rule.cooldownMs < 1
                    || (!rule.kind.equals("grenade") && !rule.kind.equals("missile"))) {
                throw new IllegalStateException("Invalid partner mount rule: " + name);
            }
            values.put(name, rule);
        }
        // Exactly four species are required. Map.copyOf returns an unmodifiable map whose
        // iteration order is unspecified, so the insertion order is not kept.
        if (values.size() != 4) {
            throw new IllegalStateException("Missing partner mount species");
        }
        return Map.copyOf(values);
    }

    /**
     * The prefixed and bare forms of a name find the same rule, and an unknown species returns
     * null.
     */
    public static Rule get(String species) {
        return RULES.get(species.replace("palforge:", ""));
    }

    public static Map<String, Rule> all() {
        return RULES;
    }

    /**
     * Unlike get, these raw lookups use the name exactly as given, with no prefix stripping.
     */
    public static JsonObject emitter(String id) {
        return DATA.getAsJsonObject("emitters").getAsJsonObject(id);
    }

    public static JsonObject recoil(String species) {
        return DATA.getAsJsonObject("recoil").getAsJsonObject(species);
    }

    public static String supportBone(String species) {
        return DATA.getAsJsonObject("support").getAsJsonObject(species).get("bone").getAsString();
    }

    public static Vec3 supportPoint(String species) {
        // The support point is a three-element array read as x, y, z in model pixels.
        JsonArray values = DATA.getAsJsonObject("support").getAsJsonObject(species).getAsJsonArray("pointPixels");
        return new Vec3(values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble());
    }

    private record SeatFrame(double time, double[] matrix) {
    }

    private record SeatAdapter(List<List<PalMountSeatSurface.Point>> cubes, Map<String, List<SeatFrame>> poses) {
    }

    /**
     * Only support entries that have footprintCubesPixels get a seat adapter, so hasSeatSurface is
     * false for the others.
     */
    private static Map<String, SeatAdapter> seats() {
        Map<String, SeatAdapter> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : DATA.getAsJsonObject("support").entrySet()) {
            JsonObject support = entry.getValue().getAsJsonObject();
            if (!support.has("footprintCubesPixels")) {
                continue;
            }
            List<List<PalMountSeatSurface.Point>> cubes = new ArrayList<>();
            for (JsonElement cube : support.getAsJsonArray("footprintCubesPixels")) {
                List<PalMountSeatSurface.Point> corners = new ArrayList<>();
                for (JsonElement vertex : cube.getAsJsonArray()) {
                    JsonArray coordinates = vertex.getAsJsonArray();
                    // Each cube is a list of vertices, and each vertex is a three-element
                    // coordinate array in pixels.
                    corners.add(new PalMountSeatSurface.Point(coordinates.get(0).getAsDouble(), coordinates.get(1).getAsDouble(), coordinates.get(2).getAsDouble()));
                }
                cubes.add(List.copyOf(corners));
            }
            Map<String, List<SeatFrame>> poses = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> gait : support.getAsJsonObject("bonePoses").entrySet()) {
                List<SeatFrame> frames = new ArrayList<>();
                for (JsonElement value : gait.getValue().getAsJsonArray()) {
                    JsonArray row = value.getAsJsonArray();
                    double[] matrix = new double[12];
                    // Each pose row holds the keyframe time in seconds at index 0 followed by
                    // twelve matrix values at indices 1 to 12.
                    for (int i = 0; i < 12; i++) matrix[i] = row.get(i + 1).getAsDouble();
                    frames.add(new SeatFrame(row.get(0).getAsDouble(), matrix));
                }
                poses.put(gait.getKey(), List.copyOf(frames));
            }
            result.put(entry.getKey(), new SeatAdapter(List.copyOf(cubes), Map.copyOf(poses)));
        }
        return Map.copyOf(result);
    }

    /**
     * Keys are the raw support keys, so the name must match them exactly; no prefix is stripped
     * here.
     */
    public static boolean hasSeatSurface(String species) {
        return SEATS.containsKey(species);
    }

    public static float mountedWidth(String species) {
        Rule rule = get(species);
        // With a seat surface, the larger of the rule's width and the mounted collision width is
        // used.
        if (!hasSeatSurface(species)) return rule.width();
        return Math.max(rule.width(), DATA.getAsJsonObject("support").getAsJsonObject(species)
                .getAsJsonObject("mountedCollision").get("width").getAsFloat());
    }

    public static float mountedHeight(String species) {
        Rule rule = get(species);
        if (!hasSeatSurface(species)) return rule.height();
        return Math.max(rule.height(), DATA.getAsJsonObject("support").getAsJsonObject(species)
                .getAsJsonObject("mountedCollision").get("height").getAsFloat());
    }

    public static List<List<PalMountSeatSurface.Point>> supportCubes(String species) {
        return SEATS.get(species).cubes;
    }

    public static double[] seatPose(String species, int gait, double animationTick) {
        List<SeatFrame> rows = SEATS.get(species).poses.get(gaitName(gait));
        // The loop length is the time of the last keyframe. Example with frames at 0, 0.5 and 1.0:
        // tick 30 is 1.5 s, which wraps to 0.5; the search ends with low 1 and high 2, u is 0, and
        // frame 1's matrix is returned unchanged.
        double time = Math.max(0, animationTick) / 20.0 % rows.get(rows.size() - 1).time;
        int low = 0;
        int high = rows.size() - 1;
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (rows.get(mid).time <= time) low = mid;
            else high = mid;
        }
        SeatFrame before = rows.get(low);
        SeatFrame after = rows.get(high);
        // Clamping u to 0..1 holds the result at an end keyframe when time falls outside the
        // bracket.
        double u = Math.max(0, Math.min(1, (time - before.time) / (after.time - before.time)));
        double[] matrix = new double[12];
        for (int i = 0; i < 12; i++) matrix[i] = before.matrix[i] + (after.matrix[i] - before.matrix[i]) * u;
        return matrix;
    }

    public static PalMountSeatSurface.Contact physicalSeat(String species, double[] pose,
                                                           double palYaw, double bodyYaw) {
        Vec3 point = supportPoint(species);
        // The support point and every cube corner go through the same transform, so the contact is
        // computed in one shared world frame.
        PalMountSeatSurface.Point center = seatWorldPoint(
                new PalMountSeatSurface.Point(point.f_82479_, point.f_82480_, point.f_82481_), pose, palYaw);
        List<List<PalMountSeatSurface.Point>> cubes = supportCubes(species).stream()
                .map(c -> c.stream().map(p -> seatWorldPoint(p, pose, palYaw)).toList())
                .toList();
        // The body yaw is passed as 180 minus bodyYaw, the same offset seatWorldPoint applies to
        // palYaw.
        return PalMountSeatSurface.contact(center, cubes, 180.0 - bodyYaw);
    }

    private static PalMountSeatSurface.Point seatWorldPoint(PalMountSeatSurface.Point point,
                                                            double[] pose, double palYaw) {
        // The x axis is mirrored before the pose matrix is applied, and scaling by 0.0625 turns
        // pixels into blocks, so 16 pixels become 1 block.
        PalMountSeatSurface.Point model = PalMountSeatSurface
                .transform(pose, new PalMountSeatSurface.Point(-point.x(), point.y(), point.z()))
                .scale(0.0625);
        // The point is rotated by 180 minus the yaw and lifted 0.01 blocks.
        return PalMountSeatSurface.rotate(model, 180.0 - palYaw)
                .add(new PalMountSeatSurface.Point(0, 0.01, 0));
    }

    public static String gaitName(int gait) {
        // Out-of-range gaits are clamped, so -1 gives idle and 5 gives run.
        return GAITS[Math.max(0, Math.min(2, gait))];
    }

    /** Interpolates one muzzle socket position over the gait's animation cycle. */
    public static Vec3 muzzle(String species, int gait, double animationTick, int index, boolean recoil) {
        String name = gaitName(gait);
        // Unlike seatPose, the loop length comes from the cycles table rather than from the last
        // socket row.
        double cycle = DATA.getAsJsonObject("cycles").getAsJsonObject(species).get(name).getAsDouble();
        double time = Math.max(0, animationTick) / 20.0 % cycle;
        JsonArray rows = DATA.getAsJsonObject("sockets").getAsJsonObject(species).getAsJsonArray(name);
        int low = 0;
        int high = rows.size() - 1;
        while (high - low > 1) {
            int middle = (low + high) >>> 1;
            if (rows.get(middle).getAsJsonArray().get(0).getAsDouble() <= time) {
                low = middle;
            } else {
                high = middle;
            }
        }
        JsonArray before = rows.get(low).getAsJsonArray();
        JsonArray after = rows.get(high).getAsJsonArray();
        // Each socket row holds the time, then the normal port list, then the recoil port list.
        int group = recoil ? 2 : 1;
        // The port index wraps with floorMod over the earlier row's port count, so index -1 with 3
        // ports selects port 2.
        int port = Math.floorMod(index, before.get(group).getAsJsonArray().size());
        JsonArray first = before.get(group).getAsJsonArray().get(port).getAsJsonArray();
        JsonArray last = after.get(group).getAsJsonArray().get(port).getAsJsonArray();
        double u = Math.max(0, Math.min(1, (time - before.get(0).getAsDouble()) / (after.get(0).getAsDouble() - before.get(0).getAsDouble())));
        return new Vec3(
                first.get(0).getAsDouble() + (last.get(0).getAsDouble() - first.get(0).getAsDouble()) * u,
                first.get(1).getAsDouble() + (last.get(1).getAsDouble() - first.get(1).getAsDouble()) * u,
                first.get(2).getAsDouble() + (last.get(2).getAsDouble() - first.get(2).getAsDouble()) * u);
    }

    /** One weapon mount rule as read from the contract. */
    public record Rule(String species, String kind, String gear, int level, int budget, long cooldownMs,
            long intervalMs, double speed, int lifetime, double range, double damage, double radius, double blast,
            double seatY, double seatZ, float width, float height,
            float cruise, float sprint, double jump, double shotRatio) {
    }
}
