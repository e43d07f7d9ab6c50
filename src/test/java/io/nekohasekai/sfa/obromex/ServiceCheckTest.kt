/*
 * ServiceCheck.tally counts reachable, blocked and total states. verdict returns Blocked only on a
 * strict majority of the total. It returns Reachable when some state is reachable and blocked has
 * no such majority, and Checking otherwise.
 */
package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.obromex.ServiceState.*
import org.junit.Assert.assertEquals
import org.junit.Test

class ServiceCheckTest {
    private fun verdict(vararg states: ServiceState) = ServiceCheck.verdict(ServiceCheck.tally(states.toList()))

    @Test
    fun strictMajorityBlocksElseAnyAnswerIsReachable() {
        assertEquals(ServiceCheck.Tally(1, 2, 4), ServiceCheck.tally(listOf(Blocked, Reachable, Checking, Blocked)))
        assertEquals(ServiceVerdict.Checking, verdict())
        // Two blocked out of four is not a strict majority, and with no reachable answer the
        // verdict stays Checking.
        assertEquals(ServiceVerdict.Checking, verdict(Blocked, Blocked, Checking, Checking))
        assertEquals(ServiceVerdict.Reachable, verdict(Reachable, Checking, Checking, Checking))
        assertEquals(ServiceVerdict.Reachable, verdict(Blocked, Blocked, Reachable, Reachable))
        assertEquals(ServiceVerdict.Blocked, verdict(Blocked, Blocked, Blocked, Reachable))
    }
}
