/*
 * Pairs a service with the state it was observed in.
 */
package io.nekohasekai.sfa.obromex

internal data class ServiceResult(
    val service: Service,
    val state: ServiceState,
)
