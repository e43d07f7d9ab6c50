/*
 * Selects a connection row only after checking that its server has a member tag; auto rows skip
 * the config read, and a missing server shows an error instead.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.UiConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.selectConnectionRow(conn: UiConnection, shouldConnect: Boolean) {
    // Auto rows use the fixed "auto" tag, while other rows read the subscription config on the IO
    // dispatcher.
    val tag = if (conn.isAuto) "auto" else withContext(Dispatchers.IO) {
        resolveConnectionMemberTag(conn)
    }
    if (tag == null) {
        showError("Сервер ещё отсутствует в конфигурации. Обновите подписку.")
        return
    }
    onConnectionSelected(conn, shouldConnect)
}
