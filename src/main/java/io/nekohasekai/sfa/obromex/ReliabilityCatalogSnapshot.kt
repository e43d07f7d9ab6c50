/*
 * Immutable view of the connection catalog, with its retry backoff and refresh flags.
 */
package io.nekohasekai.sfa.obromex

internal data class ReliabilityCatalogSnapshot(
    val connections: List<UiConnection> = emptyList(),
    val authoritative: Boolean = false,
    val retryAtMs: Long = 0L,
    val retryDelayMs: Long = 0L,
    val refreshing: Boolean = false,
)
