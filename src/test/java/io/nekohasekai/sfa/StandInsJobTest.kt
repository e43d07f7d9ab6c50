package io.nekohasekai.sfa

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.obromex.ConfigRepair
import io.nekohasekai.sfa.obromex.ConnectionCatalog
import io.nekohasekai.sfa.obromex.ObromexContract
import io.nekohasekai.sfa.obromex.RegionSelector
import io.nekohasekai.sfa.obromex.Wake
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class StandInsJobTest {

    @Test
    fun regionSelectorPicksAMemberOfTheRunningBox() = runBlocking {
        Backend.start()
        val base = Backend.newSubscription()
        // The direct entry's subscription is fetched, repaired and started as a box, so
        // proxySelection has a running core to read.
        val box = Libbox.newBox(ConfigRepair.fetchRepairedConfig(ObromexContract.subscriptionUrl(base, "direct")))
        box.start()
        try {
            val selector = RegionSelector(CoroutineScope(Dispatchers.Default))
            assertEquals("🇩🇪Германия VLESS", selector.applyTag("🇩🇪Германия VLESS"))
            assertEquals("🇩🇪Германия VLESS", proxySelection())
            assertEquals("VLESS", selector.activeProtocolLabel())
        } finally {
            // Closing in finally stops the core even when an assertion fails.
            box.close()
        }
    }

    @Test
    fun wakeStartsASleepingRegionThatTurnsOnline() = runBlocking {
        Backend.start()
        // With a 500 ms wake delay the wake answers "starting", and the one-second wait below is
        // enough for the region to report online.
        Backend.wakeDelayMs(500)
        val token = ObromexContract.subToken(Backend.newSubscription())
        assertEquals("sleeping", ConnectionCatalog.fetch()!!.first { it.regionId == "fi" }.status)
        assertEquals("starting", Wake.wake("fi", token))
        delay(1_000)
        assertEquals("online", fetchRegionStatus("fi"))
    }
}
