/*
 * Loads attack definitions from one bundled JSON resource into unmodifiable lookup tables when the
 * class initialises, and exposes them through static getters. The "attacks" and "partnerAttacks"
 * sections go through the same load routine into Attack records. Each record is checked by
 * validatePresentation before it is stored, and a default attack per species is then picked from
 * the attacks table. Any parse or validation failure aborts class initialisation, so the first use
 * of the class fails instead of serving partial data. The nested records hold the parsed pieces,
 * and Attack.point samples baked locator positions at a given tick.
 */
package com.evbeza.common.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbeza.common.PalSpecies;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.world.phys.Vec3;

public final class PalCombatData {
    /**
     * Declared before BY_SPECIES because defaults() reads BY_ID, and static fields initialise in
     * textual order; moving BY_SPECIES above it would leave BY_ID null during that initialiser.
     */
    private static final Map<String, Attack> BY_ID = load("attacks");
    private static final Map<String, Attack> PARTNERS = load("partnerAttacks");
    private static final Map<String, Attack> BY_SPECIES = defaults();

    private PalCombatData() {
    }

    /**
     * Returns null for a species that has no attack in the attacks section.
     */
    public static Attack forSpecies(String species) {
        return BY_SPECIES.get(species);
    }

    public static Map<String, Attack> all() {
        return BY_SPECIES;
    }
    public static Attack byId(String id) {
        // Ids in the attacks section take precedence. Partner attacks are consulted only when the
        // id is absent there, and the result is null when neither map has it.
        return BY_ID.containsKey(id) ? BY_ID.get(id) : PARTNERS.get(id);
    }

    public static Map<String, Attack> partnerAttacks() {
        return PARTNERS;
    }

    public static Map<String, Attack> attacks() {
        return BY_ID;
    }

    /**
     * Scans every attack, not just the default one, and returns an unmodifiable list ordered like
     * defaults(): by minLevel, then by id. An unknown species yields an empty list.
     */
    public static List<Attack> skillsForSpecies(String species) {
        return BY_ID.values().stream()
                .filter(attack -> attack.species().equals(species))
                .sorted(Comparator.comparingInt(Attack::minLevel).thenComparing(Attack::id))
                .toList();
    }

    /**
     * False when the species has no default attack, or when its default has an empty skillKey,
     * which is also the fallback when the JSON omits the key.
     */
    public static boolean hasArsenal(String species) {
        Attack first = forSpecies(species);
        return first != null && !first.skillKey().isEmpty();
    }

    /**
     * Keeps, per species, the attack that sorts first by minLevel and then by id. For example,
     * attacks b (minLevel 1) and a (minLevel 5) give b, while two attacks at minLevel 1 give the
     * alphabetically smaller id. Partner attacks are not considered.
     */
    private static Map<String, Attack> defaults() {
        Map<String, Attack> rows = new HashMap<>();
        BY_ID.values().stream()
                .sorted(Comparator.comparingInt(Attack::minLevel).thenComparing(Attack::id))
                .forEach(attack -> rows.putIfAbsent(attack.species(), attack));
        return Map.copyOf(rows);
    }

