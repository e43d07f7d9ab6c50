package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class WakeJobTest {

    @Test
    fun sleepingServerWakesAndConnects() {
        val app = AppJob(paired = true)
        Backend.wakeDelayMs(1_000)
        app.clickRow("Финляндия")
        assertNotNull(ShadowDialog.getLatestDialog())
        app.await("connected through the woken server", 60_000) { app.text(R.id.status_text) == "Защищено" }
        assertEquals("fi" to "fi", Settings.obromexEntry to Settings.obromexRegion)
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
    }
}
