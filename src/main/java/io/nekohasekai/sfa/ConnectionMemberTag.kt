package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.ConnectionCatalog
import io.nekohasekai.sfa.obromex.UiConnection

/**
 * The sing-box member-tag for [conn], or null when the subscription
 * does not carry the server yet.
 */
internal suspend fun MainActivity.resolveConnectionMemberTag(conn: UiConnection): String? =
    ConnectionCatalog.resolveMemberTag(subscriptionRepo.readConfigTextOrEmpty(), conn)
