package io.nekohasekai.sfa.obromex

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class WakeTest {
    @Before
    fun start() {
        Backend.start()
        Backend.reset()
    }

    @After
    fun reset() = Backend.reset()

    private fun error(region: String, token: String): String = try {
        runBlocking { Wake.wake(region, token) }
        // fail throws an AssertionError, which this catch does not take, so a wake that succeeds
        // fails the test; the "" only gives the try a String type.
        fail("no WakeError for $region")
        ""
    } catch (e: Wake.WakeError) {
        assertEquals(e.userMessage, e.message)
        e.userMessage
    }

    @Test
    fun serverDetailsMapToMessages() {
        assertEquals("starting", runBlocking { Wake.wake("fi", "DEMO_SUB_TOKEN") })
        assertEquals("Подписка не распознана — перепривяжите телевизор.", error("fi", "nope"))
        assertEquals("Этот сервер нельзя запустить по запросу.", error("de", "DEMO_SUB_TOKEN"))
        assertEquals("Не удалось запустить сервер. Попробуйте ещё раз.", error("xx", "DEMO_SUB_TOKEN"))
        val token = ObromexContract.subToken(Backend.newSubscription())
        repeat(5) { runBlocking { Wake.wake("fi", token) } }
        assertEquals("Слишком много попыток запуска. Подождите и попробуйте снова.", error("fi", token))
    }

    @Test
    fun unreachableServerAndBlankToken() {
        Backend.block("pairing.example")
        assertEquals("Сервер запуска недоступен. Попробуйте позже.", error("fi", "DEMO_SUB_TOKEN"))
        // A blank token fails before any request, so the blocked server is never seen.
        assertEquals("Не удалось определить подписку для запуска сервера", error("fi", " "))
    }
}
