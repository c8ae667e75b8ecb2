package com.evbeza.common.player.climb;

/** Speed while moving around a climbing corner, easing off as the turn point nears. */
final class ClimbCornerServo {
	private ClimbCornerServo() {
	}

	/**
	 * Never exceeds cruise or turn, and is a quarter of the remaining distance, so 0.40 left caps
	 * speed at 0.10 and the step shrinks toward zero on arrival.
	 */
	static double speed(double cruise, double turn, double remaining) {
		return Math.min(Math.min(cruise, turn), remaining * 0.25);
	}
}
