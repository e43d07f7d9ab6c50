package io.nekohasekai.sfa

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class FailoverJobTest {

    @Test
    fun blockedPathSwitchesTheSelectorToTheBestCandidate() {
        val app = AppJob(paired = true)
        app.click(R.id.ring_view)
        app.await("protected") { app.text(R.id.status_text) == "Защищено" }
        val services = listOf("www.youtube.com", "www.instagram.com", "www.netflix.com")
        services.forEach(Backend::block)
        app.await("failover to the NL Hysteria2 path", 60_000) { proxySelection() == "🇳🇱Нидерланды Hysteria2" }
        // A server the user chose is never switched, even once the preferred path is reachable again.
        app.clickRow("Польша")
        app.await("the Polish member selected", 30_000) { proxySelection() == "🇵🇱Польша AmneziaWG" }
        // Clearing the log first means only a Settled line written after the manual choice can end
        // the wait.
        ShadowLog.clear()
        app.await("settled degraded", 40_000) {
            ShadowLog.getLogsForTag("ObromexReliability").any { "--> Settled" in it.msg }
        }
        services.forEach(Backend::unblock)
        // host.run returns true as soon as its condition holds, so false means the selection
        // stayed on the Polish member for the whole time.
        assertFalse(app.host.run(25_000) { proxySelection() != "🇵🇱Польша AmneziaWG" })
    }
}
