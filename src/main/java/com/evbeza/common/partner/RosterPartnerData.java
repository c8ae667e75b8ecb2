/*
 * Reads the roster partner data once from a bundled JSON file and gives typed access to it. rule()
 * builds a Rule from a species entry, and the other accessors return the Lifmunk muzzle offset,
 * the Lifmunk shot ratio and the Anubis bonuses, with percents turned into fractions. Only an
 * IOException is wrapped here, so parse errors escape class initialization directly.
 */
package com.evbeza.common.partner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.phys.Vec3;

public final class RosterPartnerData {
    private static final JsonObject DATA = load();

    public record Rule(String name, String key, String gear, int level, long cooldownMs,
                       int windowTicks, double power) {
    }

    private RosterPartnerData() {
    }

    private static JsonObject load() {
        try (var input = RosterPartnerData.class.getResourceAsStream("/assets/palforge/partner/roster.json")) {
            if (input == null) throw new IllegalStateException("Missing roster partner source");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The species is given without a namespace, and "palforge:" is added to it. An absent entry
     * returns null, which callers such as RosterPartnerJournal treat as an unknown species.
     */
    public static Rule rule(String species) {
        var value = DATA.getAsJsonObject("rules").get("palforge:" + species);
        if (value == null) return null;
        var row = value.getAsJsonObject();
        return new Rule(row.get("name").getAsString(), row.get("key").getAsString(),
                row.get("gear").isJsonNull() ? null : row.get("gear").getAsString(),
                row.get("level").getAsInt(), row.get("cooldownMs").getAsLong(),
                row.get("windowTicks").getAsInt(), row.get("nativeRank1Value").getAsDouble());
    }

    public static Vec3 muzzle() {
        // Only the first entry of lifmunkMuzzle is used, and it must be an array of three numbers.
        var xyz = DATA.getAsJsonArray("lifmunkMuzzle").get(0).getAsJsonArray();
        return new Vec3(xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble());
    }

    public static double lifmunkShotRatio() {
        return DATA.get("lifmunkShotRatio").getAsDouble();
    }

    public static double anubisSelfBonus() {
        return DATA.getAsJsonObject("anubis").get("selfGroundDamageBonusPercent").getAsDouble() / 100.0;
    }

    public static double anubisOwnerBonus() {
        // Example: a value of 25 percent becomes 0.25, and anubisOwnerDamage multiplies damage by
        // 1 + 0.25.
        return DATA.getAsJsonObject("anubis").getAsJsonArray("ownerAttackBonusByRankPercent")
                .get(0).getAsDouble() / 100.0;
    }
}
