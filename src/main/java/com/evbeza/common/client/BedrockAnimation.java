/*
 * Loads Bedrock-format keyframe animations for one species from several JSON resources and samples
 * a bone's position, rotation and scale at a given time. The species loader gathers ordinary clips
 * and blend times from the main file, combat clips matched to the species' attacks, carry clips
 * and work clips, and returns the shared EMPTY instance if any step fails. sample picks one source
 * in a fixed priority: carry, then attack, then work pose, then the ordinary state, which may
 * cross-fade from a previous state. Each Clip holds per-bone Tracks of time-sorted Frames that are
 * binary-searched and linearly interpolated.
 */
package com.evbeza.common.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.evbeza.common.combat.PalCombatData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BedrockAnimation {
    /**
     * Fallback with no clips: every sample from it yields zero position and rotation with the
     * bone's default scale, and blend lookups return the 0.1 second default.
     */
    static final BedrockAnimation EMPTY = new BedrockAnimation(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    private static final Logger LOGGER = LoggerFactory.getLogger(BedrockAnimation.class);
    /**
     * Shared vectors are placed into Transforms without copying, so writing into a returned array
     * would change every later default that uses it.
     */
    private static final float[] ZERO = {0.0f, 0.0f, 0.0f};
    private static final float[] ONE = {1.0f, 1.0f, 1.0f};
    /**
     * Keyed by the state suffix left after the prefix is stripped, such as "walk" or "idle".
     */
    private final Map<String, Clip> clips;
    /**
     * Cross-fade time in seconds per ordinary state, each checked to lie in 0 to 1.
     */
    private final Map<String, Float> blends;
    /**
     * Keyed by attack id, not by the clip name inside the file.
     */
    private final Map<String, Clip> combat;
    private final Map<String, Clip> carry;
    private final Map<String, Clip> work;

    private BedrockAnimation(
            Map<String, Clip> clips,
            Map<String, Float> blends,
            Map<String, Clip> combat,
            Map<String, Clip> carry,
            Map<String, Clip> work) {
        this.clips = clips;
        this.blends = blends;
        this.combat = combat;
        this.carry = carry;
        this.work = work;
    }

    /**
     * Reads the main file twice (clips, then blends) plus the combat, carry and work files; a
     * missing or malformed file in any of them makes the whole result EMPTY rather than a partial
     * animation.
     */
    static BedrockAnimation load(ResourceManager resources, String species) {
        // For species "foo" this is palforge:animations/foo.animation.json, and clip names must
        // start with "animation.foo." to be kept.
        ResourceLocation location = new ResourceLocation("palforge", "animations/" + species + ".animation.json");
        try {
            return new BedrockAnimation(
                    readClips(
                            resources,
                            location,
                            "animation." + species + ".",
                            Set.of(
                                    "idle",
                                    "walk",
                                    "run",
                                    "idle_swim",
                                    "walk_swim",
                                    "run_swim",
                                    "hit",
                                    "sleep",
                                    "jump",
                                    "sprint",
                                    "trot")),
                    readBlends(resources, location),
                    loadCombat(resources, species),
                    loadCarry(resources, species),
                    loadWork(resources, species));
        } catch (IOException | RuntimeException exception) {
            // RuntimeException is caught as well, so Gson parse errors and wrong-sized vectors
            // also end in EMPTY instead of propagating.
            LOGGER.error("Could not load Evbeza locomotion animation {}", location, exception);
            return EMPTY;
        }
    }

    static BedrockAnimation load(ResourceManager resources, ResourceLocation location, String prefix)
            throws IOException {
        return load(resources, location, prefix, null);
    }

    /**
     * Generic loader with only ordinary clips; unlike the species loader it throws when no clip
     * matched, and a null selected set accepts every prefixed clip.
     */
    static BedrockAnimation load(ResourceManager resources, ResourceLocation location, String prefix, Set<String> selected)
            throws IOException {
        Map<String, Clip> clips = readClips(resources, location, prefix, selected);
        if (clips.isEmpty()) {
            throw new IOException("No named clips in " + location);
        }
        return new BedrockAnimation(clips, Map.of(), Map.of(), Map.of(), Map.of());
    }

    private static Map<String, Float> readBlends(ResourceManager resources, ResourceLocation location) throws IOException {
        // Opens the file again; an empty Optional from m_213713_ becomes an IOException naming the
        // location.
        try (InputStreamReader reader = new InputStreamReader(
                resources.m_213713_(location)
                        .orElseThrow(() -> new IOException("Missing " + location))
                        .m_215507_(),
                StandardCharsets.UTF_8)) {
            // An optional top-level object mapping state names to blend seconds; when absent,
            // every state uses the 0.1 second default.
            JsonObject authored = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("palforge:ordinary_blend");
            if (authored == null) {
                return Map.of();
            }
            Map<String, Float> blends = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : authored.entrySet()) {
                float duration = entry.getValue().getAsFloat();
                // NaN, infinities and values outside 0 to 1 are rejected, so an authored 1.5 fails
                // the whole species load.
                if (!Float.isFinite(duration) || duration < 0.0f || duration > 1.0f) {
                    throw new IOException("Invalid blend duration for " + entry.getKey());
                }
                blends.put(entry.getKey(), duration);
            }
            return blends;
        }
    }

    boolean hasOrdinaryClip(String state) {
        return clips.containsKey(state);
    }

    float ordinaryDuration(String state) {
        Clip clip = clips.get(state);
        return clip == null ? 0.0f : clip.duration;
    }

    float ordinaryBlendSeconds(String state) {
        return blends.getOrDefault(state, 0.1f);
    }

    private static Map<String, Clip> readClips(ResourceManager resources, ResourceLocation location, String prefix, Set<String> selected)
            throws IOException {
        // Streams the file so that only wanted clips are turned into JSON trees and the rest are
        // skipped without building them.
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                resources.m_213713_(location).orElseThrow(() -> new IOException("Missing " + location)).m_215507_(),
                StandardCharsets.UTF_8))) {
            Map<String, Clip> result = new HashMap<>();
            reader.beginObject();
            while (reader.hasNext()) {
                // Only the "animations" object is read; other top-level keys are skipped, and a
                // second "animations" key would merge into the same map.
                if (!reader.nextName().equals("animations")) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // With prefix "animation.foo.", the name "animation.foo.walk" gives state
                    // "walk"; a name equal to the prefix or lacking it gives "", which is skipped.
                    String state = name.startsWith(prefix) ? name.substring(prefix.length()) : "";
                    // Skipping empty states means no map built here ever has an empty key.
                    if (state.isEmpty() || selected != null && !selected.contains(state)) {
                        reader.skipValue();
                    } else {
                        // parseReader consumes exactly this one clip value from the stream,
                        // leaving the reader at the next clip name.
                        result.put(state, Clip.parse(JsonParser.parseReader(reader).getAsJsonObject()));
                    }
                }
                reader.endObject();
            }
            reader.endObject();
            return result;
        }
    }

    private static Map<String, Clip> loadCombat(ResourceManager resources, String species) throws IOException {
        ResourceLocation location = new ResourceLocation("palforge", "combat/animations/" + species + ".animation.json");
        try (InputStreamReader reader = new InputStreamReader(
                resources.m_213713_(location)
                        .orElseThrow(() -> new IOException("Missing " + location))
                        .m_215507_(),
                StandardCharsets.UTF_8)) {
            JsonObject clips = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
            Map<String, Clip> result = new HashMap<>();
            // Every attack listed for the species must have its clip in the file or the load
            // fails; the clip is stored under the attack's id, which is what sample looks up.
            for (PalCombatData.Attack attack : PalCombatData.skillsForSpecies(species)) {
                if (!clips.has(attack.clip())) {
                    throw new IOException("Missing exact combat clip " + attack.clip());
                }
                result.put(attack.id(), Clip.parse(clips.getAsJsonObject(attack.clip())));
            }
            return Map.copyOf(result);
        }
    }

    private static Map<String, Clip> loadCarry(ResourceManager resources, String species) throws IOException {
        // This species gets no carry clips, so its carry modes fall through to the later sources
        // in sample.
        if ("jetragon".equals(species)) {
            return Map.of();
        }
        return readClips(
                resources,
                new ResourceLocation("palforge", "animations/carry/" + species + ".animation.json"),
                "animation.palforge." + species + ".base_carried_",
                Set.of("held", "thrown"));
    }

    private static Map<String, Clip> loadWork(ResourceManager resources, String species) throws IOException {
        // A null selection keeps every clip under the base_work_ prefix, so suffixes such as
        // "mining" become the keys.
        return readClips(
                resources,
                new ResourceLocation("palforge", "animations/work/" + species + ".animation.json"),
                "animation.palforge." + species + ".base_work_",
                null);
    }

    /**
     * Priority is carry, then attack, then work pose, then ordinary state; each earlier source
     * applies only when its clip exists.
     */
    Transform sample(
            String bone,
            float seconds,
            float locomotionSeconds,
            float walkWeight,
            float runWeight,
            String attackId,
            float attackSeconds,
            int carryMode,
            int baseWorkPose,
            OrdinaryPose ordinary) {
        float[] defaultScale = defaultScale(bone);
        // Mode 1 uses "held" and any other nonzero mode uses "thrown"; both loop on the shared
        // seconds clock regardless of the clip's own flag.
        if (carryMode != 0) {
            Clip clip = carry.get(carryMode == 1 ? "held" : "thrown");
            if (clip != null) {
                return clip.sample(bone, seconds, defaultScale, true);
            }
        }
        // Attack clips do not loop, so attackSeconds past the clip length holds the final pose.
        if (!attackId.isEmpty() && combat.containsKey(attackId)) {
            return combat.get(attackId).sample(bone, attackSeconds, defaultScale, false);
        }
        if (baseWorkPose != 0) {
            if (baseWorkPose == 1) {
                // Pose 1 reuses the ordinary walk clip on the locomotion clock instead of a work
                // clip.
                return sampleClip("walk", bone, locomotionSeconds, defaultScale);
            }
            String clipName = switch (baseWorkPose) {
                case 2 -> "transport";
                case 3 -> "mining";
                case 4 -> "logging";
                case 5 -> "gathering";
                case 6 -> "planting";
                case 7 -> "watering";
                case 8 -> "handiwork";
                case 9 -> "kindling";
                case 10 -> "eat";
                case 11 -> "sleep";
                case 12 -> "bathe";
                case 13 -> "generating_electricity";
                // An unknown pose maps to "", which no work key can equal, so it falls through to
                // ordinary sampling.
                default -> "";
            };
            Clip workClip = work.get(clipName);
            if (workClip != null) {
                return workClip.sample(bone, seconds, defaultScale, true);
            }
        }
        Transform current = sampleOrdinary(
                ordinary.state,
                ordinary.elapsed,
                bone,
                seconds,
                locomotionSeconds,
                walkWeight,
                runWeight,
                defaultScale);
        // A finished blend skips sampling the previous state entirely.
        if (ordinary.blend >= 1.0f) {
            return current;
        }
        Transform previous = sampleOrdinary(
                ordinary.previous,
                ordinary.previousElapsed,
                bone,
                seconds,
                locomotionSeconds,
                walkWeight,
                runWeight,
                defaultScale);
        // With blend 0.25, each component is a quarter of the way from the previous state's value
        // to the current one's.
        return Transform.mix(previous, current, ordinary.blend);
    }

    private Transform sampleOrdinary(
            String state,
            float elapsed,
            String bone,
            float seconds,
            float locomotionSeconds,
            float walkWeight,
            float runWeight,
            float[] defaultScale) {
        // The "locomotion" state, or any state with no clip, falls back to the idle/walk/run blend
        // below.
        if (!"locomotion".equals(state)) {
            Clip clip = clips.get(state);
            if (clip != null) {
                // Uses the state's own elapsed time and the clip's own loop flag, so a one-shot
                // state holds its last frame.
                return clip.sample(bone, elapsed, defaultScale, clip.loop);
            }
        }
        Transform idle = sampleClip("idle", bone, seconds, defaultScale);
        Transform walk = sampleClip("walk", bone, locomotionSeconds, defaultScale);
        Transform run = sampleClip("run", bone, locomotionSeconds, defaultScale);
        // Weights apply in sequence: walkWeight 1 and runWeight 0.5 give a pose halfway between
        // walk and run, with idle contributing nothing.
        return Transform.mix(Transform.mix(idle, walk, walkWeight), run, runWeight);
    }

    record OrdinaryPose(String state, float elapsed, String previous, float previousElapsed, float blend) {
        static OrdinaryPose locomotion() {
            // Blend 1 means sample returns the current locomotion pose without sampling a previous
            // one.
            return new OrdinaryPose("locomotion", 0.0f, "locomotion", 0.0f, 1.0f);
        }
    }

    /** Samples a named clip, falling back to the idle clip when it is absent. */
    Transform sampleNamed(String bone, String clipName, float seconds) {
        Clip clip = clips.get(clipName);
        if (clip == null) {
            clip = clips.get("idle");
        }
        float[] scale = defaultScale(bone);
        if (clip == null) {
            return new Transform(ZERO, ZERO, scale);
        }
        // Unlike sampleClip, this respects the clip's loop flag rather than always looping.
        return clip.sample(bone, seconds, scale, clip.loop);
    }

    /**
     * Always loops, because idle, walk and run are cycles driven by free-running clocks.
     */
    private Transform sampleClip(String state, String bone, float seconds, float[] defaultScale) {
        Clip clip = clips.get(state);
        if (clip == null) {
            return new Transform(ZERO, ZERO, defaultScale);
        }
        return clip.sample(bone, seconds, defaultScale, true);
    }

    private static float[] defaultScale(String boneName) {
        // Matching ignores case, so "Eye_Blink" gets zero scale while "EYE_OPEN_L" keeps identity
        // scale.
        String name = boneName.toLowerCase(Locale.ROOT);
        // Scale used when a bone has no scale channel: eye helper bones and facial
        // expression caps stay hidden (zero), every other bone keeps identity scale.
        if (name.startsWith("eye_")
                && !name.startsWith("eye_open")
                && !name.startsWith("eye_socket")
                && !name.startsWith("eye_gaze")) {
            return ZERO;
        }
        if (name.equals("eyelids_closed")
                || name.equals("mouth_angry")
                || name.equals("mouth_open")
                || name.equals("mouth_frown")
                || name.equals("mouth_pain")
                || name.equals("mouth_sad")) {
            return ZERO;
        }
        return ONE;
    }

    record Transform(float[] position, float[] rotation, float[] scale) {
        /**
         * Weights at or beyond the ends return the given instance itself; only a weight strictly
         * between 0 and 1 builds new arrays.
         */
        static Transform mix(Transform a, Transform b, float weight) {
            if (weight <= 0.0f) {
                return a;
            }
            if (weight >= 1.0f) {
                return b;
            }
            return new Transform(
                    lerp(a.position, b.position, weight),
                    lerp(a.rotation, b.rotation, weight),
                    lerp(a.scale, b.scale, weight));
        }
    }

    /**
     * Always returns a fresh array; alpha is not clamped here, so callers keep it in range.
     */
    private static float[] lerp(float[] a, float[] b, float alpha) {
        return new float[] {
            a[0] + (b[0] - a[0]) * alpha,
            a[1] + (b[1] - a[1]) * alpha,
            a[2] + (b[2] - a[2]) * alpha
        };
    }

    private record Clip(float duration, boolean loop, Map<String, Channels> bones) {
        static Clip parse(JsonObject authored) {
            // Length in seconds, used to wrap or clamp the sample time.
            float duration = authored.get("animation_length").getAsFloat();
            JsonElement loopValue = authored.get("loop");
            // Only a JSON boolean true loops; a string or number value counts as non-looping.
            boolean loop = loopValue != null && loopValue.isJsonPrimitive()
                    && loopValue.getAsJsonPrimitive().isBoolean() && loopValue.getAsBoolean();
            Map<String, Channels> bones = new HashMap<>();
            JsonObject authoredBones = authored.getAsJsonObject("bones");
            // A clip without a bones object still loads, and every bone then takes the default
            // transform.
            if (authoredBones != null) {
                for (Map.Entry<String, JsonElement> entry : authoredBones.entrySet()) {
                    JsonObject channels = entry.getValue().getAsJsonObject();
                    bones.put(
                            entry.getKey(),
                            new Channels(
                                    Track.parse(channels.get("position")),
                                    Track.parse(channels.get("rotation")),
                                    Track.parse(channels.get("scale"))));
                }
            }
            return new Clip(duration, loop, bones);
        }

        Transform sample(String bone, float seconds, float[] defaultScale, boolean loop) {
            Channels channels = bones.get(bone);
            if (channels == null) {
                return new Transform(ZERO, ZERO, defaultScale);
            }
            // For duration 2 and seconds 5, a looping sample reads time 1 and a non-looping one
            // reads 2; a zero duration always reads time 0.
            float time = duration > 0.0f ? (loop ? seconds % duration : Math.min(seconds, duration)) : 0.0f;
            // A missing position or rotation channel gives zero, and a missing scale channel gives
            // the bone's default scale.
            return new Transform(
                    channels.position == null ? ZERO : channels.position.sample(time),
                    channels.rotation == null ? ZERO : channels.rotation.sample(time),
                    channels.scale == null ? defaultScale : channels.scale.sample(time));
        }
    }

    private record Channels(Track position, Track rotation, Track scale) {}

    /**
     * before is the value approached from the previous key frame, and after is the value leaving
     * this key frame, which allows a jump at one instant.
     */
    private record Frame(float time, float[] before, float[] after) {}

    private record Track(List<Frame> frames) {
        static Track parse(JsonElement value) {
            if (value == null || value.isJsonNull()) {
                return null;
            }
            if (value.isJsonArray()) {
                // A bare triple is a constant channel, stored as one frame at time 0.
                float[] constant = vector(value);
                return new Track(List.of(new Frame(0.0f, constant, constant)));
            }
            List<Frame> frames = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                // Keys are times in seconds as strings, such as "0.5".
                float time = Float.parseFloat(entry.getKey());
                JsonElement authored = entry.getValue();
                if (authored.isJsonArray()) {
                    float[] vector = vector(authored);
                    frames.add(new Frame(time, vector, vector));
                    continue;
                }
                JsonObject frame = authored.getAsJsonObject();
                // Object key frames carry separate "pre" and "post" triples for a value jump.
                float[] before = vector(frame.get("pre"));
                float[] after = vector(frame.get("post"));
                frames.add(new Frame(time, before, after));
            }
            // JSON key order need not be numeric, and the binary search in sample depends on
            // ascending times.
            frames.sort(Comparator.comparingDouble((Frame frame) -> frame.time));
            // An empty key-frame object yields null, so the channel is treated as absent.
            return frames.isEmpty() ? null : new Track(frames);
        }

        float[] sample(float time) {
            if (frames.size() == 1) {
                return frames.get(0).after;
            }
            Frame first = frames.get(0);
            if (time < first.time) {
                // Before the first key frame the track holds that frame's pre value.
                return first.before;
            }
            int low = 0;
            int high = frames.size() - 1;
            // Ends with high as the last index whose time is at or before the query, and low as
            // the index after it.
            while (low <= high) {
                int middle = (low + high) >>> 1;
                if (frames.get(middle).time <= time) {
                    low = middle + 1;
                } else {
                    high = middle - 1;
                }
            }
            Frame prior = frames.get(Math.max(0, high));
            // At or past the final key frame the track holds its post value.
            if (low >= frames.size()) {
                return prior.after;
            }
            Frame next = frames.get(low);
            float span = next.time - prior.time;
            // For frames at 1 and 2 and time 1.5, the result is halfway from the first frame's
            // post value to the second's pre value; duplicate times give span 0 and return the
            // prior post value.
            return span <= 0.0f ? prior.after :
                    lerp(prior.after, next.before, (time - prior.time) / span);
        }
    }

    private static float[] vector(JsonElement authored) {
        JsonArray array = authored.getAsJsonArray();
        // Any other length throws IllegalArgumentException, which the species loader turns into
        // EMPTY.
        if (array.size() != 3) {
            throw new IllegalArgumentException("Expected a numeric Bedrock animation triple");
        }
        return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }
}
