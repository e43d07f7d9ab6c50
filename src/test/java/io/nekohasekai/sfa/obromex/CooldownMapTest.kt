/*
 * CooldownMap keeps a failure count and a deadline for each key. Each penalize returns a delay
 * that starts at 20 s and doubles per failure up to 240 s, and the deadline is now plus that
 * delay.
 */
package io.nekohasekai.sfa.obromex

import org.junit.Assert.*
import org.junit.Test

class CooldownMapTest {
    @Test
    fun backoffDoublesToCapAndClears() {
        val map = CooldownMap()
        assertFalse(map.inCooldown("a", 0))
        val delays = (1..6).map { map.penalize("a", 1000) }
        assertEquals(listOf(20_000L, 40_000L, 80_000L, 160_000L, 240_000L, 240_000L), delays)
        assertEquals(6, map.failCount("a"))
        // Penalized at 1000 with the capped 240 000 delay, the key leaves cooldown exactly at 241
        // 000.
        assertTrue(map.inCooldown("a", 240_999))
        assertFalse(map.inCooldown("a", 241_000))
        assertFalse(map.inCooldown("b", 1000))
        // clear resets the count, so the next penalty is back to 20 s.
        map.clear("a")
        assertEquals(0, map.failCount("a"))
        assertEquals(20_000L, map.penalize("a", 0))
        map.penalize("b", 0)
        map.removeAll()
        assertFalse(map.inCooldown("a", 1) || map.inCooldown("b", 1))
    }
}
