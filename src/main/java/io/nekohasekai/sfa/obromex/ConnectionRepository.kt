package io.nekohasekai.sfa.obromex

/**
 * Used for cached entries, so a stored status is not shown as current.
 */
fun forgetStatus(connection: UiConnection): UiConnection = connection.copy(status = "unknown")
