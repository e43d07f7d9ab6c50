/*
 * Decides whether a saved entry and region pair survives being absent from an authoritative
 * connection list. It allows a few consecutive misses before it gives the selection up. While the
 * selection is kept, the preserved connection is shown alongside the list.
 */
package io.nekohasekai.sfa.obromex

internal class SelectionHysteresis(private val threshold: Int = 3) {
    private var missingPair: Pair<String, String>? = null
    private var misses = 0

    fun observe(
        authoritative: Boolean,
        connections: List<UiConnection>,
        savedEntry: String,
        savedRegion: String,
        preserved: UiConnection?,
    ): Decision {
        // A non-authoritative list says nothing about availability, so the miss count is left
        // unchanged.
        if (!authoritative) return Decision(false, null, false, null)
        if (connections.any { it.entry == savedEntry && it.regionId == savedRegion }) {
            missingPair = null
            misses = 0
            return Decision(false, null, true, null)
        }

        val pair = savedEntry to savedRegion
        // A different missing pair restarts the count. With a threshold of 3, the third
        // consecutive miss of the same pair drops the selection.
        misses = if (missingPair == pair) misses + 1 else 1
        missingPair = pair
        if (misses >= threshold) {
            return Decision(
                preserveSelection = false,
                displayConnections = null,
                cacheServerCatalog = false,
                notice = "Выбранный сервер больше недоступен; включён сервер по умолчанию.",
            )
        }

        // The preserved connection is appended, marked reachable with unknown status, so the
        // selection stays visible. With no preserved connection, the display list is null.
        val bridge = preserved?.copy(status = "unknown", reachable = true, lastError = null)
        return Decision(
            preserveSelection = true,
            displayConnections = bridge?.let { connections + it },
            cacheServerCatalog = false,
            notice = null,
        )
    }

    data class Decision(
        val preserveSelection: Boolean,
        val displayConnections: List<UiConnection>?,
        val cacheServerCatalog: Boolean,
        val notice: String?,
    )
}
