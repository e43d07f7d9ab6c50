package io.nekohasekai.sfa.start

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.room.MultiInstanceInvalidationService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * The part Android plays for the app under Robolectric: the main looper's clock runs with real
 * time, each service the app starts is created and started, and destroyed once it stops itself,
 * Room's invalidation service answers the binds of the app's databases, and the app holds the
 * user's VPN consent.
 */
class AndroidHost {
    private val services = mutableListOf<ServiceController<out Service>>()

    init {
        val application = RuntimeEnvironment.getApplication()
        val room = Intent(application, MultiInstanceInvalidationService::class.java)
        val binder = Robolectric.buildService(MultiInstanceInvalidationService::class.java, room).create().get().onBind(room)
        shadowOf(application).setComponentNameAndServiceForBindService(room.component, binder)
        ShadowVpnService.setPrepareResult(null)
    }

    /** Runs the app for up to [millis] of real time, until [done] holds; returns whether it does. */
    fun run(millis: Long, done: () -> Boolean = { false }): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            serveServices()
            if (done()) return true
            Thread.sleep(STEP_MS)
        }
        return done()
    }

    @Suppress("UNCHECKED_CAST")
    private fun serveServices() {
        services.removeAll { controller ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val running = services.firstOrNull { it.get().javaClass == type }
            if (running != null) running.startCommand(0, 0)
            else services += Robolectric.buildService(type, intent).create().startCommand(0, 0)
        }
    }

    private companion object {
        const val STEP_MS = 20L
    }
}
