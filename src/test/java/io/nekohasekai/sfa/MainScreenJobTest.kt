/*
 * Connects from the main screen with Netflix blocked. It checks the sequence of status texts, the
 * shown IP, the glow, the service chips and the protocol label, then disconnects and checks the
 * texts shown on the way down.
 */
package io.nekohasekai.sfa

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class MainScreenJobTest {

    @Test
    fun connectShowsStatusIpServicesAndProtocolThenDisconnects() {
        val app = AppJob(paired = true)
        Backend.block("www.netflix.com")
        // The watcher is attached before the click so every status text of the connect is
        // recorded. Leading disconnected texts are dropped because the line may still read that
        // when recording starts.
        val shown = app.texts()
        app.click(R.id.ring_view)
        app.await("protected") { app.text(R.id.status_text) == "Защищено" && app.text(R.id.ip_text) == "IP  127.0.0.1" }
        assertEquals(listOf("Подключение…", "Защищено"), shown.changes().dropWhile { it == "Отключено" })
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.glow_view)!!.visibility)
        // Chip 2 is the one expected to turn red while Netflix is blocked, and chip 0 is expected
        // to stay green.
        app.await("service checks") { chipColor(app, 2) == app.activity.getColor(R.color.obromex_red) }
        assertEquals(app.activity.getColor(R.color.obromex_green), chipColor(app, 0))
        app.await("protocol label") { app.text(R.id.services_title_text).startsWith("Сервисы ") }
        shown.clear()
        app.click(R.id.ring_view)
        app.await("disconnected") { app.text(R.id.status_text) == "Отключено" }
        assertEquals(listOf("Отключение…", "Отключено"), shown.changes().dropWhile { it == "Защищено" })
    }

    private fun chipColor(app: AppJob, index: Int): Int? {
        val chip = app.activity.findViewById<ViewGroup>(R.id.service_check_row)!!.getChildAt(index) as ViewGroup
        // Reads the single colour of the chip's first child's GradientDrawable. A drawable without
        // a colour list gives null, which never equals the expected colours.
        return (chip.getChildAt(0).background as GradientDrawable).color?.defaultColor
    }
}
