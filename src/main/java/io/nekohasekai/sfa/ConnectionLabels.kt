package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.ConnectionCatalog
import io.nekohasekai.sfa.obromex.UiConnection

/**
 * Member-tag + protocol-label for [conn] from the subscription config, both
 * resolved by [ConnectionCatalog]. Suspend: reads the subscription config text.
 */
internal suspend fun MainActivity.connectionLabels(conn: UiConnection): Pair<String?, String?> {
    // The config is read once, so the tag and the label come from the same text.
    val config = subscriptionRepo.readConfigTextOrEmpty()
    val tag = ConnectionCatalog.resolveMemberTag(config, conn)
    // A null tag is passed on as is, and protocolLabelFor handles it.
    return tag to ConnectionCatalog.protocolLabelFor(config, tag)
}
