/*
 * Reports online only when the canary check passed and no throttling was detected.
 */
package io.nekohasekai.sfa.obromex;

public final class CombinedVerdict {

	public static final CombinedVerdict INSTANCE = new CombinedVerdict();

	private CombinedVerdict() {
	}

	public static boolean online(boolean canaryOk, boolean throttled) {
		return canaryOk && !throttled;
	}
}
