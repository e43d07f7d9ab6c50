package io.nekohasekai.sfa

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class FailoverJobTest {

    @Test
    fun blockedPathSwitchesTheSelectorToTheBestCandidate() {
        val app = AppJob(paired = true)
        app.click(R.id.ring_view)
        app.await("protected") { app.text(R.id.status_text) == "Защищено" }
        listOf("www.youtube.com", "www.instagram.com", "www.netflix.com").forEach(Backend::block)
        app.await("failover to the NL Hysteria2 path", 60_000) { proxySelection() == "🇳🇱Нидерланды Hysteria2" }
    }
}
