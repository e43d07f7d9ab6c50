/*
 * Background refresh of remote profiles through WorkManager: doWork downloads each auto-updating
 * remote profile's config through ConfigRepair, writes it to the profile's file and saves the new
 * update time. reconfigureUpdater keeps a single named periodic job in step with the profiles and
 * must be called again after they change.
 */
package io.nekohasekai.sfa.bg

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.obromex.ConfigRepair
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/** Refreshes every auto-updating remote profile from its URL. */
class UpdateProfileWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        var failed = false
        // Each profile is tried on its own, so one failing download does not skip the rest; any
        // failure makes the whole run report failure.
        for (profile in autoUpdating()) {
            try {
                // lastUpdated and the database row change only after the new config has been
                // written.
                File(profile.typed.path).writeText(ConfigRepair.fetchRepairedConfig(profile.typed.remoteURL))
                profile.typed.lastUpdated = Date()
                ProfileManager.update(profile)
            } catch (e: Exception) {
                failed = true
            }
        }
        return if (failed) Result.failure() else Result.success()
    }

    companion object {
        private const val WORK_NAME = "UpdateProfile"

        private fun autoUpdating(): List<Profile> =
            ProfileManager.list().filter { it.typed.type == TypedProfile.Type.Remote && it.typed.autoUpdate }

        /** One unique periodic work at the shortest interval asked for, or none when nothing auto-updates. */
        fun reconfigureUpdater() {
            // Needs Application.application, which is set in Application.onCreate.
            val workManager = WorkManager.getInstance(Application.application)
            // Intervals are in minutes; profiles asking for 60 and 15 give one job every 15
            // minutes.
            val interval = autoUpdating().minOfOrNull { it.typed.autoUpdateInterval }
            if (interval == null) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            // WorkManager raises periodic intervals below its 15-minute minimum to that minimum.
            val request = PeriodicWorkRequestBuilder<UpdateProfileWork>(interval.toLong(), TimeUnit.MINUTES).build()
            // UPDATE changes the existing job of that name in place instead of adding a second
            // one.
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
