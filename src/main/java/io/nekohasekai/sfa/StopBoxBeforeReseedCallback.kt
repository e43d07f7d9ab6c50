/*
 * Wraps MainActivity.stopBoxBeforeReseed as a suspend function value.
 */
package io.nekohasekai.sfa

internal class StopBoxBeforeReseedCallback(
    private val receiver: MainActivity,
) : suspend () -> Unit  {
    override suspend fun invoke(): Unit  = receiver.stopBoxBeforeReseed()
}
