package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings

/** Обновляет текущую подписку и перенастраивает фоновое обновление профилей. */
internal suspend fun MainActivity.refreshSubscription() {
    // The changed flag is ignored; any error propagates to the caller.
    subscriptionRepo.reseedForEntry(activeSubBase(), Settings.obromexEntry, "")
    reconfigureProfileUpdater()
}