    /**
     * Each call reopens and reparses the whole resource and reads only the named section. Every
     * exception inside, including the explicit IllegalStateExceptions, validation errors and
     * failures from missing required fields, is rewrapped by the catch below.
     */
    private static Map<String, Attack> load(String section) {
        try (InputStream input = PalCombatData.class.getResourceAsStream("/assets/palforge/combat/attacks.json")) {
            if (input == null) {
                throw new IllegalStateException("Missing Evbeza combat attacks.json");
            }
            // The section must exist as an object; if it is missing, root is null and the entrySet
            // call below fails the load.
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject(section);
            Map<String, Attack> attacks = new HashMap<>();
            for (var entry : root.entrySet()) {
                JsonObject row = entry.getValue().getAsJsonObject();
                JsonObject points = row.getAsJsonObject("locators");
                Map<String, Vec3[]> locators = new HashMap<>();
                // Each locator maps to its sampled positions in array order, one [x, y, z] triple
                // per sample; point() uses the array index as the tick.
                for (var point : points.entrySet()) {
                    JsonArray samples = point.getValue().getAsJsonArray();
                    Vec3[] parsed = new Vec3[samples.size()];
                    for (int i = 0; i < parsed.length; i++) {
                        JsonArray triple = samples.get(i).getAsJsonArray();
                        parsed[i] = new Vec3(triple.get(0).getAsDouble(), triple.get(1).getAsDouble(), triple.get(2).getAsDouble());
                    }
                    locators.put(point.getKey(), parsed);
                }
                JsonArray windows = row.getAsJsonArray("hitWindows");
                HitWindow[] hitWindows = new HitWindow[windows.size()];
                for (int i = 0; i < hitWindows.length; i++) {
                    JsonObject window = windows.get(i).getAsJsonObject();
                    // Seconds fall back to the tick bounds at 20 ticks per second when not given,
                    // so start 10 becomes 0.5.
                    hitWindows[i] = new HitWindow(integer(window, "start"), integer(window, "end"),
                            string(window, "locator"), number(window, "radius"),
                            optionalNumber(window, "startSeconds", integer(window, "start") / 20.0),
                            optionalNumber(window, "endSeconds", integer(window, "end") / 20.0));
                }
                // An absent or JSON-null projectile, motion or status leaves that field null, but
                // once the sub-object is present its required keys must all be there. Homing and
                // stopDistance default to 0.
                JsonObject projectile = object(row, "projectile");
                Projectile shot = projectile == null ? null : new Projectile(
                        number(projectile, "speed"), integer(projectile, "lifetimeTicks"),
                        number(projectile, "radius"), doubles(projectile.getAsJsonArray("fanDegrees")),
                        optionalNumber(projectile, "homingDegrees", 0.0));
                JsonObject motion = object(row, "motion");
                Motion charge = motion == null ? null : new Motion(
                        integer(motion, "start"), integer(motion, "end"), number(motion, "speed"),
                        number(motion, "turnDegrees"), motion.get("stopOnHit").getAsBoolean(),
                        optionalNumber(motion, "stopDistance", 0.0));
                JsonObject status = object(row, "status");
                Status effect = status == null ? null : new Status(string(status, "kind"),
                        optionalInt(status, "durationTicks", 0), optionalInt(status, "amplifier", 0));
                // Defaults for optional fields: label is the entry key, minLevel and damageParts
                // are 1, optional strings are empty, requiresLevelGround is false, and rootMotion
                // and visualPulseTicks are empty arrays.
                Attack attack = new Attack(entry.getKey(), string(row, "species"), string(row, "kind"), string(row, "element"),
                        integer(row, "cooldownTicks"), integer(row, "castTicks"), number(row, "range"),
                        number(row, "approachDistance"), optionalNumber(row, "meleeSpacing", 0.0),
                        number(row, "damage"), number(row, "statMultiplier"), number(row, "finisherMultiplier"),
                        ints(row.getAsJsonArray("windupTicks")),
                        strings(row.getAsJsonArray("chargeLocators")), ints(row.getAsJsonArray("releaseTicks")),
                        strings(row.getAsJsonArray("releaseLocators")), hitWindows, shot, charge, effect,
                        Map.copyOf(locators), optionalString(row, "clip", ""),
                        optionalString(row, "skillKey", ""), optionalString(row, "label", entry.getKey()),
                        optionalInt(row, "minLevel", 1), optionalInt(row, "retailPower", 0),
                        optionalString(row, "pattern", ""), optionalInt(row, "damageParts", 1),
                        optionalNumber(row, "splashRadius", 0.0),
                        row.has("requiresLevelGround") && row.get("requiresLevelGround").getAsBoolean(),
                        row.has("rootMotion") ? doubles(row.getAsJsonArray("rootMotion")) : new double[0],
                        formations(row), stages(row), clearance(row),
                        optionalString(row, "chargeSound", ""), optionalString(row, "swingSound", ""),
                        optionalString(row, "hitSound", ""), PalAttackMechanics.read(row),
                        window(row), row.has("visualPulseTicks") ? ints(row.getAsJsonArray("visualPulseTicks")) : new int[0],
                        repeats(row));
                validatePresentation(attack);
                // An id seen twice in the same section is rejected rather than overwritten.
                if (attacks.put(attack.id(), attack) != null) {
                    throw new IllegalStateException("Duplicate Evbeza species attack " + attack.species());
                }
            }
            // Only the attacks section is checked. Its set of species must equal the registered
            // roster ids exactly, so every registered species needs at least one attack and no
            // attack may name an unregistered species.
            Set<String> expected = PalSpecies.ALL.stream()
                    .map(PalSpecies::id).collect(Collectors.toSet());
            if (section.equals("attacks") && !attacks.values().stream()
                    .map(Attack::species).collect(Collectors.toSet()).equals(expected)) {
                throw new IllegalStateException("Combat species differ from the registered Pal roster");
            }
            return Collections.unmodifiableMap(attacks);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load source-derived Evbeza combat", exception);
        }
    }

