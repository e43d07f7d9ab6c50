package io.nekohasekai.sfa.obromex

internal interface SubscriptionRepository {
    suspend fun seedIfNeeded(subBase: String, entry: String): Boolean

    /**
     * retry is the retry value of the fetch; a blank one adds no retry parameter.
     */
    suspend fun reseedForEntry(subBase: String, entry: String, retry: String): Boolean

    fun readConfigTextOrEmpty(): String
}
