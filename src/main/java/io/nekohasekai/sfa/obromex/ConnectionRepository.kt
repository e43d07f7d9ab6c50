package io.nekohasekai.sfa.obromex

/**
 * Used for cached entries, so a stored status is not shown as current.
 */
fun forgetStatus(connection: UiConnection): UiConnection = connection.copy(status = "unknown")

/**
 * Source of the connection list and the selection for one entry and region.
 */
interface ConnectionRepository {
	suspend fun load(entry: String, regionId: String, readConfigText: () -> String): ConnectionLoad
}
