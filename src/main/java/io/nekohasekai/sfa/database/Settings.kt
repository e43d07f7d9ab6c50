/*
 * Stores app settings in a Room key-value database file, settings.db, which is built lazily. The
 * database's pair DAO backs one RoomPreferenceDataStore. Every property below delegates to a typed
 * helper that gets that store, a string key and a lambda giving the default value.
 */
package io.nekohasekai.sfa.database

import androidx.room.Room
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.database.preference.KeyValueDatabase
import io.nekohasekai.sfa.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sfa.ktx.boolean_
import io.nekohasekai.sfa.ktx.int_
import io.nekohasekai.sfa.ktx.long_
import io.nekohasekai.sfa.ktx.string
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Settings {

    /**
     * The parent directory of the database path is created first, so the folder exists before Room
     * opens the file.
     */
    private val instance by lazy {
        Application.application.getDatabasePath("settings.db").also {
            it.parentFile?.mkdirs()
        }

        // Main-thread queries are allowed. A schema version change wipes the data instead of
        // migrating it. Invalidation is shared with other instances that open the same file.
        Room.databaseBuilder(Application.application, KeyValueDatabase::class.java, "settings.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .enableMultiInstanceInvalidation()
            // Queries are dispatched as coroutines on the global scope
            .setQueryExecutor { GlobalScope.launch { it.run() } }
            .build()
    }

    /**
     * Setting up this field in the object's initializer forces the lazy build, so the first access
     * to Settings opens the database.
     */
    val dataStore = RoomPreferenceDataStore(instance.keyValuePairDao())

    var selectedProfile by long_(dataStore, "selected_profile") { -1L }

    var dynamicNotification by boolean_(dataStore, "dynamic_notification") { true }

    var autoRedirect by boolean_(dataStore, "auto_redirect") { false }

    var allowBypass by boolean_(dataStore, "allow_bypass") { false }

    var systemProxyEnabled by boolean_(dataStore, "system_proxy_enabled") { true }

    // OOM Killer - disabled by default
    var oomKillerEnabled by boolean_(dataStore, "oom_killer_enabled") { false }

    var oomKillerDisabled by boolean_(dataStore, "oom_killer_disabled") { true }

    // Default to 50MB
    var oomMemoryLimitMB by int_(dataStore, "oom_memory_limit_mb") { 50 }

    // Obromex preferences
    // obromexEntry: default auto
    var obromexEntry by string(dataStore, "obromex_entry") { "auto" }
    // obromexRegion: default auto
    var obromexRegion by string(dataStore, "obromex_region") { "auto" }
    var obromexDeviceId by string(dataStore, "obromex_device_id") { "" }
    // obromexSubBase: subscription URL base
    var obromexSubBase by string(dataStore, "obromex_sub_base") { "" }
    var obromexRegionAllowlist by string(dataStore, "obromex_region_allowlist") { "" }
    var obromexConnectionCatalog by string(dataStore, "obromex_connection_catalog") { "" }

}
