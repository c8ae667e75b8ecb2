package com.evbeza.common.player.climb;

import java.util.function.BooleanSupplier;

/** Decides how far a climber's last input may still be used. */
final class ClimbInputFreshness {
	enum Mode {
		CURRENT,
		NEUTRAL_WALL_HOLD,
		RELEASE
	}
	private ClimbInputFreshness() { }

	static Mode choose(long serverTick, long lastInputTick,
		boolean authenticatedActiveWall, boolean authenticatedJumpHeld) {
		// Long.MIN_VALUE marks no input ever received; a tick in the future is treated as invalid
		// too.
		if (lastInputTick == Long.MIN_VALUE || lastInputTick > serverTick) return Mode.RELEASE;
		long age = serverTick - lastInputTick;
		// Input older than 10 ticks is dropped; up to 3 ticks it still counts as current.
		if (age < 0 || age > 10) return Mode.RELEASE;
		if (age <= 3) return Mode.CURRENT;
		// Stale input within 4 to 10 ticks only holds the climber in place, and only when both
		// wall and jump are authenticated.
		return authenticatedActiveWall && authenticatedJumpHeld
			? Mode.NEUTRAL_WALL_HOLD : Mode.RELEASE;
	}

	/** The charge is only consulted once both other checks have passed. */
	static boolean authorizeWallHold(boolean activeWall, boolean geometryStillGrips,
		BooleanSupplier chargeStamina) {
		// Short-circuit evaluation means stamina is charged only when the hold would actually be
		// granted.
		return activeWall && geometryStillGrips && chargeStamina.getAsBoolean();
	}
}
