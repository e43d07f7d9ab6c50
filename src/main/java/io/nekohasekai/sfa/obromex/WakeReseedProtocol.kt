package io.nekohasekai.sfa.obromex

/**
 * Runs a wake call followed by a reseed call and returns the reseed result.
 */
object WakeReseedProtocol {
    /**
     * Both calls run in the caller's coroutine. If wake throws, reseed never runs.
     */
    suspend inline fun <T, R> run(wake: suspend () -> T, reseed: suspend () -> R): R {
        wake() // discard return; must finish before reseed
        return reseed()
    }
}
