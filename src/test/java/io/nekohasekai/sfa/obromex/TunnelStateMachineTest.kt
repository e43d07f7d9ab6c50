/*
 * TunnelStateMachine.reduce is a pure reducer: from a TunnelState and an event it returns the next
 * state and an ordered list of effects (render, start, stop, reseed, arm watchdog) for the caller
 * to run. Seeding covers a config reseed; seedWasActive and seedConnectAfter decide whether the
 * tunnel comes back on SeedDone. pendingCancel and pendingRestart hold a stop or a restart until
 * the status settles. The watchdog flags cover a cancel that arrives while Starting.
 */
package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.constant.Status.*
import io.nekohasekai.sfa.obromex.TunnelEvent.*
import org.junit.Assert.*
import org.junit.Test

class TunnelStateMachineTest {
    private val render = TunnelEffect.Render.INSTANCE
    private val start = TunnelEffect.Start.INSTANCE
    private val stop = TunnelEffect.Stop.INSTANCE
    private val reseed = TunnelEffect.Reseed.INSTANCE
    private val none = emptyList<TunnelEffect>()

    private fun reduce(state: TunnelState, event: TunnelEvent) = TunnelStateMachine.reduce(state, event)
    private fun effects(state: TunnelState, event: TunnelEvent) = reduce(state, event).second
    private fun seeding(s: Status, wasActive: Boolean, connectAfter: Boolean = false) =
        TunnelState(s, seeding = true, seedWasActive = wasActive, seedConnectAfter = connectAfter)

    @Test
    fun seedingStopsAndIgnoresReentry() {
        // Connect on a stopped tunnel starts it without a render. While seeding, Connect only
        // re-renders and other requests are dropped.
        assertEquals(listOf(start), effects(TunnelState(), Connect))
        val busy = seeding(Stopped, false)
        assertEquals(busy to listOf(render), reduce(busy, Connect))
        for (e in listOf(SelectServer(true), ChangeEntry(true), RefreshCurrent(true))) assertEquals(busy to none, reduce(busy, e))

        // Entering seeding clears a queued restart and any earlier cancel-during-seeding mark. A
        // Started tunnel is stopped before the reseed; a Starting tunnel is not stopped but still
        // counts as active.
        assertEquals(TunnelState(Started, seeding = true, seedWasActive = true) to listOf(render, stop, reseed),
            reduce(TunnelState(Started, pendingRestart = true, cancelledDuringSeeding = true), ChangeEntry(false)))
        assertEquals(seeding(Starting, true) to listOf(render, reseed), reduce(TunnelState(Starting), ChangeEntry(false)))
        // From Stopped, the ChangeEntry flag becomes seedConnectAfter.
        assertEquals(seeding(Stopped, false, true) to listOf(render, reseed), reduce(TunnelState(), ChangeEntry(true)))
        // RefreshCurrent trusts the caller's flag and never asks to connect afterwards.
        assertEquals(seeding(Started, true) to listOf(render, stop, reseed), reduce(TunnelState(Started, seedConnectAfter = true), RefreshCurrent(true)))
        assertEquals(seeding(Started, false) to listOf(render, reseed), reduce(TunnelState(Started), RefreshCurrent(false)))
    }

    @Test
    fun seedDoneBringsTunnelBackAsBefore() {
        val ok = SeedDone(true)
        val failed = SeedDone(false)
        // After seeding, a stopped tunnel starts if it was active before or a connect was
        // requested. Otherwise the state returns to its defaults.
        assertEquals(listOf(render, start), effects(seeding(Stopped, false, true), ok))
        assertEquals(listOf(render, start), effects(seeding(Stopped, true), ok))
        assertEquals(TunnelState() to listOf(render), reduce(seeding(Stopped, false), ok))
        // A tunnel still Stopping or Starting gets a queued restart. A Started tunnel that was not
        // counted as active is stopped and queued to restart, and its pending cancel is cleared.
        assertEquals(TunnelState(Stopping, pendingRestart = true, seedWasActive = true) to listOf(render), reduce(seeding(Stopping, true), ok))
        assertEquals(TunnelState(Started, pendingRestart = true) to listOf(render, stop), reduce(seeding(Started, false).copy(pendingCancel = true), ok))
        assertEquals(TunnelState(Starting, pendingRestart = true, seedWasActive = true) to listOf(render), reduce(seeding(Starting, true), ok))
        // A failed fetch restores what was running and starts nothing that was off.
        assertEquals(listOf(render, start), effects(seeding(Stopped, true), failed))
        assertEquals(TunnelState(Stopping, pendingRestart = true, seedWasActive = true) to listOf(render), reduce(seeding(Stopping, true), failed))
        assertEquals(listOf(render), effects(seeding(Stopped, false, true), failed))
    }

