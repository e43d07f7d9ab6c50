package io.nekohasekai.sfa.obromex

/**
 * Used for cached entries, so a stored status is not shown as current.
 */
fun forgetStatus(connection: UiConnection): UiConnection = connection.copy(status = "unknown")

/**
 * Source of connection data for one region, given an access token.
 */
interface ConnectionRepository {

	// Suspending load: the result is delivered through the continuation.
	suspend fun load(entry: String, regionId: String, readConfigText: () -> String): ConnectionLoad
}
