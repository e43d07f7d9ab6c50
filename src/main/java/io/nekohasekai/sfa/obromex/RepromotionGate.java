/*
 * Turns probe and health flags into Promote, Hold or RevertAndExtend. A failed probe always
 * reverts; otherwise the settledPreferredDegraded flag picks which remaining flags are read.
 */
package io.nekohasekai.sfa.obromex;

public final class RepromotionGate {

	public static final RepromotionGate INSTANCE = new RepromotionGate();

	private RepromotionGate() {
	}

	public enum Decision {Promote, Hold, RevertAndExtend}

	public static Decision decision(
			boolean settledPreferredDegraded,
			boolean probeSucceeded,
			boolean candidateRecovered,
			boolean complete,
			boolean preferredStillBad
	) {
		// Probe failure takes priority over every other flag.
		if (!probeSucceeded) {
			return Decision.RevertAndExtend;
		}
		// In this branch complete and preferredStillBad are ignored; a successful probe with an
		// unrecovered candidate gives Hold.
		if (settledPreferredDegraded) {
			return candidateRecovered ? Decision.Promote : Decision.Hold;
		}
		if (preferredStillBad) {
			return Decision.RevertAndExtend;
		}
		// Reached with a successful probe and neither degradation flag set, so complete alone
		// chooses between Promote and Hold.
		return complete ? Decision.Promote : Decision.Hold;
	}
}
