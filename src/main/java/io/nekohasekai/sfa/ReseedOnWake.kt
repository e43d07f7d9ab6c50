package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.UiConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [reseedConnection] off the main thread.
 */
internal suspend fun MainActivity.reseedOnWake(conn: UiConnection): Boolean =
    withContext(Dispatchers.IO) { reseedConnection(conn) }
