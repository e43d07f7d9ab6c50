package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.constant.Status

/**
 * Immutable snapshot of the tunnel state machine.
 */
data class TunnelState(
    val status: Status = Status.Stopped,
    val seeding: Boolean = false,
    val cancelledDuringSeeding: Boolean = false,
    val pendingRestart: Boolean = false,
    val pendingCancel: Boolean = false,
    val watchdogArmed: Boolean = false,
    val watchdogFired: Boolean = false,
    val seedWasActive: Boolean = false,
    val seedConnectAfter: Boolean = false,
)
