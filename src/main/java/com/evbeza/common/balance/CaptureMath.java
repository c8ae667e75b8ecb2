/*
 * Turns one snapshot of a capture attempt into a probability, with no side effects.
 * captureProbability validates the snapshot and looks up the species and sphere in CaptureBalance.
 * It adds the rank, back and critical bonuses to the sphere power and compares that power with the
 * target level. It bends the result by remaining health through a steep S-curve, then scales by
 * species, status, alpha and world multipliers, clamps to 0..1 and applies the judge exponent.
 * Every outcome, rejection included, comes back as a CaptureResult: a non-null blockedReason marks
 * a zero chance, and Bonuses records the intermediate factors.
 */
package com.evbeza.common.balance;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Pure capture probability composer: every multiplier is explicit and bounded. */
public final class CaptureMath {
    private CaptureMath() {}

    /**
     * rank, statuses and worldMultiplier may be null, and then count as 0, no statuses and 1.0.
     */
    public record CaptureSnapshot(String typeId, int level, double health, double maxHealth, String sphereId,
            Integer capturePowerRank, List<String> statuses, boolean back, boolean critical,
            boolean alpha, Double worldMultiplier) {
        public CaptureSnapshot(String typeId, int level, double health, double maxHealth, String sphereId) {
            this(typeId, level, health, maxHealth, sphereId, null, null, false, false, false, null);
        }
    }

    public record Bonuses(double worldMultiplier, int capturePowerRank, double additionalCaptureLevel,
            double speciesMultiplier, double healthFraction, double normalizedLevel, double baseProbability,
            boolean backApplied, boolean criticalApplied, double alphaLevelDecrease,
            double alphaMultiplier, double statusMultiplier, double backPower, double criticalPower,
            String adaptation, List<String> statusesApplied, List<String> ignored) {}

    /**
     * probability is the value after the judge exponent and rawProbability the value before it;
     * each reticle value is the matching one raised to RETICLE_EXPONENT.
     */
    public record CaptureResult(double probability, double rawProbability, double reticleProbability,
            double rawReticleProbability, double power, Bonuses bonuses, String blockedReason) {
        public boolean blocked() { return blockedReason != null; }
    }

