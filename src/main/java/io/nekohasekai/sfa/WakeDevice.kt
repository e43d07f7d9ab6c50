package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.UiConnection
import io.nekohasekai.sfa.obromex.Wake

/**
 * Wakes the connection's region through [Wake.wake] with the given token.
 */
internal suspend fun MainActivity.wakeDevice(conn: UiConnection, token: String): String =
    Wake.wake(conn.regionId, token)
