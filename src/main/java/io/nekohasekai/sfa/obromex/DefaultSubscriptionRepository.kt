package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import java.io.File
import java.util.Date
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultSubscriptionRepository(
    private val filesDir: File,
) : SubscriptionRepository {

    private val writeMutex = Mutex()

    private fun configFile(): File {
        val dir = File(filesDir, "configs")
        dir.mkdirs()
        return File(dir, "obromex.json")
    }

    /**
     * Fetches the repaired config from [subUrl], writes it to disk and creates
     * or updates the selected profile to point at it. The write and the profile
     * update run under [writeMutex].
     *
     * @param subUrl URL the profile is fetched from.
     * @param remoteUrl URL persisted on the profile row as the auto-update source.
     * @return true if the freshly-fetched config differs from what was on disk
     *   (or the file did not exist).
     */
    private suspend fun upsertProfile(subUrl: String, remoteUrl: String = subUrl): Boolean {
        // The fetch runs before the lock is taken, so the lock covers only the file write and
        // profile update. Concurrent callers may fetch in parallel, and the last to write wins.
        val normalized = ConfigRepair.fetchRepairedConfig(subUrl)

        return writeMutex.withLock {
            val file = configFile()
            // This comparison must read the old contents before the write below replaces them, or
            // it would always report unchanged.
            val changed = !file.exists() || file.readText() != normalized
            file.writeText(normalized)

            val selected = Settings.selectedProfile
            // -1 means no selection. A selected id whose row no longer exists also falls through
            // to creating a new profile.
            val existing = if (selected == -1L) null else ProfileManager.get(selected)
            if (existing != null) {
                existing.typed.remoteURL = remoteUrl
                existing.typed.path = file.path
                existing.typed.autoUpdate = true
                existing.typed.autoUpdateInterval = 15
                existing.typed.lastUpdated = Date()
                ProfileManager.update(existing)
            } else {
                val typed = TypedProfile()
                typed.type = TypedProfile.Type.Remote
                typed.remoteURL = remoteUrl
                typed.path = file.path
                typed.autoUpdate = true
                typed.autoUpdateInterval = 15
                typed.lastUpdated = Date()
                val profile = Profile(name = "Obromex", typed = typed)
                ProfileManager.create(profile, true)
            }
            changed
        }
    }

    override suspend fun seedIfNeeded(subBase: String, entry: String): Boolean {
        val selected = Settings.selectedProfile
        // Seeding is skipped, returning false, only when the selected profile still exists.
        if (selected != -1L && ProfileManager.get(selected) != null) {
            return false
        }
        val url = ObromexContract.subscriptionUrl(subBase, entry)
        // The changed flag of this write is not used when seeding.
        upsertProfile(url)
        return true
    }

    /**
     * Any read failure, including a missing file, yields an empty string.
     */
    override fun readConfigTextOrEmpty(): String = runCatching { configFile().readText() }.getOrDefault("")

    override suspend fun reseedForEntry(subBase: String, entry: String, retry: String): Boolean {
        // Fetch with the entry-specific URL, but persist the plain subscription
        // URL as the auto-update source.
        return upsertProfile(
            ObromexContract.subscriptionUrl(subBase, entry, retry),
            ObromexContract.subscriptionUrl(subBase, entry),
        )
    }
}
