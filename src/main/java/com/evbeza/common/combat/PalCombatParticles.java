/*
 * Supplies the particle ids the mod registers and the per-attack emission counts that drive them.
 * Both come from particle_emitters.json: its behavior object maps keys of the form
 * combat.attack.phase to burst and steadyRate, and its emitters and cores arrays list further
 * particle names. The id list combines each attack phase that has a behavior row, the manifest
 * names and ids from the Jetragon and partner weapon controllers, sorted. Class initialisation
 * fails with IllegalStateException if the resource is missing or a behavior key has no matching
 * id, and EMISSIONS must be built before IDS because createIds reads it.
 */
package com.evbeza.common.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Combat particle ids and their authored emission rates. */
public final class PalCombatParticles {
	/**
	 * List position is the phase index used by type and id.
	 */
	public static final List<String> PHASES =
		List.of("charge", "launch", "impact", "trail");

	private record Emission(int burst, float steadyRate) {
	}

	/**
	 * Declared before IDS because static fields initialise in order and createIds reads this map.
	 */
	private static final Map<String, Emission> EMISSIONS = loadEmissions();

	private static final List<ResourceLocation> IDS = createIds();

	private PalCombatParticles() {
	}

	public static List<ResourceLocation> ids() {
		return IDS;
	}

	/** A plain particle type without extra payload. */
	public static SimpleParticleType createType() {
		return new SimpleParticleType(false) {
		};
	}

	/** Looks up the registered particle for an attack and phase index, or null. */
	public static SimpleParticleType type(String attackId, int phase) {
		ResourceLocation id = id(attackId, phase);
		// Returns null when the id is not registered or the registered particle is not a
		// SimpleParticleType.
		return BuiltInRegistries.f_257034_.m_6612_(id)
			.filter(SimpleParticleType.class::isInstance)
			.map(SimpleParticleType.class::cast)
			.orElse(null);
	}

	public static SimpleParticleType type(String attackId, String phase) {
		ResourceLocation id = id(attackId, phase);
		return BuiltInRegistries.f_257034_.m_6612_(id)
			.filter(SimpleParticleType.class::isInstance)
			.map(SimpleParticleType.class::cast)
			.orElse(null);
	}

	/**
	 * Checks only this class's id list, not the registry.
	 */
	public static boolean has(String attackId, String phase) {
		return IDS.contains(id(attackId, phase));
	}

	public static int burst(
		String attackId, String phase, int fallback
	) {
		Emission emission = EMISSIONS.get("combat." + attackId + "." + phase);
		// Missing rows give the caller's fallback; a negative authored burst becomes 0.
		return emission == null ? fallback : Math.max(0, emission.burst);
	}

	/**
	 * Particles to emit at this age: the per-second rate spread over 20 ticks,
	 * or the burst on every other tick when no rate is set.
	 */
	public static int steady(
		String attackId, String phase, int age
	) {
		Emission emission = EMISSIONS.get("combat." + attackId + "." + phase);
		if (emission == null)
			return 0;
		// With no positive rate, the burst fires on even ages only: ages 0, 2, 4.
		if (emission.steadyRate <= 0.0F)
			return (age & 1) == 0 ? emission.burst : 0;
		// The difference of floors carries the fractional part forward; example: rate 30 gives 1
		// particle at age 0 (floor 1.5 minus 0) and 2 at age 1 (3 minus 1), totalling 30 over 20
		// ticks.
		return (int) Math.floor((age + 1) * emission.steadyRate / 20.0F)
			- (int) Math.floor(age * emission.steadyRate / 20.0F);
	}

	public static ResourceLocation id(String attackId, int phase) {
		// Out-of-range indexes clamp: -1 maps to charge and 7 to trail.
		return id(attackId, PHASES.get(Math.max(0, Math.min(PHASES.size() - 1, phase))));
	}

	public static ResourceLocation id(String attackId, String phase) {
		return new ResourceLocation("palforge", "combat." + attackId + '.' + phase);
	}

	private static Map<String, Emission> loadEmissions() {
		try (
			InputStream input = PalCombatParticles.class.getResourceAsStream(
				"/assets/palforge/combat/particle_emitters.json"
			)
		) {
			if (input == null)
				throw new IllegalStateException("Missing combat emitter behavior");
			// Only the behavior object is read here; createIds opens the same file again for the
			// arrays.
			JsonObject rows = JsonParser.parseReader(
				new InputStreamReader(
					input, StandardCharsets.UTF_8
				)
			)
				.getAsJsonObject()
				.getAsJsonObject("behavior");
			Map<String, Emission> values = new HashMap<>();
			for (Map.Entry<String, JsonElement> row : rows.entrySet()) {
				JsonObject value = row.getValue()
					.getAsJsonObject();
				values.put(
					row.getKey(),
					new Emission(
						value.get("burst")
							.getAsInt(),
						value.get("steadyRate")
							.getAsFloat()
					)
				);
			}
			// An empty behavior object is an error rather than a class with no emission rates.
			if (values.isEmpty())
				throw new IllegalStateException("Missing authored emitter rates");
			return Map.copyOf(values);
		} catch (IOException exception) {
			throw new IllegalStateException(
				"Could not read combat emitter behavior", exception
			);
		}
	}

	private static List<ResourceLocation> createIds() {
		LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
		for (PalCombatData.Attack attack : PalCombatData.attacks()
			.values())
			for (int phase = 0; phase < PHASES.size(); phase++) {
				ResourceLocation id = id(
					attack.id(), phase
				);
				// A phase gets a particle id only when a behavior row exists for its
				// combat.attack.phase key.
				if (EMISSIONS.containsKey(id.m_135815_()))
					ids.add(id);
			}
		try (
			InputStream input = PalCombatParticles.class.getResourceAsStream(
				"/assets/palforge/combat/particle_emitters.json"
			)
		) {
			if (input == null)
				throw new IllegalStateException("Missing combat particle emitter manifest");
			JsonObject root = JsonParser.parseReader(
				new InputStreamReader(
					input, StandardCharsets.UTF_8
				)
			)
				.getAsJsonObject();
			JsonArray emitters = root.getAsJsonArray("emitters");
			JsonArray cores = root.getAsJsonArray("cores");
			if (emitters.isEmpty() || cores.isEmpty())
				throw new IllegalStateException("Missing combat emitters or geometry cores");
			for (JsonElement value : emitters)
				ids.add(new ResourceLocation("palforge", value.getAsString()));
			for (JsonElement value : cores)
				ids.add(new ResourceLocation("palforge", value.getAsString()));
		} catch (IOException exception) {
			throw new IllegalStateException(
				"Could not read combat particle manifest", exception
			);
		}
		ids.addAll(JetragonMountedMissileController.particleIds());
		ids.addAll(PartnerWeaponController.particleIds());
		// Sorting makes the order independent of attack map and manifest order.
		List<ResourceLocation> result = new ArrayList<>(ids);
		result.sort(ResourceLocation::compareTo);
		// Every behavior key must match a collected palforge id, so a rate can never be set for a
		// particle that is not registered.
		for (String name : EMISSIONS.keySet())
			if (!ids.contains(new ResourceLocation("palforge", name)))
				throw new IllegalStateException("Emitter behavior lacks a registered particle: " + name);
		return List.copyOf(result);
	}
}
