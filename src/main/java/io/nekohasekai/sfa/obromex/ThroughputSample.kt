/*
 * Receive and transmit rates, with the connection count, at one sampling moment.
 */
package io.nekohasekai.sfa.obromex

data class ThroughputSample(
    val rxRate: Double,
    val txRate: Double,
    val conns: Int,
    val sampledAtMs: Long = Long.MIN_VALUE,
)
