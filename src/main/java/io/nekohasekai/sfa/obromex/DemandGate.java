/*
 * Classifies traffic rates against the floors in ReliabilityParams: demand when the send rate
 * reaches TX_DEMAND_FLOOR or a heavy start is flagged, starvation when the receive rate is below
 * RX_STARVED_FLOOR.
 */
package io.nekohasekai.sfa.obromex;

public final class DemandGate {

	public static final DemandGate INSTANCE = new DemandGate();

	private DemandGate() {
	}

	public static boolean demand(double txRate, boolean heavyStart) {
		// The floor is inclusive, so a txRate of exactly 4096.0 already counts as demand.
		return txRate >= ReliabilityParams.TX_DEMAND_FLOOR || heavyStart;
	}

	public static boolean starved(double rxRate) {
		return rxRate < ReliabilityParams.RX_STARVED_FLOOR;
	}
}
