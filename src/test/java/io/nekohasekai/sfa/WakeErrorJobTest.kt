/*
 * Uses up the wake attempts for fi by calling Wake directly five times, then picks the Finnish
 * server in the UI. The too-many-attempts message must appear and the tunnel must stay off.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.obromex.ObromexContract
import io.nekohasekai.sfa.obromex.Wake
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakeErrorJobTest {

    @Test
    fun wakeErrorShowsItsMessage() {
        val app = AppJob(paired = true)
        val token = ObromexContract.subToken(Settings.obromexSubBase)
        // Each call is run blocking, so all five complete before the row is clicked.
        repeat(5) { runBlocking { Wake.wake("fi", token) } }
        app.clickRow("Финляндия")
        app.await("the error") { app.text(R.id.error_text) == "Слишком много попыток запуска. Подождите и попробуйте снова." }
        assertEquals("Отключено", app.text(R.id.status_text))
    }
}
