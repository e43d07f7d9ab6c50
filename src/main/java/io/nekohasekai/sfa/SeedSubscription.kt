package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings

/**
 * Seeds the subscription of the active base with the configured entry if it
 * has not been seeded yet.
 */
internal suspend fun MainActivity.seedSubscriptionIfNeeded() =
    subscriptionRepo.seedIfNeeded(activeSubBase(), Settings.obromexEntry)