    public static CaptureResult captureProbability(CaptureSnapshot snapshot) {
        if (snapshot == null) return blocked("invalid_snapshot");
        // Both lookups happen before validation, so an unknown species is reported ahead of an
        // unknown sphere or malformed numbers.
        final CaptureBalance.Species species = CaptureBalance.SPECIES.get(snapshot.typeId());
        final CaptureBalance.Sphere sphere = CaptureBalance.SPHERES.get(snapshot.sphereId());
        if (species == null) return blocked("unsupported_species");
        if (sphere == null) return blocked("unsupported_sphere");
        final int rank = snapshot.capturePowerRank() == null ? 0 : snapshot.capturePowerRank();
        final double world = snapshot.worldMultiplier() == null ? 1.0D : snapshot.worldMultiplier();
        // NaN or infinite health fails the finiteness checks; a null statuses list is allowed, but
        // a null entry inside it is not.
        if (snapshot.level() < 1 || snapshot.level() > CaptureBalance.MAX_LEVEL
                || !Double.isFinite(snapshot.health()) || !Double.isFinite(snapshot.maxHealth())
                || snapshot.maxHealth() <= 0.0D || snapshot.health() < 0.0D
                || snapshot.health() > snapshot.maxHealth() || rank < 0
                || rank > CaptureBalance.MAX_CAPTURE_POWER_RANK || !Double.isFinite(world)
                || world < 0.0D || world > 100.0D
                || (snapshot.statuses() != null && snapshot.statuses().stream().anyMatch(Objects::isNull))) {
            return blocked("invalid_snapshot");
        }
        // A valid snapshot at exactly zero health is blocked outright instead of reaching the
        // health curve, where zero health would give the largest multiplier.
        if (snapshot.health() == 0.0D) return blocked("target_fainted");

        // The set drops repeated statuses while keeping first-seen order, so each name lands
        // exactly once in applied or ignored.
        final Set<String> normalized = new LinkedHashSet<>(snapshot.statuses() == null ? List.of() : snapshot.statuses());
        final List<String> applied = new ArrayList<>();
        final List<String> ignored = new ArrayList<>();
        double statusBonus = 0.0D;
        for (String status : normalized) {
            final Double bonus = CaptureBalance.STATUS_BONUSES.get(status);
            if (bonus == null) ignored.add("unknown_status:" + status);
            else {
                applied.add(status);
                statusBonus = Math.max(statusBonus, bonus);
            }
        }
        final double statusMultiplier = 1.0D + statusBonus;
        final double capturePowerLevel = rank * CaptureBalance.CAPTURE_LEVEL_PER_RANK;
        final double backPower = snapshot.back() ? CaptureBalance.BACK_POWER : 0.0D;
        final double criticalPower = snapshot.critical() ? CaptureBalance.CRITICAL_POWER : 0.0D;
        final double alphaMultiplier = snapshot.alpha() ? CaptureBalance.ALPHA_PROBABILITY_MULTIPLIER : 1.0D;
        final double power = sphere.power() + capturePowerLevel + backPower + criticalPower;
        final double levelDelta = power - snapshot.level();
        // Power minus level maps linearly onto 0..1 across roughly plus or minus 50 and is pinned
        // beyond that; for example, a delta of 0 gives 50/99, about 0.505.
        final double normalizedLevel = levelDelta >= 50.0D ? 1.0D
                : levelDelta <= -50.0D ? 0.0D : (levelDelta + 50.0D) / 99.0D;
        final double healthFraction = snapshot.health() / snapshot.maxHealth();
        // Runs from 1 at zero health down to about 0.769 at full health, so damage raises the
        // curve input.
        final double healthMultiplier = Math.pow(1.3D, -healthFraction);
        final double curved = normalizedLevel * healthMultiplier;
        // Degree-9 ease-in-out: both branches give 0.5 at curved 0.5, and curved 0.4 gives 256
        // times 0.4 to the 9th, about 0.067.
        final double base = curved < 0.5D ? 256.0D * Math.pow(curved, 9.0D)
                : 1.0D - Math.pow(2.0D - 2.0D * curved, 9.0D) / 2.0D;
        final double speciesMultiplier = species.captureMultiplier();
        // The clamp matters because world may reach 100 and the species or status factors can
        // exceed 1.
        final double raw = Math.max(0.0D, Math.min(1.0D,
                base * speciesMultiplier * statusMultiplier * alphaMultiplier * world));
        final double judgeExponent = CaptureBalance.JUDGE_EXPONENTS.get(CaptureBalance.OVERRIDE_JUDGE_INDEX);
        // The selected exponent is below 1, so a raw 0.067 becomes about 0.41 and low chances rise
        // steeply.
        final double probability = Math.pow(raw, judgeExponent);
        final Bonuses bonuses = new Bonuses(world, rank, capturePowerLevel, speciesMultiplier,
                healthFraction, normalizedLevel, base, snapshot.back(), snapshot.critical(), 0.0D,
                alphaMultiplier, statusMultiplier, backPower, criticalPower,
                CaptureBalance.ADAPTATION_SOURCE, List.copyOf(applied), List.copyOf(ignored));
        // Only an exact zero blocks. World 0 reports capture_disabled; any other zero, from power
        // far below level or an underflowing curve, reports insufficient_capture_power.
        final String blocked = probability == 0.0D
                ? (world == 0.0D ? "capture_disabled" : "insufficient_capture_power") : null;
        return new CaptureResult(probability, raw, Math.pow(probability, CaptureBalance.RETICLE_EXPONENT),
                Math.pow(raw, CaptureBalance.RETICLE_EXPONENT), power, bonuses, blocked);
    }

    /**
     * Neutral multipliers of 1.0 and empty lists keep blocked results shaped like computed ones,
     * with every probability at 0.
     */
    private static CaptureResult blocked(String reason) {
        final Bonuses bonuses = new Bonuses(0.0D, 0, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D, false, false,
                0.0D, 1.0D, 1.0D, 0.0D, 0.0D, CaptureBalance.ADAPTATION_SOURCE, List.of(), List.of());
        return new CaptureResult(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, bonuses, reason);
    }
}
