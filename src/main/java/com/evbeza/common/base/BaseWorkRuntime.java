/*
 * Reads per-station mining contact slots, per-station ground rectangles and per-species work
 * stroke timings from a bundled JSON resource, once, during class initialization. The lookups
 * return answers in world space. Local vectors are rotated by facing with turn and shifted onto
 * the anchor point, and approachInside applies the inverse rotation to test positions in local
 * space. The three tables are filled only by the static initializer, and a missing or malformed
 * resource makes class initialization fail.
 */
package com.evbeza.common.base;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Base work geometry loaded from data. Palbox-local positions are rotated into
 * world coordinates according to the installation's facing.
 */
final class BaseWorkRuntime {

    /**
     * pad and aim are two points that contact rotates and shifts together; target holds the JSON
     * "cube" string unchanged.
     */
    record Contact(Vec3 pad, Vec3 aim, float yaw, String target) {}

    /**
     * Has the same shape as the seconds and contactSeconds arguments of BaseWorkClock.contacts.
     */
    record Stroke(double seconds, double[] contacts) {}

    private record Ground(Vec3 min, Vec3 max) {}

    /**
     * Maps station to species id to an ordered contact list; the list index is the slot number
     * that contact takes.
     */
    private static final Map<String, Map<String, List<Contact>>> CONTACTS = new HashMap<>();
    private static final Map<String, Map<String, Stroke>> STROKES = new HashMap<>();
    /**
     * Maps station to a local ground box; only its x and z bounds are read.
     */
    private static final Map<String, Ground> GROUND = new HashMap<>();

    static {
        // Any missing section or field throws here, which fails class initialization.
        String resource = "/data/palforge/base/work_runtime.json";
        try (InputStream input = BaseWorkRuntime.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("Missing " + resource);
            }
            var root = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var stationEntry : root.getAsJsonObject("miningContacts").entrySet()) {
                Map<String, List<Contact>> species = new HashMap<>();
                for (var row : stationEntry.getValue().getAsJsonObject().entrySet()) {
                    var contacts = new java.util.ArrayList<Contact>();
                    for (var element : row.getValue().getAsJsonArray()) {
                        var value = element.getAsJsonObject();
                        contacts.add(new Contact(vector(value, "pad"), vector(value, "aim"),
                                value.get("yaw").getAsFloat(), value.get("cube").getAsString()));
                    }
                    species.put(row.getKey(), List.copyOf(contacts));
                }
                CONTACTS.put(stationEntry.getKey(), Map.copyOf(species));
            }
            for (var ground : root.getAsJsonObject("miningGround").entrySet()) {
                var bounds = ground.getValue().getAsJsonObject();
                GROUND.put(ground.getKey(), new Ground(
                        vector(bounds, "min"), vector(bounds, "max")));
            }
            for (var species : root.getAsJsonObject("workStrokes").entrySet()) {
                Map<String, Stroke> strokes = new HashMap<>();
                for (var skill : species.getValue().getAsJsonObject().entrySet()) {
                    var stroke = skill.getValue().getAsJsonObject();
                    var contactValues = stroke.getAsJsonArray("contacts");
                    double[] contacts = new double[contactValues.size()];
                    for (int index = 0; index < contacts.length; index++) {
                        contacts[index] = contactValues.get(index).getAsDouble();
                    }
                    strokes.put(skill.getKey(), new Stroke(
                            stroke.get("seconds").getAsDouble(), contacts));
                }
                STROKES.put(species.getKey(), Map.copyOf(strokes));
            }
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private BaseWorkRuntime() {
    }

