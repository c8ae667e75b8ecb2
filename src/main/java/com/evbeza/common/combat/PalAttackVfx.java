/*
 * Reads particle-role names per attack id from a bundled JSON resource once, during class
 * initialization. `of` serves them, returning the all-empty `NONE` for unknown ids. Loading merges
 * the `attacks` and `partnerAttacks` sections into one immutable map. An empty string marks an
 * absent role, and `attached` derives the particles that follow a projectile from its trail and
 * aura names.
 */
package com.evbeza.common.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Metadata for attack particle roles. */
public record PalAttackVfx(
        String windup,
        List<String> windupExtras,
        String chargeHold,
        String aimMarker,
        String swing,
        List<String> swingExtras,
        String hit,
        List<String> hitExtras,
        String finisher,
        boolean finisherGround,
        String trail,
        String aura,
        String column,
        List<String> columnExtras,
        String columnSource,
        String columnEnd,
        String patternCenter
) {
    /**
     * Filled during static initialization, so `of` always sees a map, possibly an empty one.
     */
    private static final Map<String, PalAttackVfx> ROWS = load();
    /**
     * Empty strings and lists stand in for every role, so callers test emptiness rather than null.
     */
    public static final PalAttackVfx NONE = new PalAttackVfx("", List.of(), "", "", "", List.of(),
            "", List.of(), "", false, "", "", "", List.of(), "", "", "");

    /**
     * Unknown or null ids yield the shared `NONE` instance.
     */
    public static PalAttackVfx of(String attackId) {
        PalAttackVfx vfx = ROWS.get(attackId);
        return vfx == null ? NONE : vfx;
    }

    /**
     * With trail `palforge:fire_trail` and no aura, the result is `palforge:fire_trail`,
     * `palforge:fire_trail_matter` and `palforge:fire_aura`; the substring strips the
     * six-character `_trail`. An explicit aura is appended instead of the derived one.
     */
    public List<String> attached() {
        List<String> out = new ArrayList<>();
        if (!trail.isEmpty()) {
            out.add(trail);
            out.add(trail + "_matter");
            if (aura.isEmpty() && trail.endsWith("_trail")) {
                out.add(trail.substring(0, trail.length() - 6) + "_aura");
            }
        }
        if (!aura.isEmpty()) out.add(aura);
        return out;
    }

    private static Map<String, PalAttackVfx> load() {
        Map<String, PalAttackVfx> out = new HashMap<>();
        try (InputStream input = PalAttackVfx.class.getResourceAsStream("/assets/palforge/combat/attacks.json")) {
            // A missing resource gives an empty map, so every id resolves to `NONE`.
            if (input == null) return out;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // Sections are read in this order, so a `partnerAttacks` entry replaces an `attacks`
            // entry with the same id.
            for (String section : new String[] { "attacks", "partnerAttacks" }) {
                if (!root.has(section)) continue;
                for (var entry : root.getAsJsonObject(section).entrySet()) {
                    out.put(entry.getKey(), parse(entry.getValue().getAsJsonObject()));
                }
            }
        } catch (Exception ignored) {
        }
        // Runs after the catch, so entries parsed before a failure are kept. The copy makes the
        // map immutable.
        return Map.copyOf(out);
    }

    private static PalAttackVfx parse(JsonObject row) {
        // Trail and aura are read only from the nested `projectile` object.
        JsonObject projectile = row.has("projectile") && row.get("projectile").isJsonObject()
                ? row.getAsJsonObject("projectile") : null;
        return new PalAttackVfx(text(row, "windupParticle"), list(row, "windupExtraParticles"),
                text(row, "chargeHoldParticle"), text(row, "aimMarkerParticle"), text(row, "swingParticle"),
                list(row, "swingExtraParticles"), text(row, "hitParticle"), list(row, "hitExtraParticles"),
                text(row, "finisherParticle"), row.has("finisherGround") && row.get("finisherGround").getAsBoolean(),
                projectile == null ? "" : text(projectile, "trailParticle"),
                projectile == null ? "" : text(projectile, "auraParticle"), column(row),
                list(row, "columnExtraParticles"), text(row, "columnSourceParticle"),
                text(row, "columnEndParticle"), text(row, "patternCenterParticle"));
    }

    /**
     * Without an explicit `columnParticle`, the beam, breath and ground_wave patterns get a name
     * built from `skillKey`; for example, `skillKey` `x` gives `palforge:studio_x_column`.
     */
    private static String column(JsonObject row) {
        String own = text(row, "columnParticle");
        if (own.isEmpty() && Set.of("beam", "breath", "ground_wave").contains(text(row, "pattern"))) {
            return "palforge:studio_" + text(row, "skillKey") + "_column";
        }
        return own;
    }

    /**
     * Missing keys and objects or arrays give an empty string. Numbers come back in their string
     * form.
     */
    private static String text(JsonObject row, String key) {
        return row.has(key) && row.get(key).isJsonPrimitive() ? row.get(key).getAsString() : "";
    }

    /**
     * An element that is an object or array makes `getAsString` throw, and `load`'s catch then
     * ends loading early.
     */
    private static List<String> list(JsonObject row, String key) {
        if (!row.has(key) || !row.get(key).isJsonArray()) return List.of();
        List<String> out = new ArrayList<>();
        for (JsonElement element : row.getAsJsonArray(key)) out.add(element.getAsString());
        return List.copyOf(out);
    }
}
