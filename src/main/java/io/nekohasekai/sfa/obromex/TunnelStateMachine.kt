/*
 * Reduces the tunnel lifecycle to a pure function: each event plus the current TunnelState yields
 * a new state and an ordered list of effects that the caller must carry out. Steps that cannot run
 * yet are recorded as pendingRestart or pendingCancel, then performed when a later StatusChanged
 * reports Started or Stopped. While seeding is true most events are ignored or deferred, and only
 * SeedDone, the answer to Reseed, clears it.
 */
package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.constant.Status

// User/system intent for the single-active-tunnel connection lifecycle.
object TunnelStateMachine {
    fun reduce(state: TunnelState, event: TunnelEvent): Pair<TunnelState, List<TunnelEffect>> = when (event) {
        TunnelEvent.Connect -> onConnect(state)
        TunnelEvent.Disconnect -> onDisconnect(state)
        is TunnelEvent.SelectServer -> onSelectServer(state, event.connectAfter)
        is TunnelEvent.ChangeEntry -> onChangeEntry(state, event.connectAfter)
        is TunnelEvent.RefreshCurrent -> onRefreshCurrent(state, event.running)
        is TunnelEvent.SeedDone -> onSeedDone(state, event.ok)
        is TunnelEvent.StatusChanged -> onStatusChanged(state, event.status)
        TunnelEvent.WatchdogFired -> onWatchdogFired(state)
    }

    private fun onConnect(state: TunnelState): Pair<TunnelState, List<TunnelEffect>> {
        if (state.seeding) {
            // Reject re-entrant press; keep UI consistent with current seeding state.
            return state to listOf(TunnelEffect.Render.INSTANCE)
        }
        return state to listOf(TunnelEffect.Start.INSTANCE)
    }

    private fun onDisconnect(state: TunnelState): Pair<TunnelState, List<TunnelEffect>> {
        if (state.seeding) {
            // User intended Off. Defer seedWasActive/cold-path accounting to SeedDone.
            return state.copy(cancelledDuringSeeding = true) to listOf(TunnelEffect.Render.INSTANCE)
        }
        return when (state.status) {
            Status.Started -> state to listOf(TunnelEffect.Stop.INSTANCE)
            // A Starting tunnel cannot be stopped yet, so the cancel is recorded and the watchdog
            // armed; a repeated Disconnect while pendingCancel is already set changes nothing.
            // pendingRestart is cleared so the later Stopped does not start the tunnel again.
            Status.Starting -> {
                if (state.pendingCancel) state to emptyList()
                else state.copy(
                    pendingRestart = false,
                    pendingCancel = true,
                    watchdogArmed = true,
                    watchdogFired = false,
                ) to listOf(TunnelEffect.ArmWatchdog.INSTANCE, TunnelEffect.Render.INSTANCE)
            }
            Status.Stopping -> state.copy(pendingRestart = false, pendingCancel = true) to listOf(TunnelEffect.Render.INSTANCE)
            Status.Stopped -> state to emptyList()
        }
    }

    private fun onSelectServer(state: TunnelState, connectAfter: Boolean): Pair<TunnelState, List<TunnelEffect>> {
        if (state.seeding) {
            return state to emptyList()
        }
        // Connecting from Stopped starts right away; otherwise the tunnel is restarted only if its
        // status is not Stopped.
        if (connectAfter && state.status == Status.Stopped) {
            return state to listOf(TunnelEffect.Start.INSTANCE)
        }
        return restartTunnelIfActive(state)
    }

    private fun onChangeEntry(state: TunnelState, connectAfter: Boolean): Pair<TunnelState, List<TunnelEffect>> {
        if (state.seeding) {
            return state to emptyList()
        }
        // Starting and Stopping count as running too, but only Started gets an immediate Stop.
        // seedWasActive and seedConnectAfter are kept for onSeedDone, and Reseed always follows
        // any Stop.
        val running = state.status != Status.Stopped
        var result = state.copy(seeding = true, cancelledDuringSeeding = false, seedWasActive = running, seedConnectAfter = connectAfter)
        val effects = arrayListOf<TunnelEffect>(TunnelEffect.Render.INSTANCE)
        if (running) {
            result = result.copy(pendingRestart = false, pendingCancel = false)
            if (state.status == Status.Started) {
                effects += TunnelEffect.Stop.INSTANCE
            }
        }
        effects += TunnelEffect.Reseed.INSTANCE
        return result to effects
    }

    private fun onRefreshCurrent(state: TunnelState, running: Boolean): Pair<TunnelState, List<TunnelEffect>> {
        if (state.seeding) {
            return state to emptyList()
        }
        // Unlike onChangeEntry, activity comes from the caller's running flag, not status:
        // running=true with status Stopped emits no Stop, yet seedWasActive makes onSeedDone start
        // the tunnel.
        var result = state.copy(seeding = true, cancelledDuringSeeding = false, seedWasActive = running, seedConnectAfter = false)
        val effects = arrayListOf<TunnelEffect>(TunnelEffect.Render.INSTANCE)
        if (running) {
            result = result.copy(pendingRestart = false, pendingCancel = false)
            if (state.status == Status.Started) {
                effects += TunnelEffect.Stop.INSTANCE
            }
        }
        effects += TunnelEffect.Reseed.INSTANCE
        return result to effects
    }

