/*
 * Optionally stops the core, then refreshes the active subscription on the IO dispatcher and
 * reports the result. A fetch failure shows an error and dispatches SeedDone(false); otherwise the
 * profile updater is reconfigured and SeedDone(true) is sent even if that step throws.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.TunnelEvent
import io.nekohasekai.sfa.obromex.ObromexContract
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Останавливает ядро (если оно работает), обновляет текущую подписку и в конце
 * отправляет SeedDone для UI.
 */
internal suspend fun MainActivity.refreshCurrentSubscription(running: Boolean) {
    // The stop wait is capped at five seconds; on timeout the refresh continues anyway.
    if (running) withTimeoutOrNull(5_000) { stopBoxIfRunning() }
    val updatedCurrent = try {
        withContext(Dispatchers.IO) { fetchCurrentSubscription() }
    } catch (error: CancellationException) {
        // Rethrown so cancellation ends the coroutine rather than being reported as a failed
        // refresh.
        throw error
    } catch (error: Exception) {
        showError("Не удалось обновить подписку: ${ObromexContract.sanitize(error.message ?: error.toString())}")
        dispatch(TunnelEvent.SeedDone(false))
        return
    }
    try {
        withContext(Dispatchers.IO) { reconfigureProfileUpdater() }
        showNotice(if (updatedCurrent) "Подписка обновлена" else "Подписка уже актуальна")
    } finally {
        dispatch(TunnelEvent.SeedDone(true))
    }
}
