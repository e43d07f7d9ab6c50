/*
 * ConnectionHealth.degraded is false when inactive, even for a required Blocked verdict. When
 * active, Blocked is degraded whether or not the check is required, Checking is degraded only when
 * required, and Reachable is not degraded even then.
 */
package io.nekohasekai.sfa.obromex

import org.junit.Assert.*
import org.junit.Test

class ConnectionHealthTest {
    private fun degraded(active: Boolean, verdict: ServiceVerdict, required: Boolean) =
        ConnectionHealth.INSTANCE.degraded(active, verdict, required)

    @Test
    fun degradedOnlyWhileActive() {
        assertFalse(degraded(false, ServiceVerdict.Blocked, true))
        assertTrue(degraded(true, ServiceVerdict.Blocked, false))
        assertFalse(degraded(true, ServiceVerdict.Checking, false))
        assertTrue(degraded(true, ServiceVerdict.Checking, true))
        assertFalse(degraded(true, ServiceVerdict.Reachable, true))
    }
}