    private fun onSeedDone(state: TunnelState, ok: Boolean): Pair<TunnelState, List<TunnelEffect>> {
        // The seed flags are read before seeded resets seeding and cancelledDuringSeeding.
        val cancelled = state.cancelledDuringSeeding
        val seedWasActive = state.seedWasActive
        val seedConnectAfter = state.seedConnectAfter
        val seeded = state.copy(seeding = false, cancelledDuringSeeding = false)
        val effects = arrayListOf<TunnelEffect>(TunnelEffect.Render.INSTANCE)
        // A Disconnect during seeding wins over the seed result: Started is stopped, Starting gets
        // the deferred cancel, and no restart stays pending.
        if (cancelled) {
            var result = seeded
            if (result.status == Status.Started) effects += TunnelEffect.Stop.INSTANCE
            // A Starting tunnel cannot be stopped yet: the cancel waits for Started, as in onDisconnect.
            if (result.status == Status.Starting) {
                result = result.copy(pendingCancel = true, watchdogArmed = true, watchdogFired = false)
                effects += TunnelEffect.ArmWatchdog.INSTANCE
            }
            result = result.copy(pendingRestart = false)
            return result to effects
        }
        // On failure a tunnel that was active before the seed is brought back: started directly if
        // already Stopped, otherwise through pendingRestart handled in onStatusChanged.
        if (!ok) {
            return if (seedWasActive) {
                if (seeded.status == Status.Stopped) {
                    // The fetch failed; bring the tunnel that was stopped for reseeding back up.
                    effects += TunnelEffect.Start.INSTANCE
                    return seeded to effects
                }
                seeded.copy(pendingRestart = true) to effects
            } else {
                seeded to effects
            }
        }
        // Example: ChangeEntry on a Started tunnel emits Stop, StatusChanged(Stopped) arrives
        // before SeedDone(ok), and seedWasActive then yields Start.
        if (seeded.status == Status.Stopped) {
            if (seedConnectAfter || seedWasActive) {
                effects += TunnelEffect.Start.INSTANCE
            }
            return seeded to effects
        }
        if (seeded.status == Status.Stopping) {
            return seeded.copy(pendingRestart = true) to effects
        }
        val (afterRestart, restartEffects) = restartTunnelIfActive(seeded)
        return afterRestart to (effects + restartEffects)
    }

    private fun onStatusChanged(state: TunnelState, status: Status): Pair<TunnelState, List<TunnelEffect>> {
        var result = state.copy(status = status)
        // The watchdog only guards a Starting tunnel, so any other status disarms it.
        if (status != Status.Starting) {
            result = result.copy(watchdogArmed = false)
        }
        val effects = arrayListOf<TunnelEffect>()
        // A deferred restart or cancel is carried out the moment the tunnel reports Started.
        if (status == Status.Started && (result.pendingRestart || result.pendingCancel)) {
            effects += TunnelEffect.Render.INSTANCE
            effects += TunnelEffect.Stop.INSTANCE
            return result to effects
        }
        // A completed cancel clears pendingRestart before the check below, so Stopped after a
        // cancel never starts the tunnel again.
        if (status == Status.Stopped && result.pendingCancel) {
            result = result.copy(pendingRestart = false, pendingCancel = false, watchdogFired = false)
        }
        effects += TunnelEffect.Render.INSTANCE
        if (status == Status.Stopped && result.pendingRestart) {
            result = result.copy(pendingRestart = false)
            effects += TunnelEffect.Start.INSTANCE
        }
        return result to effects
    }

    private fun onWatchdogFired(state: TunnelState): Pair<TunnelState, List<TunnelEffect>> {
        // A fire is acted on only while a cancel is still waiting on a Starting tunnel; a late
        // fire after Started or Stopped is ignored.
        return if (state.pendingCancel && state.status == Status.Starting) {
            state.copy(watchdogArmed = false, watchdogFired = true) to
                listOf(TunnelEffect.Stop.INSTANCE, TunnelEffect.Render.INSTANCE)
        } else {
            state to emptyList()
        }
    }

    /**
     * Started is stopped now and pendingRestart brings it back on Stopped; Starting and Stopping
     * only mark the restart, which onStatusChanged carries out. Clearing pendingCancel lets the
     * restart replace an earlier cancel.
     */
    private fun restartTunnelIfActive(state: TunnelState): Pair<TunnelState, List<TunnelEffect>> {
        return when (state.status) {
            Status.Started -> state.copy(pendingRestart = true, pendingCancel = false) to listOf(TunnelEffect.Stop.INSTANCE)
            Status.Starting -> state.copy(pendingRestart = true, pendingCancel = false) to emptyList()
            Status.Stopping -> state.copy(pendingRestart = true, pendingCancel = false) to emptyList()
            Status.Stopped -> state to emptyList()
        }
    }
}
