/*
 * Holds one catalog snapshot behind a lock. Callers start a fetch through beginRefresh and report
 * its outcome through complete. An authoritative load is stored and stays until clear; any other
 * outcome schedules a retry with a doubling delay. Every snapshot that complete writes has
 * refreshing set to false.
 */
package io.nekohasekai.sfa.obromex

internal class ReliabilityCatalogState(
    private val initialRetryMs: Long = 10_000L,
    private val maxRetryMs: Long = 120_000L,
) {
    private val lock = Any()

    @Volatile
    private var snapshot = ReliabilityCatalogSnapshot()

    fun beginRefresh(now: Long): Boolean = synchronized(lock) {
        val current = snapshot
        // Once the catalog is authoritative, no refresh starts again until clear resets the
        // snapshot.
        if (current.authoritative || current.refreshing || now < current.retryAtMs) {
            false
        } else {
            snapshot = current.copy(refreshing = true)
            true
        }
    }

    fun complete(load: ConnectionLoad?, now: Long) = synchronized(lock) {
        val current = snapshot
        if (load?.authoritative == true) {
            snapshot = ReliabilityCatalogSnapshot(load.connections, authoritative = true)
        } else {
            // With the defaults, successive failures give delays of 10000, 20000, 40000, 80000,
            // then stay at 120000.
            val delay = if (current.retryDelayMs == 0L) initialRetryMs
            else (current.retryDelayMs * 2).coerceAtMost(maxRetryMs)
            snapshot = ReliabilityCatalogSnapshot(
                connections = load?.connections ?: emptyList(),
                retryAtMs = now + delay,
                retryDelayMs = delay,
            )
        }
    }

    fun clear() {
        synchronized(lock) { snapshot = ReliabilityCatalogSnapshot() }
    }

    /**
     * Reads without the lock; the volatile field makes the latest written snapshot visible.
     */
    fun current(): ReliabilityCatalogSnapshot = snapshot

    /**
     * Until a load is authoritative, this returns an empty list, even if partial connections are
     * stored.
     */
    fun walkCatalog(): List<UiConnection> {
        val current = snapshot
        return if (current.authoritative) current.connections else emptyList()
    }
}
