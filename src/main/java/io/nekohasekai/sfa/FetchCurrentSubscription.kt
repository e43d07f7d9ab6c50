package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings

/** Обновляет текущую подписку; true, если она изменилась. */
internal suspend fun MainActivity.fetchCurrentSubscription(): Boolean =
    subscriptionRepo.reseedForEntry(activeSubBase(), Settings.obromexEntry, "")
