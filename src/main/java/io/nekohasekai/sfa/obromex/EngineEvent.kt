package io.nekohasekai.sfa.obromex

/**
 * Inputs to the auto-failover state machine.
 *
 * Engine code does not read the clock or sleep; it feeds discrete events that
 * represent the outcome of probes / timers / apply attempts. This keeps the
 * machine a pure `(state, event) -> (state, action)` function. The shell
 * supplies the flags the transition reads (see [EngineContext]).
 */
sealed interface EngineEvent {
    /** The chosen server connection came up; start the post-connect settle. */
    object Connected : EngineEvent

    /** The tunnel went down; return to Idle. */
    object Disconnected : EngineEvent

    /**
     * The post-connect settle timer elapsed. `online` is false when the path
     * could not be reached reliably.
     */
    data class SettleElapsed(val online: Boolean) : EngineEvent

    /** The switch was applied; the fresh path is probed next. */
    object SwitchLanded : EngineEvent

    /** The switch apply/reload itself reported failure (not just unreachable). */
    object SwitchApplyFailed : EngineEvent

    /** The failover watchdog deadline for a single switch attempt elapsed. */
    object WatchdogFired : EngineEvent

    /** All confirmation cycles reported the current path degraded. */
    object ConfirmsAllDegraded : EngineEvent

    /** A monitor tick: reachable / unreachable. */
    data class Tick(val online: Boolean) : EngineEvent

    /** A confirmation cycle within ConfirmingDegraded reported the path online. */
    object ConfirmOnline : EngineEvent

    /** The re-promotion timer fired. */
    object RepromoteTimer : EngineEvent

    /** Re-promotion gate probe result: passed / failed. */
    object GatePassed : EngineEvent
    /**
     * GateFailed carries no detail about the current path. When the machine handles it in
     * RepromoteProbing, it reads context.currentOnline to choose between returning to Monitoring
     * and settling with PenalizePreferred.
     */
    object GateFailed : EngineEvent

    /** User manual retry from Settled. */
    object ManualRetry : EngineEvent

    /** User re-arm after Exhausted: restart settle. */
    object Rearm : EngineEvent
}
