/*
 * SelectionHysteresis.observe counts how many loads in a row lacked the selected entry/region
 * pair. It returns a Decision of four values: whether the missing selection is held, a bridged
 * list, whether the catalog may be cached, and a notice.
 */
package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.obromex.SelectionHysteresis.Decision
import org.junit.Assert.assertEquals
import org.junit.Test

class SelectionHysteresisTest {
    private val list = listOf(row("auto", "auto", isAuto = true), row("de"))
    private val keep = Decision(true, null, false, null)
    private val drop = Decision(false, null, false, "Выбранный сервер больше недоступен; включён сервер по умолчанию.")

    @Test
    fun thirdStraightMissDropsSelection() {
        val h = SelectionHysteresis()
        // With the first argument false no miss is counted, which is why the next two misses still
        // keep the selection.
        assertEquals(Decision(false, null, false, null), h.observe(false, list, "direct", "nl", null))
        assertEquals(keep, h.observe(true, list, "direct", "nl", null))
        assertEquals(keep, h.observe(true, list, "direct", "nl", null))
        // Found again: the count restarts and the catalog may be cached.
        assertEquals(Decision(false, null, true, null), h.observe(true, list, "direct", "de", null))
        assertEquals(keep, h.observe(true, list, "direct", "nl", null))
        assertEquals(keep, h.observe(true, list, "direct", "nl", null))
        // Moving to ru-1/nl restarts the count. The third straight miss of that pair drops the
        // selection with a notice, and later misses keep dropping it.
        assertEquals(keep, h.observe(true, list, "ru-1", "nl", null))
        assertEquals(keep, h.observe(true, list, "ru-1", "nl", null))
        assertEquals(drop, h.observe(true, list, "ru-1", "nl", null))
        assertEquals(drop, h.observe(true, list, "ru-1", "nl", null))
    }

    @Test
    fun missingSelectionIsBridgedAsReachable() {
        // The bridged row is the previous one reset to the helper's defaults, so its status,
        // reachability and last error are cleared.
        val stale = row("nl", status = "offline").copy(reachable = false, lastError = "timeout")
        val d = SelectionHysteresis().observe(true, list, "direct", "nl", stale)
        assertEquals(Decision(true, list + row("nl"), false, null), d)
    }
}
