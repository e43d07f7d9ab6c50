/*
 * FailoverMachine.transition is a pure map from a state, an event and an EngineContext to the next
 * state and an action. check asserts one entry of that table and labels failures with the state
 * and event. all sets all five context flags to true, while next sets only hasNextCandidate; the
 * cases below choose between branches by these flags.
 */
package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.obromex.EngineAction.*
import io.nekohasekai.sfa.obromex.EngineEvent.*
import io.nekohasekai.sfa.obromex.EngineState.*
import org.junit.Assert.assertEquals
import org.junit.Test

class FailoverMachineTest {
    private val all = EngineContext(true, true, true, true, true)
    private val next = EngineContext(hasNextCandidate = true)

    private fun check(from: EngineState, event: EngineEvent, to: EngineState, action: EngineAction, ctx: EngineContext = EngineContext()) =
        assertEquals("$from + $event", to to action, FailoverMachine.transition(from, event, ctx))

    @Test
    fun settleAndMonitoring() {
        // Disconnected returns every state to Idle with no action, whatever the context.
        for (state in EngineState.entries) check(state, Disconnected, Idle, None, all)
        check(Idle, Connected, Settling, BeginSettle)
        check(Idle, Tick(false), Idle, None, all)
        // The settle result decides whether monitoring starts or confirmations begin. A false Tick
        // in Settling changes nothing.
        check(Settling, SettleElapsed(true), Monitoring, EnterMonitoring)
        check(Settling, SettleElapsed(false), ConfirmingDegraded, BeginConfirmations)
        check(Settling, Tick(false), Settling, None)
        check(Monitoring, Tick(true), Monitoring, None)
        check(Monitoring, Tick(false), ConfirmingDegraded, BeginConfirmations)
        check(Monitoring, ManualRetry, Monitoring, None, all)
    }

    @Test
    fun degradedPathSwitchesOrSettles() {
        check(ConfirmingDegraded, ConfirmOnline, Monitoring, EnterMonitoring)
        // Auto off settles even with candidates left.
        check(ConfirmingDegraded, ConfirmsAllDegraded, Settled, SettleDegraded, next)
        // With auto eligible, a next candidate leads to switching, and no candidate leads to
        // Exhausted.
        check(ConfirmingDegraded, ConfirmsAllDegraded, Switching, ApplyNextCandidate, next.copy(autoEligible = true))
        check(ConfirmingDegraded, ConfirmsAllDegraded, Exhausted, MarkExhausted, EngineContext(autoEligible = true))
        check(ConfirmingDegraded, Tick(false), ConfirmingDegraded, None, all)
        // Landing returns to Settling with dense reprobing. The watchdog settles as degraded even
        // with candidates left, and a failed apply exhausts.
        check(Switching, SwitchLanded, Settling, ReprobeDense)
        check(Switching, WatchdogFired, Settled, SettleDegraded, next)
        check(Switching, SwitchApplyFailed, Exhausted, MarkExhausted)
        check(Switching, Tick(true), Switching, None, all)
        // ManualRetry from Settled switches only when a next candidate exists. A true Tick brings
        // Settled back to Monitoring.
        check(Settled, ManualRetry, Switching, ApplyNextCandidate, next)
        check(Settled, ManualRetry, Settled, None)
        check(Settled, Tick(true), Monitoring, EnterMonitoring)
        check(Settled, Tick(false), Settled, None)
        // Exhausted is left on Connected or Rearm, while ManualRetry does nothing there even with
        // every flag set.
        check(Exhausted, Connected, Settling, BeginSettle)
        check(Exhausted, Rearm, Settling, BeginSettle)
        check(Exhausted, ManualRetry, Exhausted, None, all)
    }

    @Test
    fun repromotion() {
        // From Monitoring, the repromotion timer starts a probe only when autoEligible,
        // onNonPreferred and preferredCooldownExpired all hold. Turning off any one of them, even
        // with the rest of all set, keeps the machine in Monitoring.
        check(Monitoring, RepromoteTimer, RepromoteProbing, BeginRepromoteProbe, EngineContext(true, false, true, true, false))
        check(Monitoring, RepromoteTimer, Monitoring, None, all.copy(autoEligible = false))
        check(Monitoring, RepromoteTimer, Monitoring, None, all.copy(onNonPreferred = false))
        check(Monitoring, RepromoteTimer, Monitoring, None, all.copy(preferredCooldownExpired = false))
        // From Settled too, all three flags are needed: with auto off the machine never switches.
        check(Settled, RepromoteTimer, RepromoteProbing, BeginRepromoteProbe, EngineContext(true, false, true, true, false))
        check(Settled, RepromoteTimer, Settled, None, all.copy(autoEligible = false))
        check(Settled, RepromoteTimer, Settled, None, all.copy(preferredCooldownExpired = false))
        check(RepromoteProbing, GatePassed, Switching, ApplyPreferred)
        // A failed gate returns to Monitoring if the current path is online. Otherwise it settles
        // and penalizes the preferred path.
        check(RepromoteProbing, GateFailed, Monitoring, None, EngineContext(currentOnline = true))
        check(RepromoteProbing, GateFailed, Settled, PenalizePreferred)
        check(RepromoteProbing, Tick(false), RepromoteProbing, None, all)
    }
}
