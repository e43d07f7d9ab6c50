/*
 * Forgets the current pairing: removes the selected profile, then resets the subscription, entry,
 * region, catalog and allowlist settings.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings

internal suspend fun clearPairing() {
    val id = Settings.selectedProfile
    // -1 marks no selection; an id with no stored profile is skipped.
    if (id != -1L) ProfileManager.get(id)?.let { ProfileManager.delete(it) }
    Settings.selectedProfile = -1L
    Settings.obromexSubBase = ""
    Settings.obromexEntry = "auto"
    Settings.obromexRegion = "auto"
    Settings.obromexConnectionCatalog = ""
    Settings.obromexRegionAllowlist = ""
}