    /**
     * Absent and JSON-null keys both take the fallback; optionalInt and optionalNumber follow the
     * same rule.
     */
    private static String optionalString(JsonObject row, String key, String fallback) {
        return row.has(key) && !row.get(key).isJsonNull() ? string(row, key) : fallback;
    }

    /**
     * Returns null when actionWindow is absent. Its bounds are compared as seconds in
     * validatePresentation.
     */
    private static PalCombatClock.Window window(JsonObject row) {
        JsonObject value = object(row, "actionWindow");
        return value == null ? null : new PalCombatClock.Window(
                number(value, "start"), number(value, "end"));
    }

    /**
     * Without releaseRepeats, each release tick repeats once, so three release ticks give [1, 1,
     * 1] and the length check in validatePresentation passes for this default.
     */
    private static int[] repeats(JsonObject row) {
        if (row.has("releaseRepeats")) return ints(row.getAsJsonArray("releaseRepeats"));
        int[] values = new int[row.getAsJsonArray("releaseTicks").size()];
        Arrays.fill(values, 1);
        return values;
    }
    private static void validatePresentation(Attack attack) {
        // Requires one repeat count per release tick, each between 1 and 16 inclusive; every
        // failed rule throws with the attack id.
        if (attack.releaseRepeats().length != attack.releaseTicks().length
                || Arrays.stream(attack.releaseRepeats()).anyMatch(value -> value < 1 || value > 16))
            throw new IllegalArgumentException("Invalid release group for " + attack.id());
        PalCombatClock.Window window = attack.actionWindow();
        // The action window end is in seconds and may not pass the cast length at 20 ticks per
        // second, with 1.0e-7 of slack for rounding. For example, castTicks 30 allows an end up to
        // 1.5.
        if (window != null && window.end() > attack.castTicks() / 20.0 + 1.0e-7)
            throw new IllegalArgumentException("Action exceeds cast for " + attack.id());
        // Every windup tick must lie in [0, castTicks) and be a tick that PalCombatClock.preparing
        // accepts for this window.
        for (int tick : attack.windupTicks()) if (tick < 0 || tick >= attack.castTicks()
                || !PalCombatClock.preparing(window, tick))
            throw new IllegalArgumentException("Charge exceeds Ready for " + attack.id());
        // Release ticks follow the same range rule but must satisfy PalCombatClock.acting instead.
        for (int tick : attack.releaseTicks()) if (tick < 0 || tick >= attack.castTicks()
                || !PalCombatClock.acting(window, tick))
            throw new IllegalArgumentException("Release exceeds Process for " + attack.id());
        // Visual-only pulses are allowed only on pattern attacks. Each must pass acting, stay
        // below castTicks and never coincide with a release tick.
        for (int tick : attack.visualPulseTicks()) if (!"pattern".equals(attack.kind())
                || !PalCombatClock.acting(window, tick) || tick >= attack.castTicks()
                || Arrays.stream(attack.releaseTicks()).anyMatch(release -> release == tick))
            throw new IllegalArgumentException("Invalid visual-only pulse for " + attack.id());
    }

    /**
     * An absent key gives an empty outer array; otherwise there is one string array per formation
     * entry, in order.
     */
    private static String[][] formations(JsonObject row) {
        if (!row.has("releaseFormations")) return new String[0][];
        JsonArray source = row.getAsJsonArray("releaseFormations");
        String[][] values = new String[source.size()][];
        for (int i = 0; i < values.length; i++) values[i] = strings(source.get(i).getAsJsonArray());
        return values;
    }

    /**
     * Each stage needs a status object with a kind, plus a buildup number; duration and amplifier
     * default to 0.
     */
    private static StatusStage[] stages(JsonObject row) {
        if (!row.has("statusStages")) return new StatusStage[0];
        JsonArray source = row.getAsJsonArray("statusStages");
        StatusStage[] values = new StatusStage[source.size()];
        for (int i = 0; i < values.length; i++) {
            JsonObject stage = source.get(i).getAsJsonObject();
            JsonObject status = stage.getAsJsonObject("status");
            values[i] = new StatusStage(new Status(string(status, "kind"),
                    optionalInt(status, "durationTicks", 0), optionalInt(status, "amplifier", 0)),
                    number(stage, "buildup"));
        }
        return values;
    }

