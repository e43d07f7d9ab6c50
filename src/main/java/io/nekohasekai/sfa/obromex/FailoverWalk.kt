package io.nekohasekai.sfa.obromex

/**
 * Candidate selection + re-promotion policy. Pure helpers that rank
 * [UiConnection]s.
 *
 * Two failover-eligible path families exist:
 *  - **Relay** RU-1 / RU-2: `connection.entry == "ru-1" | "ru-2"`.
 *  - **UDP-direct**: `connection.entry == "direct"` with a UDP protocol
 *    suffix (`-hy2` / `-awg`) in [UiConnection.id] or [UiConnection.regionId],
 *    or a Hysteria2 / AmneziaWG keyword in [UiConnection.matchKeywords].
 *
 * Direct rows without a UDP marker (direct VLESS) are never a failover target.
 *
 * Selection order: rows on the current entry (the silent path) first, then by
 * [priorityRank] (NL UDP-direct, other UDP-direct, RU-1, RU-2), then by the
 * original list order. A connection in cooldown is never a candidate.
 */
object FailoverWalk {
    /** Keywords marking a UDP-direct protocol (matched in id / region). */
    private val UDP_SUFFIXES = listOf("-hy2", "-awg")

    /** The product exit is NL (preferred direct UDP). */
    const val DEFAULT_EXIT_REGION = "nl"

    /** Region card without UDP protocol suffix, e.g. `nl-hy2` -> `nl`. */
    private fun baseRegion(regionId: String): String {
        // Matching is case-sensitive and nothing is lowercased here, unlike hasUdpMarker. So
        // `NL-hy2` yields `NL`, which does not equal DEFAULT_EXIT_REGION.
        var base = regionId
        // Suffixes are stripped in list order, one pass each. `nl-hy2` gives `nl`, but
        // `nl-hy2-awg` gives `nl-hy2`.
        for (suffix in UDP_SUFFIXES) base = base.removeSuffix(suffix)
        return base
    }

    private fun hasUdpMarker(connection: UiConnection): Boolean {
        val id = connection.id.lowercase()
        val region = connection.regionId.lowercase()
        // Id and region match by suffix only.
        if (UDP_SUFFIXES.any { id.endsWith(it) || region.endsWith(it) }) return true
        // Keywords match by substring, so any keyword containing `awg` or `hy2` anywhere marks the
        // row as UDP.
        return connection.matchKeywords.any {
            val keyword = it.lowercase()
            keyword.contains("hy2") ||
                keyword.contains("hysteria2") ||
                keyword.contains("awg") ||
                keyword.contains("amneziawg")
        }
    }

    /** RU relay family. */
    fun isRelay(connection: UiConnection): Boolean =
        connection.entry == "ru-1" || connection.entry == "ru-2"

    /**
     * UDP-direct family: direct exit with a `-hy2` / `-awg` UDP suffix or
     * Hysteria2 / AmneziaWG protocol markers.
     */
    fun isUdpDirect(connection: UiConnection): Boolean =
        connection.entry == "direct" && hasUdpMarker(connection)

    /** Direct exit without a UDP marker (direct VLESS). Never a failover candidate. */
    fun isDirectVless(connection: UiConnection): Boolean =
        connection.entry == "direct" && !hasUdpMarker(connection)

    /** The silent path: a candidate on the same entry as the current exit. */
    fun isSilentReachable(connection: UiConnection, exitEntry: String): Boolean =
        connection.entry == exitEntry

    /**
     * A lower rank sorts first. For example, ru-1 in `nl` gives 2, ru-2 in `de` gives 5, and
     * UDP-direct in `nl-awg` gives 0. Rows that pass [eligible] never reach 9.
     */
    fun priorityRank(connection: UiConnection): Int {
        val isNl = baseRegion(connection.regionId) == DEFAULT_EXIT_REGION
        return when {
            isUdpDirect(connection) -> if (isNl) 0 else 1
            isRelay(connection) -> when {
                connection.entry == "ru-1" && isNl -> 2
                connection.entry == "ru-1" -> 3
                isNl -> 4
                else -> 5
            }
            else -> 9
        }
    }

    /**
     * True when this connection may be a failover candidate: selectable, not
     * in cooldown, UDP-direct or relay, and not the current path.
     */
    fun eligible(
        connection: UiConnection,
        map: CooldownMap,
        now: Long,
        currentEntry: String,
        currentRegionId: String,
    ): Boolean {
        if (!connection.isSelectable) return false
        if (map.inCooldown(connection.id, now)) return false
        if (isDirectVless(connection)) return false
        if (!isUdpDirect(connection) && !isRelay(connection)) return false
        // A row is excluded as the current path only when both entry and region match. A row with
        // the same entry but another region stays eligible and sorts first as the silent path.
        if (connection.entry == currentEntry && connection.regionId == currentRegionId) return false
        return true
    }

    /**
     * Ordered fallback candidates (best first), limited to [eligible] rows.
     * The silent path sorts first, then by [priorityRank], then by list order.
     */
    fun orderedCandidates(
        connections: List<UiConnection>,
        map: CooldownMap,
        now: Long,
        currentEntry: String,
        currentRegionId: String,
    ): List<UiConnection> = connections
        .withIndex()
        .filter { (_, c) -> eligible(c, map, now, currentEntry, currentRegionId) }
        .sortedWith(
            compareBy<IndexedValue<UiConnection>> { (_, c) ->
                if (isSilentReachable(c, currentEntry)) 0 else 1
            }
                .thenBy { (_, c) -> priorityRank(c) }
                .thenBy { (index, _) -> index },
        )
        .map { (_, c) -> c }

    /** First eligible candidate, or null when the chain is exhausted. */
    fun nextCandidate(
        connections: List<UiConnection>,
        map: CooldownMap,
        now: Long,
        currentEntry: String,
        currentRegionId: String,
    ): UiConnection? =
        orderedCandidates(connections, map, now, currentEntry, currentRegionId).firstOrNull()

    /**
     * The preferred re-promotion target: the first NL UDP-direct row, else the
     * first auto row. Null if neither exists.
     */
    fun preferredPath(connections: List<UiConnection>): UiConnection? =
        connections.firstOrNull { isUdpDirect(it) && baseRegion(it.regionId) == DEFAULT_EXIT_REGION }
            ?: connections.firstOrNull { it.isAuto }
}
