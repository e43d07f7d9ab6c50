/*
 * Stores the process's Application in a static field on creation and hands WorkManager a default
 * configuration.
 */
package io.nekohasekai.sfa

import androidx.work.Configuration

class Application : android.app.Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        lateinit var application: Application
    }
}
