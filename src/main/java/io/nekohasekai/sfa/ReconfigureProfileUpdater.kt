package io.nekohasekai.sfa

import io.nekohasekai.sfa.bg.UpdateProfileWork

/**
 * Reconfigure the profile auto-updater.
 */
internal suspend fun reconfigureProfileUpdater() {
    // Suspends for as long as reconfigureUpdater() does and adds no logic of its own.
    UpdateProfileWork.reconfigureUpdater()
}
