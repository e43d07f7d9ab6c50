/*
 * FailoverWalk decides which rows are failover candidates from cooldowns, the clock and the
 * current entry/region pair. It then orders those rows, takes the next one and picks a preferred
 * path. Direct rows rely on the row helper's defaults, so their id carries the hy2 or awg marker.
 */
package io.nekohasekai.sfa.obromex

import org.junit.Assert.*
import org.junit.Test

class FailoverWalkTest {
    private val nlHy2 = row("nl-hy2")
    private val plAwg = row("pl-awg")
    private val deKw = row("de", keywords = listOf("Germany AmneziaWG"))
    private val ru1Nl = row("ru1-nl", "ru-1", "nl")
    private val ru1De = row("ru1-de", "ru-1", "de")
    private val ru2Nl = row("ru2-nl", "ru-2", "nl")
    private val ru2De = row("ru2-de", "ru-2", "de")

    private fun eligible(c: UiConnection, map: CooldownMap = CooldownMap(), now: Long = 0, entry: String = "auto", region: String = "auto") =
        FailoverWalk.eligible(c, map, now, entry, region)

    @Test
    fun eligibility() {
        // A direct row qualifies by an hy2 or awg marker in its id, region or keywords, in any
        // letter case. Relay rows on ru-1 or ru-2 qualify without a marker, while a marked row
        // with entry "fi" does not.
        assertTrue(eligible(nlHy2))
        assertTrue(eligible(deKw))
        assertTrue(eligible(row("X-HY2")))
        assertTrue(eligible(row("x", region = "se-awg")))
        assertTrue(eligible(ru2De))
        assertFalse(eligible(row("de")))
        assertFalse(eligible(row("fi-hy2", entry = "fi")))
        assertFalse(eligible(nlHy2.copy(status = "offline")))
        assertFalse(eligible(nlHy2.copy(isTemporarilyUnavailable = true)))
        val map = CooldownMap()
        val delay = map.penalize(nlHy2.id, 1000)
        // The cooldown ends exactly at the penalty time plus the returned delay.
        assertFalse(eligible(nlHy2, map, 1000 + delay - 1))
        assertTrue(eligible(nlHy2, map, 1000 + delay))
        // The current path is excluded only when entry and region both match.
        assertFalse(eligible(ru1Nl, entry = "ru-1", region = "nl"))
        assertTrue(eligible(ru1De, entry = "ru-1", region = "nl"))
    }

    @Test
    fun orderPutsSilentPathFirstThenRank() {
        val list = listOf(ru2De, ru1De, row("de"), ru2Nl, plAwg, ru1Nl, deKw, nlHy2)
        val map = CooldownMap()
        // From auto, the hy2 row leads, then the awg rows, then the relay rows: ru-1 before ru-2,
        // and nl before de inside each, whatever the input order. The plain de row is dropped.
        assertEquals(listOf(nlHy2, plAwg, deKw, ru1Nl, ru1De, ru2Nl, ru2De),
            FailoverWalk.orderedCandidates(list, map, 0, "auto", "auto"))
        // On ru-2/nl the current row is dropped. Its sibling ru2De, with the same entry but
        // another region, moves to the front.
        assertEquals(listOf(ru2De, nlHy2, plAwg, deKw, ru1Nl, ru1De),
            FailoverWalk.orderedCandidates(list, map, 0, "ru-2", "nl"))
        assertEquals(ru2De, FailoverWalk.nextCandidate(list, map, 0, "ru-2", "nl"))
        assertNull(FailoverWalk.nextCandidate(listOf(row("de"), ru1Nl), map, 0, "ru-1", "nl"))
    }

    @Test
    fun preferredPath() {
        val auto = row("auto", "auto", isAuto = true)
        val nlAwg = row("x", region = "nl-awg")
        // The nl-awg row is preferred over nl-hy2. Without it the auto row is chosen, and with
        // neither the result is null.
        assertEquals(nlAwg, FailoverWalk.preferredPath(listOf(plAwg, ru1Nl, auto, nlAwg, nlHy2)))
        assertEquals(auto, FailoverWalk.preferredPath(listOf(plAwg, ru1Nl, auto)))
        assertNull(FailoverWalk.preferredPath(listOf(plAwg, ru1Nl)))
    }
}
