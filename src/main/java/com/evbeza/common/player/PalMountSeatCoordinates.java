package com.evbeza.common.player;

/**
 * Converts between the player-origin Y and the physical seat support Y.
 */
public final class PalMountSeatCoordinates {
	/**
	 * Height from the player origin up to the pelvis; the two conversions below are exact
	 * inverses.
	 */
	public static final double PLAYER_PELVIS_FROM_ORIGIN = 0.7040624999999999D;

	/** Origin of a seated player passenger. **/
	public record Origin(double x, double y, double z) {
	}

	private PalMountSeatCoordinates() {
	}

	/** Player-origin Y for a physical seat support height. **/
	public static double playerOriginY(double nativeBackSupportY) {
		// The check runs before the subtraction so a NaN or infinite height never becomes a seat
		// position.
		if (!Double.isFinite(nativeBackSupportY)) {
			throw new IllegalArgumentException("Non-finite seat height");
		}
		return nativeBackSupportY - PLAYER_PELVIS_FROM_ORIGIN;
	}

	public static double playerPelvisY(double playerOriginY) {
		if (!Double.isFinite(playerOriginY)) {
			throw new IllegalArgumentException("Non-finite passenger origin");
		}
		return playerOriginY + PLAYER_PELVIS_FROM_ORIGIN;
	}

	/** Rotates the seat offset into the mount's horizontal frame. **/
	public static Origin playerOrigin(double mountX, double mountY, double mountZ, double mountYawDegrees,
			double nativeBackSupportHeight, double saddleBackForwardOffset) {
		// The support height is not checked here; playerOriginY rejects a non-finite value itself.
		if (!Double.isFinite(mountX) || !Double.isFinite(mountY) || !Double.isFinite(mountZ)
				|| !Double.isFinite(mountYawDegrees) || !Double.isFinite(saddleBackForwardOffset)) {
			throw new IllegalArgumentException("Non-finite mount coordinates");
		}
		double yaw = Math.toRadians(mountYawDegrees);
		// Yaw 0 puts the seat along +Z, yaw 90 along -X: with offset 0.55 that is (x, z + 0.55) or
		// (x - 0.55, z).
		return new Origin(mountX - Math.sin(yaw) * saddleBackForwardOffset,
				mountY + playerOriginY(nativeBackSupportHeight),
				mountZ + Math.cos(yaw) * saddleBackForwardOffset);
	}

}
