// Stand-in: a point in time, measured on the monotonic clock, that can be missed.
package com.e1c.chassis.gears.time;

import java.time.Duration;

public final class Deadline {

	private final long deadlineNanos;

	private Deadline(long deadlineNanos) {
		this.deadlineNanos = deadlineNanos;
	}

	/**
	 * @return a deadline that is missed once the timeout has passed from now
	 */
	public static Deadline newTimeoutInstance(Duration timeout) {
		return new Deadline(System.nanoTime() + timeout.toNanos());
	}

	public boolean isMissed() {
		return System.nanoTime() - deadlineNanos >= 0;
	}
}
