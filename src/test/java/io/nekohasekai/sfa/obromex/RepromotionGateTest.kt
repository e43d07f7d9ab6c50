/*
 * RepromotionGate.decision maps five flags to RevertAndExtend, Promote or Hold. The first flag
 * changes which of the others matter.
 */
package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.obromex.RepromotionGate.Decision.*
import org.junit.Assert.assertEquals
import org.junit.Test

class RepromotionGateTest {
    @Test
    fun decision() {
        // (settledPreferredDegraded, probeSucceeded, candidateRecovered, complete, preferredStillBad)
        assertEquals(RevertAndExtend, RepromotionGate.decision(true, false, true, true, false))
        // With settledPreferredDegraded set, a passing probe promotes on candidateRecovered even
        // when the check is incomplete and the preferred path is still bad. Without recovery it
        // holds.
        assertEquals(Promote, RepromotionGate.decision(true, true, true, false, true))
        assertEquals(Hold, RepromotionGate.decision(true, true, false, true, true))
        // With settledPreferredDegraded unset, a complete check reverts when the preferred path is
        // still bad and otherwise promotes even without recovery. An incomplete check holds.
        assertEquals(RevertAndExtend, RepromotionGate.decision(false, true, true, true, true))
        assertEquals(Promote, RepromotionGate.decision(false, true, false, true, false))
        assertEquals(Hold, RepromotionGate.decision(false, true, true, false, false))
    }
}
