/*
 * Checks that the diagnostics button posts exactly one report with the last shown error, its
 * subscription token masked, then shows the incident number returned.
 */
package io.nekohasekai.sfa

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobTest {

    @Test
    fun diagnosticsAreSentWithTheLastErrorAndShowTheIncident() {
        val app = AppJob(paired = true)
        app.activity.showError("Сбой /sub/secret-token")
        app.click(R.id.diag_button)
        app.await("the incident") { app.text(R.id.error_text) == "Диагностика отправлена, номер обращения: INC-0001" }
        val report = JSONObject(Backend.diagnostics().single())
        // The part after /sub/ must reach the backend as *** and never as the shown token.
        assertEquals("Сбой /sub/***", report.getString("exception"))
        assertEquals("androidtv", report.getString("platform"))
    }
}
