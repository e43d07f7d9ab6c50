/*
 * Seeds the subscription profile through the repository, then reads the stored values back through
 * fresh Room handles on the settings and profile databases. This checks that the values reached
 * storage under the expected keys and file path. clearPairing must then delete the profile and
 * reset the pairing settings to their defaults.
 */
package io.nekohasekai.sfa

import androidx.room.Room
import io.nekohasekai.sfa.database.ProfileDatabase
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.database.preference.KeyValueDatabase
import io.nekohasekai.sfa.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sfa.obromex.DefaultSubscriptionRepository
import io.nekohasekai.sfa.obromex.ObromexContract
import io.nekohasekai.sfa.start.AndroidHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class StorageJobTest {

    @Test
    fun seededProfileAndSettingsReadBackReopenedAndClearPairingResetsThem() = runBlocking {
        Backend.start()
        // AndroidHost is built only for its setup effects; the instance is not kept.
        AndroidHost()
        val app = RuntimeEnvironment.getApplication()
        val base = Backend.newSubscription()
        Settings.obromexSubBase = base
        Settings.obromexEntry = "ru-1"
        val repository = DefaultSubscriptionRepository(app.filesDir)
        assertTrue(repository.seedIfNeeded(base, Settings.obromexEntry))
        // A second seed with the same base and entry returns false, since the profile already
        // exists.
        assertFalse(repository.seedIfNeeded(base, Settings.obromexEntry))

        // Separate Room builders open the same database files by name, so the values checked come
        // from storage rather than through Settings.
        val settings = RoomPreferenceDataStore(
            Room.databaseBuilder(app, KeyValueDatabase::class.java, "settings.db").allowMainThreadQueries().build().keyValuePairDao(),
        )
        assertEquals(base, settings.getString("obromex_sub_base", ""))
        assertEquals("ru-1", settings.getString("obromex_entry", ""))
        // With no stored selection the -1 default makes the profile lookup below fail the test.
        val id = settings.getLong("selected_profile", -1L)
        val profiles = Room.databaseBuilder(app, ProfileDatabase::class.java, "profiles.db").allowMainThreadQueries().build()
        val profile = profiles.profileDao().get(id)!!
        assertEquals("Obromex", profile.name)
        assertEquals(TypedProfile.Type.Remote, profile.typed.type)
        assertEquals(ObromexContract.subscriptionUrl(base, "ru-1"), profile.typed.remoteURL)
        assertTrue(profile.typed.autoUpdate)
        assertEquals(File(app.filesDir, "configs/obromex.json").path, profile.typed.path)
        // The written config must mention RU-1, which shows it was fetched for the ru-1 entry.
        assertTrue(File(profile.typed.path).readText().contains("RU-1"))

        clearPairing()
        assertNull(ProfileManager.get(id))
        assertEquals(-1L, Settings.selectedProfile)
        assertEquals("", Settings.obromexSubBase)
        // After clearing, the base falls back to an empty string and the entry to auto.
        assertEquals("auto", Settings.obromexEntry)
    }
}
