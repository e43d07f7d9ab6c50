package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings
import subscription.updateSubscription

/** Обновляет текущую подписку и перенастраивает фоновое обновление профилей. */
internal suspend fun MainActivity.refreshSubscription() {
    // The changed flag is ignored; any error propagates to the caller.
    subscriptionRepo.updateSubscription(activeSubBase(), Settings.obromexEntry)
    reconfigureProfileUpdater()
}