    private static Vec3 vector(JsonObject object, String name) {
        var array = object.getAsJsonArray(name);
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(),
                array.get(2).getAsDouble());
    }

    /**
     * Rotates about the vertical axis with y kept: local (1, 0, 0) becomes (0, 0, 1) facing east,
     * (-1, 0, 0) facing south and (0, 0, -1) facing west; any other facing returns the input.
     */
    private static Vec3 turn(Vec3 value, String facing) {
        return switch (facing) {
            case "east" -> new Vec3(-value.f_82481_, value.f_82480_, value.f_82479_);
            case "south" -> new Vec3(-value.f_82479_, value.f_82480_, -value.f_82481_);
            case "west" -> new Vec3(value.f_82481_, value.f_82480_, -value.f_82479_);
            default -> value;
        };
    }

    /**
     * Returns null for an unknown station, for a species with no rows (looked up with the
     * "palforge:" prefix) or for a slot outside the list. Otherwise both points are rotated and
     * added to the anchor point.
     */
    static Contact contact(String station, String species, String facing, BlockPos anchor, int slot) {
        var choices = CONTACTS.getOrDefault(station, Map.of())
                .getOrDefault("palforge:" + species, List.of());
        if (slot < 0 || slot >= choices.size()) {
            return null;
        }
        var local = choices.get(slot);
        Vec3 center = Vec3.m_82539_(anchor);
        // Matches the turn cases, so a local yaw of 10 facing south becomes 190.
        float yaw = switch (facing) {
            case "east" -> 90.0F;
            case "south" -> 180.0F;
            case "west" -> -90.0F;
            default -> 0.0F;
        };
        return new Contact(turn(local.pad, facing).m_82549_(center),
                turn(local.aim, facing).m_82549_(center), local.yaw + yaw, local.target);
    }

    /**
     * Returns null when the species or the skill is absent.
     */
    static Stroke stroke(String species, String skill) {
        return STROKES.getOrDefault(species, Map.of()).get(skill);
    }

    static List<Vec3> detours(String station, String facing, BlockPos anchor, double width) {
        var ground = GROUND.get(station);
        if (ground == null) {
            return List.of();
        }
        // The margin is never below 1.1: a width of 0.6 gives 1.1, and a width of 2.0 gives 1.6.
        double margin = Math.max(1.1D, width / 2.0D + 0.6D);
        double minimumX = ground.min.f_82479_ - margin;
        double maximumX = ground.max.f_82479_ + margin;
        double minimumZ = ground.min.f_82481_ - margin;
        double maximumZ = ground.max.f_82481_ + margin;
        // Eight points on the grown ground rectangle at local y 0, listed in order around it: four
        // corners and four edge midpoints where x or z is 0. Each is then rotated and shifted like
        // contact points.
        return java.util.stream.Stream.of(
                new Vec3(minimumX, 0.0D, minimumZ), new Vec3(0.0D, 0.0D, minimumZ),
                new Vec3(maximumX, 0.0D, minimumZ), new Vec3(maximumX, 0.0D, 0.0D),
                new Vec3(maximumX, 0.0D, maximumZ), new Vec3(0.0D, 0.0D, maximumZ),
                new Vec3(minimumX, 0.0D, maximumZ), new Vec3(minimumX, 0.0D, 0.0D))
                .map(point -> turn(point, facing).m_82549_(Vec3.m_82539_(anchor))).toList();
    }

    /**
     * Returns true when there is no ground data, or when start lies outside the ground box grown
     * by 0.5. Otherwise each horizontal axis must allow the approach.
     */
    static boolean approachInside(String station, String facing, BlockPos anchor, Vec3 start, Vec3 work) {
        var ground = GROUND.get(station);
        if (ground == null) {
            return true;
        }
        // Inverse rotation back into local coordinates.
        String modelFacing = switch (facing) {
            // turn(east) and turn(west) undo each other; for example, world (0, 0, 1) passed
            // through turn(west) gives local (1, 0, 0) back.
            case "east" -> "west";
            case "west" -> "east";
            default -> facing;
        };
        Vec3 localStart = turn(start.m_82546_(Vec3.m_82539_(anchor)), modelFacing);
        Vec3 localWork = turn(work.m_82546_(Vec3.m_82539_(anchor)), modelFacing);
        if (localStart.f_82479_ < ground.min.f_82479_ - 0.5D
                || localStart.f_82479_ > ground.max.f_82479_ + 0.5D
                || localStart.f_82481_ < ground.min.f_82481_ - 0.5D
                || localStart.f_82481_ > ground.max.f_82481_ + 0.5D) {
            return true;
        }
        // On each axis, a work point below min needs start at or below min + 0.25, a work point
        // above max needs start at or above max - 0.25, and a point in range passes. For example,
        // with ground x in [-1, 1] and work x of -2, a start x of -0.8 passes but 0 fails.
        return (localWork.f_82479_ < ground.min.f_82479_
                ? localStart.f_82479_ <= ground.min.f_82479_ + 0.25D
                : !(localWork.f_82479_ > ground.max.f_82479_)
                        || localStart.f_82479_ >= ground.max.f_82479_ - 0.25D)
                && (localWork.f_82481_ < ground.min.f_82481_
                ? localStart.f_82481_ <= ground.min.f_82481_ + 0.25D
                : !(localWork.f_82481_ > ground.max.f_82481_)
                        || localStart.f_82481_ >= ground.max.f_82481_ - 0.25D);
    }
}
