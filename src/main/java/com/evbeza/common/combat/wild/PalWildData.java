/*
 * Loads the wild-behaviour JSON from the classpath once, when the class initialises, validates it,
 * and keeps the per-species profiles and the algorithm limits in a static document. Any missing
 * resource, malformed field or failed check is rethrown as an IllegalStateException from the
 * static initialiser, so the class fails to load rather than serving partial data. profile,
 * profiles and limits only read from that document.
 */
package com.evbeza.common.combat.wild;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbeza.common.PalSpecies;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Immutable published wild-behavior facts and bounded algorithmic limits. */
public final class PalWildData {
    /** Algorithm bounds read from the published limits section; each must be positive. */
    public record Limits(
            int duration,
            int separation,
            int leash,
            int fleeActors,
            int scanActors,
            int scanPlayers,
            int alerts,
            int alertRadius,
            int rays,
            int retryTicks,
            int planNodes,
            int replanTicks,
            int restTicks,
            int alertTicks) {}

    private record Document(Map<String, PalWildRules.Profile> profiles, Limits limits) {}

    /**
     * Read during class initialisation; every accessor depends on it, and a failure here makes the
     * class unusable.
     */
    private static final Document DATA = read();

    private PalWildData() {}

    public static PalWildRules.Profile profile(String species) {
        // Keys have the form "palforge:" followed by the species id; unknown keys yield null.
        return DATA.profiles().get(species);
    }

    public static Map<String, PalWildRules.Profile> profiles() {
        return DATA.profiles();
    }

    public static Limits limits() {
        return DATA.limits();
    }

    private static Document read() {
        try (InputStream input =
                PalWildData.class.getResourceAsStream("/data/palforge/combat/wild_behavior.json")) {
            if (input == null) throw new IllegalStateException("Missing published wild behavior data");
            JsonObject root = JsonParser.parseReader(
                            new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Only schema 1 is accepted, and the file must declare hearing as not implemented; a
            // missing field throws and is wrapped below.
            if (root.get("schema").getAsInt() != 1 || root.getAsJsonObject("perception")
                    .get("hearingImplemented").getAsBoolean()) {
                throw new IllegalStateException("Unsupported wild behavior schema/perception");
            }

            Map<String, PalWildRules.Profile> profiles = new HashMap<>();
            root.getAsJsonObject("profiles").entrySet().forEach(entry -> {
                JsonObject value = entry.getValue().getAsJsonObject();
                Map<String, PalWildRules.Response> responses = new HashMap<>();
                value.getAsJsonObject("responses").entrySet().forEach(response -> responses.put(
                        response.getKey(),
                        PalWildRules.decode(response.getValue().getAsString())));
                // Every profile must fill all eight combinations of the two events and four
                // categories, from "Discover_Player" to "Damaged_Smaller".
                for (String event : new String[]{"Discover", "Damaged"}) {
                    for (String category : new String[]{"Player", "Greater", "Equal", "Smaller"}) {
                        if (!responses.containsKey(event + "_" + category)) {
                            throw new IllegalStateException(
                                    "Incomplete wild response slots: " + entry.getKey());
                        }
                    }
                }
                int grade = value.get("grade").getAsInt();
                int view = value.get("viewDistance").getAsInt();
                // With all eight required keys present, a size of exactly 8 rules out extra keys;
                // grade must lie in 0–5 and view distance in 1–25.
                if (responses.size() != 8 || grade < 0 || grade > 5 || view <= 0 || view > 25) {
                    throw new IllegalStateException("Invalid wild profile: " + entry.getKey());
                }
                profiles.put(entry.getKey(), new PalWildRules.Profile(
                        value.get("preset").getAsString(),
                        grade,
                        view,
                        value.get("groupAlert").getAsBoolean(),
                        responses));
            });
            // The catalogue must match the species roster exactly: no species may lack a profile,
            // and no profile may lack a species.
            Set<String> roster = PalSpecies.ALL.stream()
                    .map(species -> "palforge:" + species.id())
                    .collect(Collectors.toUnmodifiableSet());
            if (!profiles.keySet().equals(roster)) {
                throw new IllegalStateException("Incomplete wild species catalog");
            }
            JsonObject limits = root.getAsJsonObject("limits");
            // Map.copyOf makes the profile map unmodifiable.
            return new Document(Map.copyOf(profiles), new Limits(
                    number(limits, "duration"),
                    number(limits, "separation"),
                    number(limits, "leash"),
                    number(limits, "fleeActors"),
                    number(limits, "scanActors"),
                    number(limits, "scanPlayers"),
                    number(limits, "alerts"),
                    number(limits, "alertRadius"),
                    number(limits, "rays"),
                    number(limits, "retryTicks"),
                    number(limits, "planNodes"),
                    number(limits, "replanTicks"),
                    number(limits, "restTicks"),
                    number(limits, "alertTicks")));
        } catch (Exception error) {
            // Validation failures thrown above are caught here too and wrapped, with the original
            // kept as the cause.
            throw new IllegalStateException("Cannot load published wild behavior facts", error);
        }
    }

    /**
     * Reads a required positive integer; a missing key throws and is wrapped by read, while a zero
     * or negative value fails with the key's name.
     */
    private static int number(JsonObject object, String name) {
        int value = object.get(name).getAsInt();
        if (value <= 0) throw new IllegalStateException("Invalid wild limit: " + name);
        return value;
    }
}
