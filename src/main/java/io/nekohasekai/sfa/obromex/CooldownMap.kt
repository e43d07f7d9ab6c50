/*
 * Records failures per key as a deadline plus a count, and callers pass the current time to check
 * or extend the deadline.
 */
package io.nekohasekai.sfa.obromex

import kotlin.math.min
import kotlin.math.pow

/** Per-key exponential cooldown; endpoints with no record are never cooled down. */
class CooldownMap(
    private val baseMs: Long = ReliabilityParams.COOLDOWN_BASE_MS,
    private val factor: Double = ReliabilityParams.COOLDOWN_FACTOR,
    private val capMs: Long = ReliabilityParams.COOLDOWN_CAP_MS,
) {
    data class Entry(val untilMs: Long, val failCount: Int)
    private val entries = HashMap<String, Entry>()

    fun inCooldown(key: String, nowMs: Long): Boolean = entries[key]?.let { nowMs < it.untilMs } ?: false
    fun failCount(key: String): Int = entries[key]?.failCount ?: 0
    fun penalize(key: String, nowMs: Long): Long {
        val prev = entries[key]?.failCount ?: 0
        // For example, with base 1000, factor 2 and two earlier failures, the delay is 4000 ms
        // unless capMs is lower.
        val delay = min(capMs.toDouble(), baseMs * factor.pow(prev)).toLong()
        entries[key] = Entry(nowMs + delay, prev + 1)
        return delay
    }
    /**
     * Dropping a key makes its next penalty start again from baseMs.
     */
    fun clear(key: String) { entries.remove(key) }
    fun removeAll() { entries.clear() }
}
