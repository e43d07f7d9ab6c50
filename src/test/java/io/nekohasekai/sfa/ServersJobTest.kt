/*
 * Checks the eight server rows, then connects and picks a server on the ru-1 entry and then one on
 * the direct entry. Each choice must change the saved entry and region and select the matching
 * member in the running core. The first choice must pass through a disconnect before returning to
 * protected.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersJobTest {

    @Test
    fun serverOnAnotherEntryReseedsAndReconnectsToIt() {
        val app = AppJob(paired = true)
        // rows() leaves out the off row, so the list holds nine children.
        assertEquals(8, app.rows())
        app.click(R.id.ring_view)
        app.await("protected") { app.text(R.id.status_text) == "Защищено" }
        val shown = app.texts()
        app.clickRow("Россия → Германия")
        app.await("the RU-1 member selected", 30_000) { proxySelection() == "🇷🇺🇩🇪Германия RU-1" }
        assertEquals("ru-1" to "de", Settings.obromexEntry to Settings.obromexRegion)
        assertEquals("Защищено", app.text(R.id.status_text))
        assertTrue("Отключено" in shown)
        // changes() folds repeated texts, so the last two distinct texts are the reconnect.
        assertEquals(listOf("Подключение…", "Защищено"), shown.changes().takeLast(2))
        // A server of another entry is in the config in use, so choosing it moves to its entry.
        app.clickRow("Польша")
        app.await("the Polish member selected on direct", 30_000) { proxySelection() == "🇵🇱Польша AmneziaWG" }
        assertEquals("direct" to "pl-awg", Settings.obromexEntry to Settings.obromexRegion)
    }
}
