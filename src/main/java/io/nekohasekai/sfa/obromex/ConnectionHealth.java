/*
 * Decides whether a connection counts as degraded from a service verdict: never while
 * obromexActive is false, always when the verdict is Blocked, and otherwise only when services are
 * required and the verdict is not Reachable.
 */
package io.nekohasekai.sfa.obromex;

public final class ConnectionHealth {

	public static final ConnectionHealth INSTANCE = new ConnectionHealth();

	private ConnectionHealth() {
	}

	public final boolean degraded(boolean obromexActive, ServiceVerdict verdict, boolean servicesRequired) {
		if (!obromexActive) {
			return false;
		}
		if (verdict == ServiceVerdict.Blocked) {
			return true;
		}
		// Reaching this line means the verdict is Checking or Reachable, so Checking counts as
		// degraded only when servicesRequired is true.
		return servicesRequired && verdict != ServiceVerdict.Reachable;
	}
}
