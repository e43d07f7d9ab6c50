package io.nekohasekai.sfa.obromex

internal interface SubscriptionRepository {
    suspend fun seedIfNeeded(entry: String, regionId: String): Result<Unit>

    /**
     * regionLabel falls back to the region id when not given.
     */
    suspend fun reseedForEntry(entry: String, regionId: String, regionLabel: String = regionId): Result<Unit>

    fun readConfigTextOrEmpty(): String
}
