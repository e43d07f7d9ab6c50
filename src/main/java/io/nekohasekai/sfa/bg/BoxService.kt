/*
 * Runs one core instance from the selected profile's config file as a VPN service and publishes
 * its lifecycle through a process-wide StateFlow. start sends a start command to the service,
 * which moves Stopped to Starting and then to Started, or back to Stopped with an alert; stop
 * reaches the live instance held in the companion and moves Started through Stopping to Stopped.
 * Start failures go out on alerts with the core's message.
 */
package io.nekohasekai.sfa.bg

import android.content.Context
import android.content.Intent
import android.net.VpnService
import io.nekohasekai.libbox.Box
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs the selected profile's config on the core and reports its status. */
class BoxService : VpnService() {

    private val scope = MainScope()
    private var box: Box? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start commands while Starting, Started or Stopping are ignored; START_NOT_STICKY keeps
        // the system from recreating the service after it is killed.
        if (status.value == Status.Stopped) startBox()
        return START_NOT_STICKY
    }

    private fun startBox() {
        // Set before the coroutine so a second start command arriving meanwhile sees Starting and
        // does nothing.
        statusFlow.value = Status.Starting
        scope.launch {
            val failure = withContext(Dispatchers.IO) {
                val profile = ProfileManager.get(Settings.selectedProfile)
                    ?: return@withContext Alert.EmptyConfiguration to "Профиль не выбран"
                try {
                    // The whole config file is read and the core started on the IO dispatcher; any
                    // exception becomes a StartService alert.
                    box = Libbox.newBox(File(profile.typed.path).readText()).also { it.start() }
                    null
                } catch (e: Exception) {
                    Alert.StartService to (e.message ?: e.toString())
                }
            }
            if (failure == null) {
                statusFlow.value = Status.Started
            } else {
                // tryEmit never suspends; with no collector subscribed the alert is dropped.
                alerts.tryEmit(failure)
                statusFlow.value = Status.Stopped
                stopSelf()
            }
        }
    }

    private fun stopBox() {
        // Stop acts only on a Started core; during Starting it does nothing.
        if (status.value != Status.Started) return
        statusFlow.value = Status.Stopping
        scope.launch {
            withContext(Dispatchers.IO) { box?.close() }
            box = null
            statusFlow.value = Status.Stopped
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The core is closed synchronously here, and the status is forced to Stopped so observers
        // never see a destroyed service as running.
        box?.close()
        box = null
        // Cleared only if it is still this instance, so a newer service is not forgotten.
        if (instance === this) instance = null
        if (status.value != Status.Stopped) statusFlow.value = Status.Stopped
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Set in onCreate; stop does nothing while it is null.
         */
        private var instance: BoxService? = null
        private val statusFlow = MutableStateFlow(Status.Stopped)

        val status: StateFlow<Status> = statusFlow

        /** Why the last start failed, with the core's message. */
        val alerts = MutableSharedFlow<Pair<Alert, String>>(extraBufferCapacity = 1)

        fun start(context: Context) {
            context.startService(Intent(context, BoxService::class.java))
        }

        fun stop() {
            instance?.stopBox()
        }
    }
}
