package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings
import subscription.updateSubscription

/** Обновляет текущую подписку; true, если она изменилась. */
internal suspend fun MainActivity.fetchCurrentSubscription(): Boolean =
    subscriptionRepo.updateSubscription(activeSubBase(), Settings.obromexEntry)