    @Test
    fun cancelDuringSeedingWinsOverResult() {
        // Disconnect during seeding only marks the cancel, so that the later result can be
        // overridden.
        val (cancelled, e0) = reduce(seeding(Started, true, true), Disconnect)
        assertEquals(listOf(render), e0)
        assertTrue(cancelled.cancelledDuringSeeding)
        // A successful result after a cancel still stops the Started tunnel and clears the
        // seeding, cancel and restart flags.
        val (s1, e1) = reduce(cancelled.copy(pendingRestart = true), SeedDone(true))
        assertEquals(listOf(render, stop), e1)
        assertFalse(s1.seeding || s1.cancelledDuringSeeding || s1.pendingRestart)
        assertEquals(listOf(render), effects(cancelled.copy(status = Stopped), SeedDone(false)))
        // Off while a Starting tunnel reseeds: the cancel waits for Started, which then stops it.
        val (s2, e2) = reduce(reduce(seeding(Starting, true), Disconnect).first, SeedDone(true))
        // SeedDone(true) after a cancel from Starting arms the watchdog instead of stopping at
        // once.
        assertEquals(listOf(render, TunnelEffect.ArmWatchdog.INSTANCE), e2)
        assertEquals(listOf(render, stop), effects(s2, StatusChanged(Started)))
    }

    @Test
    fun cancelWhileStartingStopsOnceStarted() {
        val cancel = TunnelState(Starting, pendingCancel = true, watchdogArmed = true)
        // Disconnect while Starting replaces a queued restart with a cancel and arms the watchdog.
        // Here the effect order puts ArmWatchdog before render.
        assertEquals(cancel to listOf(TunnelEffect.ArmWatchdog.INSTANCE, render), reduce(TunnelState(Starting, pendingRestart = true), Disconnect))
        assertEquals(cancel to none, reduce(cancel, Disconnect))
        // Reaching Started stops the tunnel and disarms the watchdog. pendingCancel stays set
        // until Stopped.
        assertEquals(cancel.copy(Started, watchdogArmed = false) to listOf(render, stop), reduce(cancel, StatusChanged(Started)))
        // Stopped after a cancel clears a queued restart too, so nothing starts.
        assertEquals(TunnelState() to listOf(render), reduce(cancel.copy(Stopping, pendingRestart = true, watchdogFired = true), StatusChanged(Stopped)))
        // Disconnect stops a Started tunnel without a render and does nothing on a Stopped one. On
        // a Stopping tunnel it swaps a queued restart for a cancel.
        assertEquals(listOf(stop), effects(TunnelState(Started), Disconnect))
        assertEquals(none, effects(TunnelState(), Disconnect))
        assertEquals(TunnelState(Stopping, pendingCancel = true) to listOf(render), reduce(TunnelState(Stopping, pendingRestart = true), Disconnect))
    }

    @Test
    fun watchdogActsOnlyWhileStartingWithCancel() {
        val armed = TunnelState(Starting, pendingCancel = true, watchdogArmed = true)
        assertEquals(armed, reduce(armed, StatusChanged(Starting)).first)
        // When the watchdog fires with an armed cancel while Starting, it stops the tunnel and
        // records the fire. It does nothing without a cancel or once the tunnel is Started.
        assertEquals(armed.copy(watchdogArmed = false, watchdogFired = true) to listOf(stop, render), reduce(armed, TunnelEvent.WatchdogFired))
        assertEquals(none, effects(TunnelState(Starting), TunnelEvent.WatchdogFired))
        assertEquals(none, effects(armed.copy(Started), TunnelEvent.WatchdogFired))
    }

    @Test
    fun pendingRestartAppliesOnNextStatus() {
        assertEquals(listOf(start), effects(TunnelState(), SelectServer(true)))
        assertEquals(none, effects(TunnelState(), SelectServer(false)))
        // SelectServer(true) on a Started tunnel replaces a pending cancel with a restart and
        // stops the tunnel. Once Stopped, the queued restart starts it again.
        assertEquals(TunnelState(Started, pendingRestart = true) to listOf(stop), reduce(TunnelState(Started, pendingCancel = true), SelectServer(true)))
        assertEquals(TunnelState() to listOf(render, start), reduce(TunnelState(Stopping, pendingRestart = true), StatusChanged(Stopped)))
        assertEquals(listOf(render), effects(TunnelState(Stopping), StatusChanged(Stopped)))
        // From Starting the restart replaces a pending cancel and waits for Started.
        val queued = TunnelState(Starting, pendingRestart = true)
        assertEquals(queued to none, reduce(TunnelState(Starting, pendingCancel = true), SelectServer(false)))
        assertEquals(listOf(render, stop), effects(queued, StatusChanged(Started)))
    }
}
