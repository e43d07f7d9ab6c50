package io.nekohasekai.sfa.obromex

internal interface SubscriptionRepository {
    suspend fun seedIfNeeded(host: String, port: String): Boolean

    /**
     * clientSubUrl is the retry value of the fetch; a blank one adds no retry parameter.
     */
    suspend fun reseedForEntry(host: String, port: String, clientSubUrl: String): Boolean

    fun readConfigTextOrEmpty(): String
}
