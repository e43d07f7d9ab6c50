package io.nekohasekai.sfa.obromex

/**
 * Pure auto-failover state machine.
 *
 * `(state, event, context) -> (nextState, action)`. The caller (engine shell)
 * applies the returned transition and performs the action, so transitions never
 * touch I/O. `context` lets the shell inject the already-tracked eligibility /
 * reachability flags; when omitted a default snapshot is used, which is fine
 * for event-only cases.
 *
 * The returned [Pair] makes the caller responsible for performing the action.
 * Invalid events never crash: they self-loop with [EngineAction.None].
 */
object FailoverMachine {
    fun transition(
        state: EngineState,
        event: EngineEvent,
        context: EngineContext = EngineContext(),
    ): Pair<EngineState, EngineAction> {
        // This check runs before the per-state dispatch, so Disconnected returns to Idle from
        // every state, including Switching and Exhausted.
        if (event is EngineEvent.Disconnected) {
            return Pair(EngineState.Idle, EngineAction.None)
        }

        // This `when` is used as an expression with no else branch, so it must cover every
        // EngineState. A new state will not compile until it gets a branch here.
        return when (state) {
            EngineState.Idle -> when (event) {
                is EngineEvent.Connected -> Pair(EngineState.Settling, EngineAction.BeginSettle)
                else -> Pair(EngineState.Idle, EngineAction.None)
            }

            EngineState.Settling -> when (event) {
                is EngineEvent.SettleElapsed ->
                    if (event.online) {
                        Pair(EngineState.Monitoring, EngineAction.EnterMonitoring)
                    } else {
                        // An offline settle goes straight to confirmations without a Monitoring
                        // phase.
                        Pair(EngineState.ConfirmingDegraded, EngineAction.BeginConfirmations)
                    }
                else -> Pair(EngineState.Settling, EngineAction.None)
            }

            EngineState.Monitoring -> when (event) {
                is EngineEvent.Tick ->
                    if (event.online) {
                        Pair(EngineState.Monitoring, EngineAction.None)
                    } else {
                        Pair(EngineState.ConfirmingDegraded, EngineAction.BeginConfirmations)
                    }

                is EngineEvent.RepromoteTimer ->
                    if (context.autoEligible && context.onNonPreferred && context.preferredCooldownExpired) {
                        // All three flags are required here, as in the Settled branch.
                        Pair(EngineState.RepromoteProbing, EngineAction.BeginRepromoteProbe)
                    } else {
                        Pair(EngineState.Monitoring, EngineAction.None)
                    }

                else -> Pair(EngineState.Monitoring, EngineAction.None)
            }

            EngineState.ConfirmingDegraded -> when (event) {
                is EngineEvent.ConfirmOnline ->
                    Pair(EngineState.Monitoring, EngineAction.EnterMonitoring)

                is EngineEvent.ConfirmsAllDegraded -> when {
                    // autoEligible is tested before hasNextCandidate. With auto off, the machine
                    // settles degraded even when candidates remain and never switches.
                    !context.autoEligible ->
                        Pair(EngineState.Settled, EngineAction.SettleDegraded)
                    context.hasNextCandidate ->
                        Pair(EngineState.Switching, EngineAction.ApplyNextCandidate)
                    else ->
                        Pair(EngineState.Exhausted, EngineAction.MarkExhausted)
                }

                // A fresh degraded blip (Tick false) during confirmation does
                // not reset the confirmation sequence.
                else -> Pair(EngineState.ConfirmingDegraded, EngineAction.None)
            }

            // SwitchLanded re-enters Settling rather than Monitoring. The next
            // SettleElapsed(false) can start confirmations and another switch.
            EngineState.Switching -> when (event) {
                is EngineEvent.SwitchLanded ->
                    // The apply succeeded; now watch the FRESH path before
                    // declaring success.
                    Pair(EngineState.Settling, EngineAction.ReprobeDense)

                is EngineEvent.SwitchApplyFailed, is EngineEvent.WatchdogFired ->
                    if (context.hasNextCandidate) {
                        // More candidates remain: sticky-settle here, so a later
                        // re-promotion or manual retry can start from Settled.
                        Pair(EngineState.Settled, EngineAction.SettleDegraded)
                    } else {
                        // After a failed switch with no candidate left, the machine is Exhausted.
                        // From there only Connected, Rearm or Disconnected move it.
                        Pair(EngineState.Exhausted, EngineAction.MarkExhausted)
                    }

                else -> Pair(EngineState.Switching, EngineAction.None)
            }

            EngineState.Settled -> when (event) {
                is EngineEvent.RepromoteTimer ->
                    if (context.autoEligible && context.onNonPreferred && context.preferredCooldownExpired) {
                        Pair(EngineState.RepromoteProbing, EngineAction.BeginRepromoteProbe)
                    } else {
                        Pair(EngineState.Settled, EngineAction.None)
                    }

                is EngineEvent.ManualRetry ->
                    if (context.hasNextCandidate) {
                        // Without a candidate, ManualRetry is a no-op and stays Settled.
                        Pair(EngineState.Switching, EngineAction.ApplyNextCandidate)
                    } else {
                        Pair(EngineState.Settled, EngineAction.None)
                    }

                // The current path can recover on its own (a Tick true).
                is EngineEvent.Tick ->
                    if (event.online) {
                        // An online Tick leaves Settled even though no switch happened.
                        Pair(EngineState.Monitoring, EngineAction.EnterMonitoring)
                    } else {
                        Pair(EngineState.Settled, EngineAction.None)
                    }

                else -> Pair(EngineState.Settled, EngineAction.None)
            }

            // GatePassed reuses Switching, so the preferred apply succeeds or fails through the
            // same SwitchLanded / SwitchApplyFailed / WatchdogFired handling.
            EngineState.RepromoteProbing -> when (event) {
                is EngineEvent.GatePassed ->
                    Pair(EngineState.Switching, EngineAction.ApplyPreferred)

                is EngineEvent.GateFailed ->
                    if (context.currentOnline) {
                        // Preferred not ready: keep the healthy current path.
                        Pair(EngineState.Monitoring, EngineAction.None)
                    } else {
                        // Both preferred and current are unreachable: stay
                        // sticky-Settled on the degraded path.
                        Pair(EngineState.Settled, EngineAction.PenalizePreferred)
                    }

                else -> Pair(EngineState.RepromoteProbing, EngineAction.None)
            }

            // Connected also re-arms, so a reconnect that arrives without a Disconnected still
            // restarts the settle.
            EngineState.Exhausted -> when (event) {
                is EngineEvent.Connected, is EngineEvent.Rearm ->
                    // Re-arm: settle restarts.
                    Pair(EngineState.Settling, EngineAction.BeginSettle)
                else -> Pair(EngineState.Exhausted, EngineAction.None)
            }
        }
    }
}
