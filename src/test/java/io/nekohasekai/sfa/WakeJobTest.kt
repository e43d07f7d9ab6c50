package io.nekohasekai.sfa

import android.view.View
import io.nekohasekai.sfa.database.Settings
import java.io.File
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
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.error_text)!!.visibility)

        // From the woken entry, a server of another entry is chosen as usual.
        app.clickRow("Германия")
        app.await("the German member selected on direct", 30_000) { proxySelection() == "🇩🇪Германия VLESS" }
        assertEquals("direct" to "de", Settings.obromexEntry to Settings.obromexRegion)

        // A permanent server that the config in use lacks is reported when the tunnel starts.
        app.click(R.id.ring_view)
        app.await("disconnected") { app.text(R.id.status_text) == "Отключено" }
        val config = File(app.activity.filesDir, "configs/obromex.json")
        config.writeText(config.readText().replace("🇩🇪", ""))
        app.click(R.id.ring_view)
        app.await("the missing server reported") {
            app.text(R.id.error_text) == "Выбранный сервер отсутствует в конфигурации. Обновите подписку."
        }

        // The on-demand server, online now, is chosen again: its entry is reseeded and connected.
        val shown = app.texts()
        app.clickRow("Финляндия")
        app.await("connected through the online server", 60_000) {
            Settings.obromexEntry == "fi" && shown.changes().takeLast(2) == listOf("Подключение…", "Защищено")
        }
    }
}
