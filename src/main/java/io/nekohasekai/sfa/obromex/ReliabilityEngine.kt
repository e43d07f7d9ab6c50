/*
 * Runs a state-machine loop that decides whether the current proxy path is online and reacts to
 * the result. The verdict combines a service reachability check with throughput averaged from a
 * status stream (Axis B), and the engine responds by walking to another catalog connection or by
 * probing a return to the preferred one. start resets the session, connects a status-only
 * CommandClient whose updates go to onStatus, warms the catalog and launches runLoop, which runs
 * the handler for the current EngineState over and over. Handlers report outcomes as events:
 * dispatch asks FailoverMachine for the next state and an action, and execute performs it, which
 * can switch connections and dispatch again. Axis-B data is written by the status callback and
 * read by the loop, so it is shared under axisBLock.
 */
package io.nekohasekai.sfa.obromex

import android.os.SystemClock
import android.util.Log
import io.nekohasekai.libbox.LogEntry
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.utils.CommandClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reliability engine: combines service reachability with throughput (Axis B) into a verdict,
 * confirms degradation, walks failover candidates and re-promotes the preferred path.
 *
 * [start] launches a single loop coroutine; a second call while it runs does nothing.
 */
internal class ReliabilityEngine(
    private val scope: CoroutineScope,
    private val serviceCheck: ServiceCheck,
    private val regionSelector: RegionSelector,
    private val readConfig: suspend () -> String?,
    private val fetchCatalog: suspend () -> ConnectionLoad?,
    private val closeConnections: suspend () -> Unit,
    /** Initially selected entry ("auto" for automatic selection). */
    private val selectedEntry: String,
    /** Initially selected region. */
    private val selectedRegion: String,
) {
    /**
     * Timing values are milliseconds compared against nowMs(); CONFIRM_CHECKS and
     * UDP_SETTLE_CHECKS are counts.
     */
    companion object {
        private const val TAG = "ObromexReliability"

        // Engine timings.
        private const val CADENCE_FAST_HORIZON_MS = ReliabilityParams.DENSE_WINDOW_MS
        private const val CADENCE_FAST_MS = ReliabilityParams.DENSE_INTERVAL_MS
        private const val CADENCE_STEADY_MS = ReliabilityParams.STEADY_INTERVAL_MS
        private const val CONFIRM_GAP_MS = ReliabilityParams.CONFIRM_INTERVAL_MS
        /** Up to 2 confirm checks, each after a 3 s gap. */
        private const val CONFIRM_CHECKS = ReliabilityParams.DEGRADED_CONFIRMATIONS
        private const val SETTLE_MS = ReliabilityParams.SETTLE_DELAY_MS
        private const val STATUS_WINDOW_MS = ReliabilityParams.TP_WINDOW_MS
        /**
         * With no status message for more than this long, Axis B is stale: axisBThrottled resets
         * the tracker and answers not throttled, and trial samples are ignored.
         */
        private const val AXIS_B_STALE_MS = 3_000L
        private const val PROBE_PILOT_MS = ReliabilityParams.TRIAL_WINDOW_MS
        /**
         * Polling period of observeTcpTrial, so a trial looks at Axis B roughly once per second
         * until its deadline.
         */
        private const val TRIAL_POLL_MS = 1_000L
        /**
         * Consecutive reachability successes verifyUdpTarget needs before a UDP candidate counts
         * as settled.
         */
        private const val UDP_SETTLE_CHECKS = ReliabilityParams.RECOVERY_CONFIRMATIONS
        /**
         * Minimum spacing between repromote evaluations in dueForRepromote.
         */
        private const val REPROMOTE_MIN_GAP_MS = ReliabilityParams.REPROMOTE_INTERVAL_MS
        /**
         * While Exhausted, the loop sleeps this long between checks for a candidate that has left
         * cooldown.
         */
        private const val EXHAUSTED_REARM_MS = 30_000L
    }

    /**
     * One raw status reading: ts is nowMs() at arrival, rx and tx are the message's downlink and
     * uplink values.
     */
    data class Sample(val ts: Long, val rx: Double, val tx: Double)

    /**
     * throttled ends a trial early; throughputVerified records whether any fresh sample showed
     * upload demand with an unstarved downlink.
     */
    data class TrialOutcome(val throttled: Boolean, val throughputVerified: Boolean)

    /**
     * Volatile because stop() and resetSession write it while suspended phases reread it through
     * alive() to notice they have been left.
     */
    @Volatile
    private var state = EngineState.Idle

    // Catalog the failover walk runs over.
    private val catalogState = ReliabilityCatalogState()

    private fun walkCatalog(): List<UiConnection> = catalogState.walkCatalog()

    /**
     * Paths are penalized when the walk leaves them and when a repromote fails; the penalty is
     * cleared on promotion or when monitoring resumes on the preferred path.
     */
    private val cooldown = CooldownMap()
    private val throttle = ThrottleTracker()
    private val plainHttpGate = PlainHttpGate()

    // Whether the user selected the automatic entry.
    private val userIsAuto = selectedEntry == "auto"

    // Currently applied connection, seeded from the user's selection.
    private var currentEntry = selectedEntry
    private var currentRegionId = selectedRegion

    // Id of the current path; an authoritative catalog may correct it.
    private var currentPathId = "$selectedEntry/$selectedRegion"
    /**
     * Latest tick verdict, passed to FailoverMachine as currentOnline; it starts true so the first
     * context does not report an outage.
     */
    private var lastOnline = true

    /**
     * Set once the engine switches away by itself; it makes autoEligible true even for a fixed
     * user selection, and is cleared when control returns to the preferred path.
     */
    private var autoManaged = false
    /**
     * Start of the current phase; cadenceInterval runs the fast cadence for a fixed horizon after
     * it.
     */
    private var phaseStartMs = 0L
    private var lastRepromoteMs = 0L

    private var statusClient: CommandClient? = null
    /**
     * A non-null job marks the engine as started, which makes later start() calls no-ops until
     * stop().
     */
    private var loopJob: Job? = null

    // Shared Axis-B state. Written by the status callback and read from the engine coroutines,
    // so every access goes through [axisBLock].
    private val axisBLock = Any()

    /**
     * Status samples from the last STATUS_WINDOW_MS, oldest first, averaged into latestSample.
     */
    private val window = ArrayDeque<Sample>()

    private var latestSample: ThroughputSample? = null

    /**
     * 0 after any reset, so Axis B reads as stale until the next status message arrives.
     */
    @Volatile
    private var lastStatusMs = 0L

    /**
     * True only while the coroutine is active and the engine is still in the expected state; a
     * context without a Job counts as active. Phases call it after each suspension because stop()
     * or a nested dispatch may have moved the state.
     */
    private suspend fun alive(state: EngineState): Boolean {
        val job = currentCoroutineContext()[Job]
        return (job?.isActive ?: true) && this.state == state
    }

    /**
     * Resolves the connection to a member tag from the current config text (a failed read yields
     * empty text), then applies it through regionSelector. It returns false before touching any
     * engine state if either step fails, so callers keep the current path and cooldowns.
     */
    private suspend fun applySwitch(connection: UiConnection, degradedFlip: Boolean): Boolean {
        val sourceJson = try {
            readConfig()
        } catch (e: Throwable) {
            null
        }.orEmpty()
        val member = ConnectionCatalog.resolveMemberTag(sourceJson, connection)
        if (member == null) {
            Log.w(TAG, "applySwitch: member для ${connection.id} не резолвится")
            return false
        }
        val applied = regionSelector.applyTag(member)
        if (applied == null) {
            Log.w(TAG, "applySwitch: applyTag($member) не применился")
            return false
        }

        // Only a degraded flip closes the existing connections; a silent switch or a
        // repromote keeps them.
        if (degradedFlip) {
            try {
                closeConnections()
            } catch (e: Throwable) {
                // best-effort: never abort a switch over a close failure
            }
        }
        // Only after a successful apply are the gate, the phase clock and all Axis-B data reset,
        // so measurements from the previous path never judge the new one.
        plainHttpGate.reset()
        resetPhase()
        // Flush all Axis-B state: the throughput window, the throttle tracker, latestSample
        // and its freshness stamp.
        synchronized(axisBLock) {
            window.clear()
            throttle.reset()
            latestSample = null
            lastStatusMs = 0L
        }
        Log.i(TAG, "switch -> ${connection.id} (degradedFlip=$degradedFlip, silent)")
        return true
    }

    /** Re-evaluate Axis B against a single clock read. */
    private fun axisBThrottled(now: Long): Boolean = synchronized(axisBLock) {
        // A stale status stream resets the tracker and counts as not throttled.
        if (isAxisBStale(now)) {
            throttle.reset()
            false
        } else {
            // A live stream defers to the tracker, which has been fed every status sample.
            throttle.throttled(now)
        }
    }

    /**
     * Builds the snapshot FailoverMachine decides on. With no preferred path, onNonPreferred is
     * false and preferredCooldownExpired is true. For example, a preferred "a/eu" in cooldown
     * while on "b/us" gives onNonPreferred true and preferredCooldownExpired false.
     */
    private fun buildContext(): EngineContext {
        val now = nowMs()
        val hasAlternative = FailoverWalk.nextCandidate(walkCatalog(), cooldown, now, currentEntry, currentRegionId) != null
        val preferred = FailoverWalk.preferredPath(walkCatalog())
        val onAutoLane = preferred != null && currentPathId != preferred.id
        val cooldownClear = preferred == null || !cooldown.inCooldown(preferred.id, now)
        return EngineContext(
            autoEligible = userIsAuto || autoManaged,
            hasNextCandidate = hasAlternative,
            onNonPreferred = onAutoLane,
            preferredCooldownExpired = cooldownClear,
            currentOnline = lastOnline,
        )
    }

    /**
     * Any resetPhase (switch, settle, monitoring entry, dense reprobe) re-enters the fast cadence;
     * after the horizon, ticks use the steady interval.
     */
    private fun cadenceInterval(): Long =
        if (nowMs() - phaseStartMs < CADENCE_FAST_HORIZON_MS) CADENCE_FAST_MS else CADENCE_STEADY_MS

    /**
     * Matches by path id first, then by entry and region, which covers the seeded "entry/region"
     * id when the catalog names it differently; null when neither matches or the catalog is empty.
     */
    private fun currentConnectionOrNull(): UiConnection? =
        walkCatalog().firstOrNull { it.id == currentPathId }
            ?: walkCatalog().firstOrNull { it.entry == currentEntry && it.regionId == currentRegionId }

    /** Transition, log the edge, and run its action. */
    private suspend fun dispatch(event: EngineEvent) {
        // The new state is stored before execute, so actions and any nested dispatch they trigger
        // see it; the prior state is kept only for the log.
        val state = this.state
        val (next, action) = FailoverMachine.transition(this.state, event, buildContext())
        this.state = next
        if (next != state || action != EngineAction.None) {
            val name = event::class.simpleName
            Log.i(TAG, "fsm $state --$name--> $next action=$action path=$currentPathId")
        }
        // Actions can dispatch again (ApplyNextCandidate, ApplyPreferred), so one call may chain
        // several transitions recursively.
        execute(action)
    }

    /**
     * Picks the next candidate outside cooldown and switches with a degraded flip, which closes
     * existing connections. Missing candidates and failed applies both report SwitchApplyFailed.
     */
    private suspend fun doWalkSwitch() {
        ensureCatalog()
        val now = nowMs()
        val candidate = FailoverWalk.nextCandidate(walkCatalog(), cooldown, now, currentEntry, currentRegionId)
        if (candidate == null) {
            dispatch(EngineEvent.SwitchApplyFailed)
            return
        }
        val leaving = currentPathId
        if (!applySwitch(candidate, true)) {
            dispatch(EngineEvent.SwitchApplyFailed)
            return
        }
        // The id of the path being left was captured before markCurrent, and it is penalized only
        // once the switch has succeeded.
        cooldown.penalize(leaving, now)
        markCurrent(candidate)
        autoManaged = true
        dispatch(EngineEvent.SwitchLanded)
    }

    /**
     * The stamp moves on every call that passes the gap check, even when no repromote is due. So
     * the next chance comes one full gap after the last evaluation, not after the last actual
     * repromote.
     */
    private fun dueForRepromote(): Boolean {
        val now = nowMs()
        if (now - lastRepromoteMs < REPROMOTE_MIN_GAP_MS) return false
        lastRepromoteMs = now
        val preferred = FailoverWalk.preferredPath(walkCatalog())
        return preferred != null && currentPathId != preferred.id
    }

    /**
     * beginRefresh decides whether a fetch is due, and a throwing fetch is recorded as a null
     * load. Only an authoritative load rewrites currentPathId, from the current entry and region;
     * other loads leave it as is.
     */
    private suspend fun ensureCatalog() {
        val now = nowMs()
        if (!catalogState.beginRefresh(now)) return
        val load = try {
            fetchCatalog()
        } catch (e: Throwable) {
            null
        }
        catalogState.complete(load, nowMs())
        // An authoritative catalog may correct currentPathId.
        if (load != null && load.authoritative) {
            currentPathId = ConnectionCatalog.selected(load.connections, currentEntry, currentRegionId).id
        }
    }

    /**
     * Same verdict as evaluateAndLog without the log line; confirmPhase uses it for its repeated
     * checks.
     */
    private suspend fun evaluate(): Boolean {
        return CombinedVerdict.online(serviceReachable(), axisBThrottled(nowMs()))
    }

    /**
     * Missing sample fields are logged as -1 so a missing value stands apart from a zero rate.
     */
    private suspend fun evaluateAndLog(phase: String): Boolean {
        val now = nowMs()
        val reachable = serviceReachable()
        val throttled = axisBThrottled(now)
        val online = CombinedVerdict.online(reachable, throttled)
        val sample = synchronized(axisBLock) { latestSample }
        val stale = if (isAxisBStale(now)) "stale" else "live"
        Log.i(
            TAG,
            "tick[$phase] st=$state online=$online reach=$reachable thr=$throttled " +
                "rx=${sample?.rxRate?.toLong() ?: -1} tx=${sample?.txRate?.toLong() ?: -1} " +
                "conns=${sample?.conns ?: -1} axisB=$stale path=$currentPathId auto=$autoManaged",
        )
        return online
    }

    /**
     * Maps each machine action to its side effects; switches and probes happen here or in the loop
     * handlers.
     */
    private suspend fun execute(action: EngineAction) {
        when (action) {
            EngineAction.BeginSettle -> resetPhase()
            EngineAction.EnterMonitoring -> {
                resetPhase()
                // On the preferred path (or still plain auto), hand control back and clear the
                // current connection's cooldown.
                if (onPreferredOrAuto()) {
                    autoManaged = false
                    currentConnectionOrNull()?.let { cooldown.clear(it.id) }
                }
            }
            EngineAction.ApplyNextCandidate -> doWalkSwitch()
            // This branch reports SwitchLanded straight away and applies no connection itself.
            EngineAction.ApplyPreferred -> dispatch(EngineEvent.SwitchLanded)
            EngineAction.ReprobeDense -> resetPhase()
            // The other actions need no work here.
            else -> Unit
        }
    }

    /**
     * If no candidate has left cooldown, nothing is dispatched and the loop comes back here for
     * another wait.
     */
    private suspend fun exhaustedTick() {
        delay(EXHAUSTED_REARM_MS)
        if (!alive(EngineState.Exhausted)) return
        ensureCatalog()
        // nextCandidate consults the CooldownMap.
        if (FailoverWalk.nextCandidate(walkCatalog(), cooldown, nowMs(), currentEntry, currentRegionId) != null) {
            dispatch(EngineEvent.Rearm)
        }
    }

    /**
     * Strictly greater: with the last status at 10_000, now 13_000 is live and 13_001 is stale.
     */
    private fun isAxisBStale(now: Long): Boolean = now - lastStatusMs > AXIS_B_STALE_MS

    /**
     * Called only after applySwitch succeeded, keeping entry, region and path id consistent with
     * what was applied.
     */
    private fun markCurrent(connection: UiConnection) {
        currentEntry = connection.entry
        currentRegionId = connection.regionId
        currentPathId = connection.id
    }

    /**
     * A due repromote takes precedence: that tick dispatches RepromoteTimer and skips the
     * reachability probe.
     */
    private suspend fun monitorTick() {
        delay(cadenceInterval())
        if (!alive(EngineState.Monitoring)) return
        ensureCatalog()
        if (dueForRepromote()) {
            dispatch(EngineEvent.RepromoteTimer)
            return
        }
        val online = evaluateAndLog("mon")
        // Stored before dispatch so buildContext reports this tick's result as
        // currentOnline.
        lastOnline = online
        dispatch(EngineEvent.Tick(online))
    }

    /** Monotonic clock (SystemClock.elapsedRealtime) used by every timing decision. */
    private fun nowMs(): Long = SystemClock.elapsedRealtime()

    /**
     * Polls Axis B for [durationMs] while re-promote probing: throttling ends the trial at once;
     * upload demand with an unstarved downlink marks throughput as verified.
     */
    private suspend fun observeTcpTrial(durationMs: Long): TrialOutcome {
        // The trial is bounded by the deadline; leaving RepromoteProbing ends it early as
        // unthrottled.
        val deadline = nowMs() + durationMs
        var verified = false
        while (nowMs() < deadline) {
            if (!alive(EngineState.RepromoteProbing)) break
            val now = nowMs()
            // Throttling ends the trial at once, carrying over whatever verification was already
            // seen.
            if (axisBThrottled(now)) return TrialOutcome(true, verified)
            val sample = synchronized(axisBLock) { latestSample }
            // Only fresh samples can verify, so a silent status stream leaves verified false.
            if (sample != null && !isAxisBStale(now)) {
                val demand = DemandGate.demand(sample.txRate, false)
                val starved = DemandGate.starved(sample.rxRate)
                if (demand && !starved) verified = true
            }
            delay(TRIAL_POLL_MS)
        }
        return TrialOutcome(false, verified)
    }

    /** A 15 s throughput trial of the TCP candidate, followed by one reachability check. */
    private suspend fun verifyTcpTarget(): RepromotionGate.Decision {
        val trial = observeTcpTrial(PROBE_PILOT_MS)
        val reachable = serviceReachable()
        return RepromotionGate.decision(
            false,
            reachable,
            false,
            trial.throughputVerified,
            trial.throttled,
        )
    }

    /**
     * Two passing checks: pass, wait one gap, pass, streak 2, loop exits with no trailing delay. A
     * failure on the first check gives tcpOnline false and streak 0. Leaving the state breaks out
     * with tcpOnline true and a short streak.
     */
    private suspend fun verifyUdpTarget(): RepromotionGate.Decision {
        // Up to 2 reachability checks at a 3 s gap; the first failure ends the trial.
        var greenStreak = 0
        var tcpOnline = true
        while (greenStreak < UDP_SETTLE_CHECKS) {
            if (!alive(EngineState.RepromoteProbing)) break
            if (!serviceReachable()) {
                tcpOnline = false
                break
            }
            greenStreak++
            if (greenStreak < UDP_SETTLE_CHECKS) {
                delay(CONFIRM_GAP_MS)
            }
        }
        return RepromotionGate.decision(
            true,
            tcpOnline,
            greenStreak >= UDP_SETTLE_CHECKS,
            false,
            false,
        )
    }

    /**
     * True on the preferred path, or in a user-chosen auto session the engine has not taken over.
     */
    private fun onPreferredOrAuto(): Boolean {
        val preferred = FailoverWalk.preferredPath(walkCatalog())
        if (preferred != null && currentPathId == preferred.id) return true
        // A user-selected auto session that the engine has not taken over yet.
        return userIsAuto && currentEntry == "auto" && !autoManaged
    }

    /**
     * Fed from the status callback. It appends the reading, drops samples older than the window,
     * and stores the averages. For example, rx readings of 100 and 300 inside the window average
     * to 200.
     */
    private fun onStatus(message: StatusMessage) {
        val now = nowMs()
        val down = message.downlink
        val up = message.uplink
        val conns = message.connectionsOut
        synchronized(axisBLock) {
            window.addLast(Sample(now, down.toDouble(), up.toDouble()))
            val cutoff = now - STATUS_WINDOW_MS
            while (window.isNotEmpty() && window.first().ts < cutoff) window.removeFirst()
            // Windowed rates — never raw instantaneous.
            val rx = if (window.isEmpty()) 0.0 else window.sumOf { it.rx } / window.size
            val tx = if (window.isEmpty()) 0.0 else window.sumOf { it.tx } / window.size
            val sample = ThroughputSample(rx, tx, conns, now)
            latestSample = sample
            lastStatusMs = now
            // Feed every status sample into the throttle tracker.
            throttle.update(sample, false, now)
        }
    }

    /**
     * The fallback is captured before switching; the switch is non-degraded, so existing
     * connections stay open. UDP-direct candidates get the reachability-streak check; others get
     * the throughput trial.
     */
    private suspend fun repromoteProbe() {
        ensureCatalog()
        val candidate = FailoverWalk.preferredPath(walkCatalog())
        if (candidate == null) {
            dispatch(EngineEvent.GateFailed)
            return
        }
        val fallback = currentConnectionOrNull()
        if (!applySwitch(candidate, false)) {
            dispatch(EngineEvent.GateFailed)
            return
        }
        markCurrent(candidate)
        val decision = if (FailoverWalk.isUdpDirect(candidate)) verifyUdpTarget() else verifyTcpTarget()
        when (decision) {
            RepromotionGate.Decision.Promote -> {
                cooldown.clear(candidate.id)
                autoManaged = false
                dispatch(EngineEvent.GatePassed)
            }
            RepromotionGate.Decision.RevertAndExtend, RepromotionGate.Decision.Hold -> {
                // Hold and RevertAndExtend both penalize the candidate and go back to the
                // fallback, which is skipped when the previous path was not in the catalog.
                cooldown.penalize(candidate.id, nowMs())
                if (fallback != null) revertTo(fallback)
                dispatch(EngineEvent.GateFailed)
            }
        }
    }

    private fun resetPhase() {
        phaseStartMs = nowMs()
    }

    /** Clean state at engage. */
    private fun resetSession() {
        // Restores the seeded selection and clears cooldowns, catalog, gates and Axis-B data, so a
        // new start begins from Idle with nothing carried over.
        state = EngineState.Idle
        cooldown.removeAll()
        throttle.reset()
        plainHttpGate.reset()
        autoManaged = false
        currentEntry = selectedEntry
        currentRegionId = selectedRegion
        currentPathId = "$selectedEntry/$selectedRegion"
        lastOnline = true
        lastRepromoteMs = 0L
        catalogState.clear()
        synchronized(axisBLock) {
            window.clear()
            latestSample = null
            lastStatusMs = 0L
        }
    }

    /** Re-applies the previous connection after an unconfirmed candidate. */
    private suspend fun revertTo(connection: UiConnection) {
        // If re-applying fails, the candidate stays recorded as current.
        if (applySwitch(connection, false)) markCurrent(connection)
    }

    /**
     * Connected moves the machine out of Idle; the loop ends when the state returns to Idle or the
     * job is cancelled. Switching has no handler of its own, so finding the loop there reports
     * SwitchApplyFailed.
     */
    private suspend fun runLoop() {
        dispatch(EngineEvent.Connected)
        while (true) {
            if (currentCoroutineContext()[Job]?.isActive == false) break
            when (state) {
                EngineState.Idle -> break
                EngineState.Settling -> settlePhase()
                EngineState.Monitoring -> monitorTick()
                EngineState.ConfirmingDegraded -> confirmPhase()
                EngineState.Settled -> settledTick()
                EngineState.RepromoteProbing -> repromoteProbe()
                EngineState.Exhausted -> exhaustedTick()
                EngineState.Switching -> dispatch(EngineEvent.SwitchApplyFailed)
            }
        }
    }

    /** Up to 2 checks at a 3 s gap, short-circuit on the first success. */
    private suspend fun confirmPhase() {
        // Each check waits one gap first: entering this state, a failed check at 3 s and a passing
        // one at 6 s give ConfirmOnline.
        var sawUp = false
        for (check in 0 until CONFIRM_CHECKS) {
            delay(CONFIRM_GAP_MS)
            // Cancelled or left this state mid-phase — bail without counting it as a failure.
            if (!alive(EngineState.ConfirmingDegraded)) return
            if (evaluate()) {
                sawUp = true
                break
            }
        }
        if (sawUp) {
            dispatch(EngineEvent.ConfirmOnline)
        } else {
            // The final evaluate() suspends, so the state is checked again before the degraded
            // path is reported.
            if (!alive(EngineState.ConfirmingDegraded)) return
            // Warm the catalog the walk needs.
            ensureCatalog()
            dispatch(EngineEvent.ConfirmsAllDegraded)
        }
    }

    /**
     * Blocked is recorded as unreachable. Otherwise the plain-HTTP result (true, false or null
     * when inconclusive) goes to plainHttpGate, whose record() decides the returned verdict.
     */
    private suspend fun serviceReachable(): Boolean {
        val verdict = try {
            serviceCheck.probeVerdict()
        } catch (e: Throwable) {
            ServiceVerdict.Reachable // a check that throws is UP, not DOWN
        }
        if (verdict == ServiceVerdict.Blocked) {
            return plainHttpGate.record(false, false)
        }
        val httpUp: Boolean? = try {
            serviceCheck.plainHttpReachable()
        } catch (e: Throwable) {
            null // an inconclusive plain-HTTP check is neutral, never DOWN
        }
        return plainHttpGate.record(true, httpUp)
    }

    /**
     * One evaluation after the settle delay decides how the machine leaves Settling.
     */
    private suspend fun settlePhase() {
        delay(SETTLE_MS)
        if (!alive(EngineState.Settling)) return
        dispatch(EngineEvent.SettleElapsed(evaluateAndLog("settle")))
    }

    /**
     * Same steps as monitorTick, logged under the settled phase.
     */
    private suspend fun settledTick() {
        delay(cadenceInterval())
        if (!alive(EngineState.Settled)) return
        ensureCatalog()
        if (dueForRepromote()) {
            dispatch(EngineEvent.RepromoteTimer)
            return
        }
        val online = evaluateAndLog("settled")
        lastOnline = online
        dispatch(EngineEvent.Tick(online))
    }

    /**
     * Only updateStatus is used; every other callback is a no-op.
     */
    private fun startStatusClient() {
        val client = CommandClient(
            scope,
            CommandClient.ConnectionType.Status,
            object : CommandClient.Handler {
                override fun onConnected() {}

                override fun updateStatus(message: StatusMessage) {
                    onStatus(message)
                }

                override fun updateGroups(groups: List<OutboundGroup>) {}

                override fun clearLogs() {
                }

                override fun appendLogs(messageList: List<LogEntry>) {}

                override fun onDisconnected() {}

                override fun onConnectionError(kind: CommandClient.ConnectionErrorKind, message: String) {
                    // Status-only client: connection errors are ignored.
                }
            },
        )
        client.connect()
        statusClient = client
    }

    /**
     * The catalog warm-up runs alongside the loop as a separate coroutine.
     */
    fun start() {
        if (loopJob != null) return
        resetSession()
        startStatusClient()
        // Best-effort warm-up so the first verdict tick has a catalog to walk.
        scope.launch { ensureCatalog() }
        // Cancellation is rethrown so it propagates. Any other error ends the loop with a log, and
        // loopJob stays set, so start() does nothing until stop().
        loopJob = scope.launch {
            try {
                runLoop()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "reliability loop ended", e)
            }
        }
    }

    /**
     * Cancels the loop, disconnects the status client, clears Axis-B data and sets Idle, which
     * also fails any alive() check in a phase still unwinding.
     */
    fun stop() {
        loopJob?.cancel()
        loopJob = null
        statusClient?.disconnect()
        statusClient = null
        synchronized(axisBLock) {
            window.clear()
            throttle.reset()
            latestSample = null
            lastStatusMs = 0L
        }
        state = EngineState.Idle
    }
}
