/*
 * Stateless math for breeding: clamping and scaling growth progress, advancing incubation clocks,
 * naming growth stages, sizing nest counts and choosing a child species from two parents. Nothing
 * here reads or stores world state, so callers pass in every value, including the pal ranks and
 * combo tables.
 */
package com.evbeza.common.breeding;

import java.util.List;
import java.util.Map;

public final class BreedingRules {
	public static final int STEP_TICKS = 10;
	public static final int COMMIT_TICKS = 200;
	public static final int MAX_NESTS = 500;
	public static final int MAX_INCUBATORS = 64;
	public static final int MAX_LOVE = 128;
	public static final int MAX_REST = 256;
	public static final int MAX_PAIRS = 64;
	public static final double LOVE_SECONDS = 60;
	public static final double REST_SECONDS = 300;
	public static final double PAIR_RANGE = 8;
	public static final double BREAK_RANGE = 16;

	private BreedingRules() {
	}

	public static double growth(double raw) {
		// NaN and infinite input counts as fully grown; finite input clamps to 0..1.
		return Double.isFinite(raw) ? Math.max(0, Math.min(1, raw)) : 1;
	}

	public static double advanceGrowth(double progress, double seconds, double minutes) {
		// Adds elapsed seconds over the total growth time; e.g. 0.5 after 60 seconds at 10 minutes
		// gives 0.5 + 60/600 = 0.6. The divisor is at least 1, so zero minutes cannot divide by
		// zero.
		return growth(growth(progress) + Math.max(0, seconds) / Math.max(1, minutes * 60));
	}

	public static float scale(double progress) {
		// Maps progress 0 to 0.3 and 1 to 1.0, linearly in between.
		return (float) (0.3 + growth(progress) * 0.7);
	}

	public static int bucket(double progress) {
		// Rounds to tenths as an int; e.g. 0.35 becomes 4.
		return (int) Math.round(growth(progress) * 10);
	}

	public static double quantize(double progress) {
		return Math.round(growth(progress) * 1_000) / 1_000.0;
	}

	public static String stage(double progress) {
		// Uses the raw value rather than growth(), so NaN fails every test and yields "baby".
		return progress >= 1 ? "adult"
			: progress >= 0.6 ? "young"
			: progress >= 0.2 ? "adolescent"
			: "baby";
	}

	public static int targetNests(double land) {
		// Area of a circle of radius land divided by 25,000, clamped to 2..80; land 500 gives
		// about 31.4, so 31.
		return Math.min(80, Math.max(2, (int) Math.round(Math.PI * land * land / 25_000)));
	}

	public record RankedPal(int rank, boolean result) {
	}

	public record Combo(String first, String second, String child) {
	}

	public record Step(double progress, boolean completed) {
	}

	public static Step advance(double progress, double need, double seconds, double speed) {
		if (!Double.isFinite(progress)
			|| !Double.isFinite(need)
			|| need <= 0
			|| !Double.isFinite(seconds)
			|| !Double.isFinite(speed)) {
			throw new IllegalArgumentException("Invalid breeding clock");
		}
		// A clock already at need reports completed false, so completion is seen only on the call
		// that reaches need; e.g. 25 of 30 plus 10 seconds at speed 1 returns (30, true), and the
		// next call returns (30, false).
		if (progress >= need) {
			return new Step(need, false);
		}
		var next = Math.min(
			need,
			Math.max(0, progress) + Math.max(0, seconds) * Math.max(0, speed));
		return new Step(next, next >= need);
	}

	public static String childOf(
		String first,
		String second,
		Map<String, RankedPal> pals,
		List<Combo> combos) {
		var firstPal = pals.get(first);
		var secondPal = pals.get(second);
		if (firstPal == null || secondPal == null) {
			return null;
		}
		// Both parents must be known first; two of the same species then always give that species,
		// before any combo is checked.
		if (first.equals(second)) {
			return first;
		}
		// A combo matches in either parent order, and the first matching combo in the list wins.
		for (var combo : combos) {
			if (combo.first().equals(first) && combo.second().equals(second)
				|| combo.first().equals(second) && combo.second().equals(first)) {
				return combo.child();
			}
		}
		// Otherwise pick the result pal whose rank is closest to the parents' average, preferring the higher rank on ties.
		var target = (firstPal.rank() + secondPal.rank()) / 2.0;
		var best = Double.POSITIVE_INFINITY;
		var bestRank = Integer.MIN_VALUE;
		String result = null;
		for (var entry : pals.entrySet()) {
			var candidate = entry.getValue();
			if (!candidate.result()) {
				continue;
			}
			// E.g. parent ranks 10 and 15 give a target of 12.5; result pals of rank 12 and 13 are
			// both 0.5 away, so rank 13 wins. If no pal is marked as a result, null is returned.
			var distance = Math.abs(candidate.rank() - target);
			if (distance < best || distance == best && candidate.rank() > bestRank) {
				best = distance;
				bestRank = candidate.rank();
				result = entry.getKey();
			}
		}
		return result;
	}
}
