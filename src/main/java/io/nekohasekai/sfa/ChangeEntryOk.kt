package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.UiConnection

/**
 * Writes the entry of [conn] into the active base's subscription and returns
 * the repository's result.
 */
internal suspend fun MainActivity.changeEntryOk(conn: UiConnection) =
    subscriptionRepo.reseedForEntry(activeSubBase(), conn.entry, "")
