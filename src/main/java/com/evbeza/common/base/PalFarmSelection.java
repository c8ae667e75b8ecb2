/*
 * Reads the per-crop plant selection heights once, when the class loads, from a bundled JSON
 * resource, and checks them before any lookup; pixels then maps a farm state and growth stage to a
 * height.
 */
package com.evbeza.common.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/** Parses the farm plant selection heights once. */
final class PalFarmSelection {
	private static final Map<PalFarmCrop, double[]> HEIGHTS = load();

	private PalFarmSelection() {}

	/**
	 * Falls back to 4.0 pixels, the same value the JSON must declare for an empty selection, when
	 * the state is not known or the stage is outside 0 to 7. The crop id is taken from the state
	 * after its first ten characters.
	 */
	static double pixels(String state, int stage) {
		if (!PalFarmLayout.known(state) || stage < 0
				|| stage > 7) {
			return 4.0D;
		}
		return HEIGHTS.get(PalFarmCrop.byId(state.substring(10)))[stage];
	}

	private static Map<PalFarmCrop, double[]> load() {
		try (InputStream input = PalFarmSelection.class
				.getResourceAsStream("/data/palforge/base/farms.json")) {
			if (input == null) throw new IllegalArgumentException("Missing farm presentation contract");
			JsonObject root = JsonParser.parseReader(
					new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			// Rejects data whose empty height disagrees with the hard-coded fallback.
			if (root.get("emptySelectionHeightPixels").getAsDouble() != 4.0D) {
				throw new IllegalArgumentException("Farm empty selection differs from tray height");
			}
			Map<PalFarmCrop, double[]> heights = new EnumMap<>(PalFarmCrop.class);
			for (PalFarmCrop crop : PalFarmCrop.values()) {
				JsonArray values = root.getAsJsonObject("crops").getAsJsonObject(crop.id())
						.getAsJsonArray("selectionHeightsPixels");
				if (values.size() != 8) {
					throw new IllegalArgumentException("Farm must have eight selection stages");
				}
				double[] result = new double[8];
				for (int i = 0; i < result.length; i++) {
					result[i] = values.get(i).getAsDouble();
					// Each of the eight stage heights must be finite and lie between 4 and 16
					// pixels.
					if (!Double.isFinite(result[i]) || result[i] < 4.0D || result[i] > 16.0D) {
						throw new IllegalArgumentException("Farm plant selection outside its tile");
					}
				}
				heights.put(crop, result);
			}
			return Map.copyOf(heights);
		} catch (Exception exception) {
			throw new IllegalStateException("Cannot read canonical farm selection", exception);
		}
	}
}
