/*
 * Checks the periodic profile updater end to end. It is enqueued while the seeded profile
 * auto-updates. A run rewrites a stubbed config file and moves lastUpdated forward, while a run
 * with the subscription host blocked fails. Turning auto-update off cancels the unique work.
 */
package io.nekohasekai.sfa

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import io.nekohasekai.sfa.bg.UpdateProfileWork
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.obromex.DefaultSubscriptionRepository
import io.nekohasekai.sfa.start.AndroidHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class UpdateProfileWorkJobTest {

    @Test
    fun updaterIsScheduledWhileAProfileAutoUpdatesAndRefreshesIt() = runBlocking {
        Backend.start()
        AndroidHost()
        val app = RuntimeEnvironment.getApplication()
        val base = Backend.newSubscription()
        DefaultSubscriptionRepository(app.filesDir).seedIfNeeded(base, "direct")
        UpdateProfileWork.reconfigureUpdater()
        assertEquals(WorkInfo.State.ENQUEUED, updaterState())

        val profile = ProfileManager.get(Settings.selectedProfile)!!
        // Replacing the file with an empty object makes the rewrite visible, since only a fetched
        // config contains Hysteria2.
        File(profile.typed.path).writeText("{}")
        val worker = TestListenableWorkerBuilder<UpdateProfileWork>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(File(profile.typed.path).readText().contains("Hysteria2"))
        // profile is the copy read before the run, so its lastUpdated is the old time compared
        // against a fresh read.
        assertTrue(ProfileManager.get(profile.id)!!.typed.lastUpdated.after(profile.typed.lastUpdated))

        // Subscription bases live under pairing.example, so blocking it makes the worker's fetch
        // fail.
        Backend.block("pairing.example")
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
        Backend.unblock("pairing.example")

        profile.typed.autoUpdate = false
        ProfileManager.update(profile)
        UpdateProfileWork.reconfigureUpdater()
        assertEquals(WorkInfo.State.CANCELLED, updaterState())
    }

    private fun updaterState() =
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("UpdateProfile").get().single().state
}
