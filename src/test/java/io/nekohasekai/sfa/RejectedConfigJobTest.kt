/*
 * Overwrites the selected profile's config file with one holding only an empty route object, which
 * the core is expected to reject. Connecting must then raise the start-failure alert with its
 * title and leave the status line back at the disconnected text.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RejectedConfigJobTest {

    @Test
    fun configTheCoreRejectsShowsTheAlertAndStaysOff() {
        val app = AppJob(paired = true)
        File(ProfileManager.get(Settings.selectedProfile)!!.typed.path).writeText("{\"route\": {}}")
        app.click(R.id.ring_view)
        app.await("the alert") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Не удалось запустить VPN", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        app.await("off again") { app.text(R.id.status_text) == "Отключено" }
    }
}
