/*
 * ThrottleTracker.update reports throttling once download stays below 8192 for 6000 ms while there
 * is demand, meaning upload of at least 4096 or live connections. starvedSinceMs holds the start
 * of that run, and any round that breaks it clears the value.
 */
package io.nekohasekai.sfa.obromex

import org.junit.Assert.*
import org.junit.Test

class ThrottleTrackerTest {
    private fun sample(rx: Double, tx: Double) = ThroughputSample(rx, tx, 1)

    @Test
    fun sustainedStarvationUnderDemandThrottles() {
        val t = ThrottleTracker()
        // Demand floor is inclusive, the starvation floor strict.
        assertFalse(t.update(sample(8191.0, 4096.0), false, 1000))
        assertFalse(t.update(sample(0.0, 4096.0), false, 6999))
        // Starved since 1000, the 6000 ms span is reached at 7000 but not at 6999.
        assertTrue(t.update(sample(0.0, 4096.0), false, 7000))
        assertEquals(1000L, t.starvedSinceMs)

        assertFalse(t.update(sample(8192.0, 99_999.0), true, 8000))
        assertNull(t.starvedSinceMs)
        assertFalse(t.update(sample(0.0, 4095.0), false, 9000))
        assertNull(t.starvedSinceMs)
        // Live connections count as demand whatever the upload rate.
        t.update(sample(0.0, 0.0), true, 10_000)
        assertTrue(t.update(sample(0.0, 0.0), true, 16_000))
        // A missing sample clears the run and reports no throttling.
        assertFalse(t.update(null, true, 16_001))
        assertNull(t.starvedSinceMs)
    }
}
