package io.nekohasekai.sfa

import android.os.SystemClock

import io.nekohasekai.sfa.obromex.UiConnection

/**
 * Reseeds the active subscription for the connection's entry, using the
 * current elapsed realtime as the seed.
 */
internal suspend fun MainActivity.reseedConnection(conn: UiConnection): Boolean =
    subscriptionRepo.reseedForEntry(activeSubBase(), conn.entry, SystemClock.elapsedRealtime().toString())
