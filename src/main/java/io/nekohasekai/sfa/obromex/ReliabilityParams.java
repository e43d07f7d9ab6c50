/*
 * Holds timing and threshold constants for the reliability logic; names ending in MS are durations
 * in milliseconds.
 */
package io.nekohasekai.sfa.obromex;

public final class ReliabilityParams {

	public static final ReliabilityParams INSTANCE = new ReliabilityParams();

	private ReliabilityParams() {
	}

	public static final long SETTLE_DELAY_MS = 3_000L;
	public static final long STEADY_INTERVAL_MS = 30_000L;
	/**
	 * An 8 000 ms interval fits 15 times into the 120 000 ms dense window, against a 30 000 ms
	 * steady interval.
	 */
	public static final long DENSE_INTERVAL_MS = 8_000L;
	public static final long DENSE_WINDOW_MS = 120_000L;
	/**
	 * BG_MULTIPLIER is a plain factor rather than a duration.
	 */
	public static final long BG_MULTIPLIER = 4L;

	/**
	 * Two confirmations spaced CONFIRM_INTERVAL_MS apart span 6 000 ms, the same as
	 * THROTTLE_SUSTAIN_MS.
	 */
	public static final int DEGRADED_CONFIRMATIONS = 2;
	public static final long CONFIRM_INTERVAL_MS = 3_000L;
	public static final int RECOVERY_CONFIRMATIONS = 2;

	/**
	 * DemandGate compares rates with these floors: send rates at or above TX_DEMAND_FLOOR mean
	 * demand, receive rates below RX_STARVED_FLOOR mean starved.
	 */
	public static final double TX_DEMAND_FLOOR = 4096.0;
	public static final double RX_STARVED_FLOOR = 8192.0;
	public static final long THROTTLE_SUSTAIN_MS = 6_000L;

	public static final long REPROMOTE_INTERVAL_MS = 20_000L;
	/**
	 * The cap is 12 times the base; doubling from 20 000 gives 40 000, 80 000 and 160 000, and a
	 * fourth doubling to 320 000 would pass it.
	 */
	public static final long COOLDOWN_BASE_MS = 20_000L;
	public static final double COOLDOWN_FACTOR = 2.0;
	public static final long COOLDOWN_CAP_MS = 240_000L;

	public static final long TP_WINDOW_MS = 10_000L;
	public static final long TRIAL_WINDOW_MS = 15_000L;

	public static final long RECONNECT_WATCHDOG_MS = 35_000L;
	public static final long PROBE_TIMEOUT_MS = 6_000L;
}
