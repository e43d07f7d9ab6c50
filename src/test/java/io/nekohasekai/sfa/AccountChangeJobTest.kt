/*
 * Drives the unpair button twice. Cancelling its dialog must leave the subscription base and the
 * main screen as they were. Confirming after a connect must clear the base and the selected
 * profile, leave the tunnel stopped and bring back the pairing screen showing a code.
 */
package io.nekohasekai.sfa

import android.view.View
import android.widget.Button
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountChangeJobTest {

    @Test
    fun cancelKeepsThePairingAndConfirmReturnsToPairing() {
        val app = AppJob(paired = true)
        val base = Settings.obromexSubBase
        app.click(R.id.unpair_button)
        // Dialog buttons are found by their shown labels in the latest dialog's view tree, so a
        // label change in the app breaks this lookup.
        button("Отмена").performClick()
        // Half a second of host time lets any work the cancel started run before the base is
        // compared.
        app.host.run(500)
        assertEquals(base, Settings.obromexSubBase)
        assertTrue(app.activity.mainUiBuilt)

        app.click(R.id.ring_view)
        app.await("protected") { app.text(R.id.status_text) == "Защищено" }
        app.click(R.id.unpair_button)
        button("Отвязать").performClick()
        // -1 is the selected-profile value once no profile is chosen.
        app.await("unpaired") { Settings.obromexSubBase.isEmpty() && Settings.selectedProfile == -1L }
        assertEquals(Status.Stopped, BoxService.status.value)
        val pairing = app.activity.findViewById<View>(android.R.id.content)!!
        app.await("the pairing screen") { pairing.texts().any { it.startsWith("Код: ") } }
    }

    private fun button(text: String): Button =
        ShadowDialog.getLatestDialog().window!!.decorView.all().first { it is Button && it.text == text } as Button
}