    /**
     * Frame keys are JSON object keys parsed as integers, so a non-numeric key throws and fails
     * the load. Each frame holds a list of number arrays.
     */
    private static Clearance clearance(JsonObject row) {
        JsonObject data = object(row, "launchClearance");
        if (data == null) return null;
        Map<Integer, double[][]> frames = new HashMap<>();
        for (var entry : data.getAsJsonObject("frames").entrySet()) {
            JsonArray solids = entry.getValue().getAsJsonArray();
            double[][] values = new double[solids.size()][];
            for (int i = 0; i < values.length; i++) values[i] = doubles(solids.get(i).getAsJsonArray());
            frames.put(Integer.parseInt(entry.getKey()), values);
        }
        return new Clearance(string(data, "policy"), number(data, "maximumAdvance"), Map.copyOf(frames));
    }
    /**
     * Returns null for a missing or JSON-null key, which lets callers treat the sub-object as
     * optional.
     */
    private static JsonObject object(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsJsonObject();
    }

    /**
     * Required-field readers: an absent key makes row.get return null and the call throws, which
     * load turns into a load failure.
     */
    private static String string(JsonObject row, String key) {
        return row.get(key).getAsString();
    }

    private static int integer(JsonObject row, String key) {
        return row.get(key).getAsInt();
    }

    private static double number(JsonObject row, String key) {
        return row.get(key).getAsDouble();
    }

    private static int optionalInt(JsonObject row, String key, int fallback) {
        return row.has(key) && !row.get(key).isJsonNull() ? integer(row, key) : fallback;
    }

    private static double optionalNumber(JsonObject row, String key, double fallback) {
        return row.has(key) && !row.get(key).isJsonNull() ? number(row, key) : fallback;
    }

    private static int[] ints(JsonArray row) {
        int[] result = new int[row.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = row.get(i).getAsInt();
        }
        return result;
    }

    private static double[] doubles(JsonArray row) {
        double[] result = new double[row.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = row.get(i).getAsDouble();
        }
        return result;
    }

    private static String[] strings(JsonArray row) {
        String[] result = new String[row.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = row.get(i).getAsString();
        }
        return result;
    }

    public record HitWindow(int start, int end, String locator, double radius, double startSeconds, double endSeconds) {
    }

    public record Projectile(double speed, int lifetimeTicks, double radius, double[] fanDegrees, double homingDegrees) {
    }

    public record Motion(int start, int end, double speed, double turnDegrees, boolean stopOnHit, double stopDistance) {
    }

    public record Status(String kind, int durationTicks, int amplifier) {
    }

    public record StatusStage(Status status, double buildup) {
    }

    public record Clearance(String policy, double maximumAdvance, Map<Integer, double[][]> frames) {
    }

    /**
     * Array components are held as passed, so the record's equals and hashCode compare them by
     * reference, not by content.
     */
    public record Attack(String id, String species, String kind, String element, int cooldownTicks, int castTicks,
                         double range, double approachDistance, double meleeSpacing, double damage,
                         double statMultiplier, double finisherMultiplier, int[] windupTicks,
                         String[] chargeLocators, int[] releaseTicks, String[] releaseLocators, HitWindow[] hitWindows,
                         Projectile projectile, Motion motion, Status status, Map<String, Vec3[]> locators,
                         String clip, String skillKey, String label, int minLevel, int retailPower,
                         String pattern, int damageParts, double splashRadius, boolean requiresLevelGround,
                         double[] rootMotion, String[][] releaseFormations, StatusStage[] statusStages,
                         Clearance clearance, String chargeSound, String swingSound, String hitSound,
                         PalAttackMechanics mechanics, PalCombatClock.Window actionWindow, int[] visualPulseTicks,
                         int[] releaseRepeats) {
        /**
         * Whole-tick convenience; after clamping, a widened whole tick is an exact sample lookup
         * with no blending.
         */
        public Vec3 point(String locator, int tick) {
            return point(locator, (double) tick);
        }

        /**
         * Clamps the tick into [0, samples - 1] and returns the sample at the floor index
         * unchanged when the tick is whole. A fractional tick combines that sample with the next
         * one (capped at the last) using the fraction frame - index. With 5 samples, tick 7.3
         * clamps to 4 and returns the last sample, while tick 2.25 uses samples 2 and 3 with
         * fraction 0.25.
         */
        public Vec3 point(String locator, double tick) {
            Vec3[] samples = locators.get(locator);
            // A locator missing from the baked map, or baked with no samples, is an error rather
            // than a zero vector.
            if (samples == null || samples.length == 0) {
                throw new IllegalStateException("Missing baked attack locator " + id + "/" + locator);
            }
            double frame = Math.max(0.0, Math.min(samples.length - 1, tick));
            int index = (int) Math.floor(frame);
            Vec3 value = samples[index];
            if (frame == index) return value;
            return value.m_82549_(samples[Math.min(samples.length - 1, index + 1)].m_82546_(value)
                    .m_82490_(frame - index));
        }
    }
}
