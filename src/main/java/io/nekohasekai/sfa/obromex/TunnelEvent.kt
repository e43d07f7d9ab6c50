package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.constant.Status

/**
 * Events that drive the tunnel state machine.
 */
sealed interface TunnelEvent {
    /** The service reached a new status. */
    data class StatusChanged(val status: Status) : TunnelEvent

    /** A seed finished; [ok] tells whether it succeeded. */
    data class SeedDone(val ok: Boolean) : TunnelEvent

    /** The watchdog window elapsed. */
    data object WatchdogFired : TunnelEvent

    /** A server was selected; [connectAfter] requests a connection afterwards. */
    data class SelectServer(val connectAfter: Boolean) : TunnelEvent

    /** The entry changed; [connectAfter] requests a connection afterwards. */
    data class ChangeEntry(val connectAfter: Boolean) : TunnelEvent

    /**
     * Connect carries no fields, so this one shared instance stands for every connect request, and
     * repeated requests compare equal.
     */
    data object Connect : TunnelEvent
    /**
     * Disconnect carries no fields either, so the event cannot say which caller or cause raised
     * it.
     */
    data object Disconnect : TunnelEvent

    /** The current selection should be refreshed; [running] tells whether the tunnel is running. */
    data class RefreshCurrent(val running: Boolean) : TunnelEvent
}
