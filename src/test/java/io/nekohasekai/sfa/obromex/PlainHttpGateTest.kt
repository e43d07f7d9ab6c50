/*
 * PlainHttpGate.record returns false once two failed rounds come in a row while active. A success
 * or an inactive call resets the count, and an idle null round repeats the previous answer.
 */
package io.nekohasekai.sfa.obromex

import org.junit.Assert.assertEquals
import org.junit.Test

class PlainHttpGateTest {
    @Test
    fun consecutiveFailuresTrip() {
        val g = PlainHttpGate()
        fun feed(vararg rounds: Boolean?) = rounds.map { g.record(true, it) }
        // Idle rounds neither count nor reset.
        assertEquals(listOf(true, true, true, false), feed(false, null, null, false))
        assertEquals(listOf(false, false), feed(null, false))
        assertEquals(listOf(true, true), feed(true, false))
        // The inactive call returns false and clears the earlier failure, so the next single
        // failure does not trip.
        assertEquals(false, g.record(false, true))
        assertEquals(listOf(true, false), feed(false, false))
        assertEquals(listOf(true), feed(true))
    }
}
