/*
 * One load's connections, chosen entry and region, authority flag and notice.
 */
package io.nekohasekai.sfa.obromex

data class ConnectionLoad(
    val connections: List<UiConnection>,
    val entry: String,
    val region: String,
    val authoritative: Boolean,
    val selectionNotice: String? = null
)
