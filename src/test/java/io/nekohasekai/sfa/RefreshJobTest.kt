/*
 * Refreshing while connected must take the tunnel down and bring it back. The status line has to
 * pass through the disconnected text and end on the protected one. The error line has to say the
 * subscription is already up to date.
 */
package io.nekohasekai.sfa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshJobTest {

    @Test
    fun refreshStopsTheTunnelUpdatesAndBringsItBack() {
        val app = AppJob(paired = true)
        app.click(R.id.ring_view)
        app.await("protected") { app.text(R.id.status_text) == "Защищено" }
        val shown = app.texts()
        val notices = app.texts(R.id.error_text)
        app.click(R.id.refresh_button)
        app.await("the notice and the tunnel back up") { "Подписка уже актуальна" in notices && app.text(R.id.status_text) == "Защищено" }
        assertTrue("Отключено" in shown)
        assertEquals("Защищено", shown.last())
    }
}
