/*
 * ReliabilityCatalogState gates catalog refreshes. beginRefresh allows a refresh when none is in
 * flight and the retry time has come. complete records the result; for a missing or partial
 * catalog it also sets a retry time that starts at 10 s, doubles and caps at 120 s. Only an
 * authoritative result is walked, and it ends refreshing.
 */
package io.nekohasekai.sfa.obromex

import org.junit.Assert.*
import org.junit.Test

class ReliabilityCatalogStateTest {
    private val rows = listOf(row("nl-hy2"))

    @Test
    fun failedRefreshesBackOffUpToCap() {
        val state = ReliabilityCatalogState()
        assertTrue(state.beginRefresh(0))
        // A second refresh at the same instant is refused while the first is still in flight.
        assertFalse(state.beginRefresh(0))
        var now = 0L
        val delays = (1..6).map {
            state.complete(ConnectionLoad(rows, "auto", "auto", authoritative = false), now)
            val delay = state.current().retryAtMs - now
            assertFalse(state.beginRefresh(now + delay - 1))
            assertTrue(state.beginRefresh(now + delay))
            now += delay
            delay
        }
        assertEquals(listOf(10_000L, 20_000L, 40_000L, 80_000L, 120_000L, 120_000L), delays)
        // A partial catalog is kept but never walked.
        assertEquals(rows, state.current().connections)
        assertEquals(emptyList<UiConnection>(), state.walkCatalog())
        // A null result drops the partial rows that were kept before.
        state.complete(null, now)
        assertEquals(emptyList<UiConnection>(), state.current().connections)

        state.clear()
        assertTrue(state.beginRefresh(0))
        state.complete(null, 0)
        // clear resets the backoff, so the next failure waits 10 s again.
        assertEquals(10_000L, state.current().retryAtMs)
    }

    @Test
    fun authoritativeCatalogEndsRefreshing() {
        val state = ReliabilityCatalogState()
        state.complete(null, 0)
        assertTrue(state.beginRefresh(10_000))
        state.complete(ConnectionLoad(rows, "auto", "auto", authoritative = true), 10_000)
        assertEquals(rows, state.walkCatalog())
        assertFalse(state.beginRefresh(Long.MAX_VALUE))
    }
}
