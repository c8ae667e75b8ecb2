/*
 * Loads per-clip stride calibration once, when the class initialises, from a bundled JSON
 * resource, and serves it by clip name from an unmodifiable map. Only clips that state
 * distance_per_cycle become profiles. A missing resource, a wrong schema or a bad value fails
 * class loading rather than leaving partial data.
 */
package com.evbeza.common.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Species-owned calibration of distance-controlled locomotion states. */
public final class PalLocomotionProfiles {
    public record Profile(double durationSeconds, double distancePerCycle) {}

    private static final Map<String, Profile> PROFILES = read();

    private PalLocomotionProfiles() {}

    /**
     * Returns null for a clip that has no profile.
     */
    public static Profile get(String clip) {
        return PROFILES.get(clip);
    }

    private static Map<String, Profile> read() {
        String path = "/assets/palforge/locomotion/stride_profiles.json";
        try (InputStream stream = PalLocomotionProfiles.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing locomotion profiles: " + path);
            }
            JsonObject document = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // A document without a schema field fails here too, since the resulting exception is
            // caught and wrapped below.
            if (!document.get("schema").getAsString().equals("evbeza.locomotion/1")) {
                throw new IllegalStateException("Unsupported locomotion profile schema");
            }
            Map<String, Profile> result = new HashMap<>();
            // Entries are keyed by clip name alone, so a clip name repeated under another species
            // replaces the profile stored earlier.
            for (JsonElement species : document.getAsJsonObject("species").asMap().values()) {
                for (Map.Entry<String, JsonElement> entry : species.getAsJsonObject().getAsJsonObject("clips").entrySet()) {
                    JsonObject clip = entry.getValue().getAsJsonObject();
                    if (!clip.has("distance_per_cycle")) continue;
                    double duration = clip.get("duration_seconds").getAsDouble();
                    double distance = clip.get("distance_per_cycle").getAsDouble();
                    // These values later feed PalLocomotionClock.advance, which rejects
                    // non-positive or non-finite ones, so they are checked once here at load.
                    if (!Double.isFinite(duration) || !Double.isFinite(distance) || duration <= 0.0 || distance <= 0.0) {
                        throw new IllegalStateException("Invalid locomotion profile: " + entry.getKey());
                    }
                    result.put(entry.getKey(), new Profile(duration, distance));
                }
            }
            return Map.copyOf(result);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load Pal locomotion profiles", error);
        }
    }
}
