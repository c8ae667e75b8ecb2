/*
 * Holds climbing state on the client: accept takes per-player climb updates, storing each player's
 * pose for rendering and, for the local player, the active flag, phase, heading and mantle
 * progress. Each update stays valid for five ticks of world time, after which visual and beginTick
 * treat it as gone. While the local player climbs, beginTick captures the jump and movement keys
 * into input and forces their mappings released, and clear gives the mappings back their physical
 * state. The map and all flags are static and shared by every call.
 */
package com.evbeza.common.player.climb;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Client-side climbing state, per-player climb visuals and movement key capture. */
public final class PalClimbClient {
	public record Input(boolean jump, float strafe, float forward) { }
	public record Visual(String phase, float heading, float mantleProgress) { }
	private record TimedVisual(Visual value, long until) { }

	/**
	 * Keyed by player and cleared whenever the client's level object changes, so entries never
	 * outlive their world.
	 */
	private static final Map<UUID, TimedVisual> VISUALS = new HashMap<>();
	private static Object world;
	private static boolean active;
	private static boolean suppressed;
	private static long until;
	private static String phase = "idle";
	private static float heading;
	private static float mantleProgress;
	private static Input input = new Input(false, 0, 0);
	// Optional input override. When null, the movement keys are read directly.
	private static Supplier<Input> inputSource;
	private PalClimbClient() { }

	public static void installInputSource(Supplier<Input> source) {
		inputSource = source;
	}

	private static Input adaptedInput() {
		return inputSource == null ? null : inputSource.get();
	}

	public static void accept(UUID playerId, boolean climbing, String kind,
		float facing, float mantle) {
		Minecraft client = Minecraft.m_91087_();
		if (world != client.f_91073_) {
			world = client.f_91073_;
			VISUALS.clear();
		}
		if (client.f_91073_ != null && playerId != null) {
			// A climbing entry expires at world time + 5, and a stop update removes it at once.
			if (climbing) VISUALS.put(playerId, new TimedVisual(
				new Visual(kind, facing, mantle), client.f_91073_.m_46467_() + 5));
			else VISUALS.remove(playerId);
		}
		// Only updates about the local player go on to change local state.
		if (client.f_91074_ == null || !client.f_91074_.m_20148_().equals(playerId)) return;
		// Without a loaded world, drop local climbing state and key suppression.
		if (client.f_91073_ == null || client.f_91074_ == null) {
			clear(client);
			return;
		}
		active = climbing;
		until = client.f_91073_.m_46467_() + 5;
		phase = climbing ? kind : "idle";
		heading = facing;
		mantleProgress = mantle;
		// A stop resets phase, heading and progress and hands the keys back.
		if (!climbing) clear(client);
	}

	public static boolean active() {
		return active;
	}

	public static Visual visual(UUID playerId) {
		Minecraft client = Minecraft.m_91087_();
		if (world != client.f_91073_) {
			world = client.f_91073_;
			VISUALS.clear();
		}
		TimedVisual timed = VISUALS.get(playerId);
		if (timed == null || client.f_91073_ == null) return null;
		// Expired entries are removed lazily, when they are read.
		if (client.f_91073_.m_46467_() > timed.until()) {
			VISUALS.remove(playerId);
			return null;
		}
		return timed.value();
	}

	public static String phase() {
		return phase;
	}

	public static float heading() {
		return heading;
	}

	public static float mantleProgress() {
		return mantleProgress;
	}

	public static Input input(Minecraft client) {
		Input adapted = adaptedInput();
		if (adapted != null) return adapted;
		// While suppressed, the mappings read as released, so the captured snapshot is returned
		// instead.
		if (active && suppressed) return input;
		// No input is read with an open screen or no player; each axis is one key minus its
		// opposite, giving -1, 0 or 1.
		boolean available = client.f_91074_ != null && client.f_91080_ == null;
		return new Input(available && client.f_91066_.f_92089_.m_90857_(),
			available ? (client.f_91066_.f_92086_.m_90857_() ? 1 : 0)
				- (client.f_91066_.f_92088_.m_90857_() ? 1 : 0) : 0,
			available ? (client.f_91066_.f_92085_.m_90857_() ? 1 : 0)
				- (client.f_91066_.f_92087_.m_90857_() ? 1 : 0) : 0);
	}

	public static void beginTick(Minecraft client) {
		if (client.f_91074_ == null || client.f_91073_ == null) {
			clear(client);
			return;
		}
		// A lapsed update ends climbing on the client even without a stop message.
		if (!active || client.f_91073_.m_46467_() > until) {
			clear(client);
			return;
		}
		Input adapted = adaptedInput();
		if (adapted != null) {
			input = adapted;
		} else if (client.f_91080_ != null) {
			input = new Input(false, 0, 0);
		} else {
			boolean jump = physical(client, client.f_91066_.f_92089_);
			float strafe = (physical(client, client.f_91066_.f_92086_) ? 1 : 0)
				- (physical(client, client.f_91066_.f_92088_) ? 1 : 0);
			float forward = (physical(client, client.f_91066_.f_92085_) ? 1 : 0)
				- (physical(client, client.f_91066_.f_92087_) ? 1 : 0);
			input = new Input(jump, strafe, forward);
		}
		// Releasing the mappings after capture stops the usual movement and jump from acting on
		// these keys; physical polls the window directly, so the next capture still sees the real
		// keys.
		client.f_91066_.f_92089_.m_7249_(false);
		client.f_91066_.f_92085_.m_7249_(false);
		client.f_91066_.f_92087_.m_7249_(false);
		client.f_91066_.f_92086_.m_7249_(false);
		client.f_91066_.f_92088_.m_7249_(false);
		suppressed = true;
	}

	private static void clear(Minecraft client) {
		// Mappings are restored from the real key and mouse state only if they were suppressed and
		// a window exists, so a key still held down stays held.
		if (suppressed && client.m_91268_() != null) {
			client.f_91066_.f_92089_.m_7249_(physical(client, client.f_91066_.f_92089_));
			client.f_91066_.f_92085_.m_7249_(physical(client, client.f_91066_.f_92085_));
			client.f_91066_.f_92087_.m_7249_(physical(client, client.f_91066_.f_92087_));
			client.f_91066_.f_92086_.m_7249_(physical(client, client.f_91066_.f_92086_));
			client.f_91066_.f_92088_.m_7249_(physical(client, client.f_91066_.f_92088_));
		}
		active = false;
		suppressed = false;
		phase = "idle";
		heading = 0;
		mantleProgress = 0;
		input = new Input(false, 0, 0);
	}

	private static boolean physical(Minecraft client, KeyMapping mapping) {
		InputConstants.Key key = InputConstants.m_84851_(mapping.m_90865_());
		// An unbound key has a negative code and counts as up; keyboard keys are polled from the
		// window, mouse buttons through GLFW, and any other kind falls back to the mapping's own
		// state.
		if (key.m_84873_() < 0) return false;
		long window = client.m_91268_().m_85439_();
		if (key.m_84868_() == InputConstants.Type.KEYSYM)
			return InputConstants.m_84830_(window, key.m_84873_());
		if (key.m_84868_() == InputConstants.Type.MOUSE)
			return GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
		return mapping.m_90857_();
	}
}
