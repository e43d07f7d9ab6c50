/*
 * Main screen logic: on creation it follows the core's status and start alerts, then shows pairing
 * when no subscription base is stored and the main screen otherwise. User actions and status
 * changes become TunnelEvents passed to dispatch, which replaces tunnel with the state machine's
 * result and runs the returned effects in order; status changes finish instead in onStatusChanged,
 * which also creates and stops the ReliabilityEngine. The main screen views are touched only once
 * mainUiBuilt is set, after subscription seeding. The coroutines launched here run in scope on the
 * main dispatcher and end when onDestroy cancels it.
 */
package io.nekohasekai.sfa

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.obromex.ConnectionCatalog
import io.nekohasekai.sfa.obromex.ConnectionHealth
import io.nekohasekai.sfa.obromex.DefaultConnectionRepository
import io.nekohasekai.sfa.obromex.DefaultSubscriptionRepository
import io.nekohasekai.sfa.obromex.Diagnostics
import io.nekohasekai.sfa.obromex.ObromexContract
import io.nekohasekai.sfa.obromex.Pairing
import io.nekohasekai.sfa.obromex.RegionSelector
import io.nekohasekai.sfa.obromex.ReliabilityEngine
import io.nekohasekai.sfa.obromex.ReliabilityParams
import io.nekohasekai.sfa.obromex.Service
import io.nekohasekai.sfa.obromex.ServiceCheck
import io.nekohasekai.sfa.obromex.ServiceResult
import io.nekohasekai.sfa.obromex.ServiceVerdict
import io.nekohasekai.sfa.obromex.SubscriptionRepository
import io.nekohasekai.sfa.obromex.TunnelEffect
import io.nekohasekai.sfa.obromex.TunnelEvent
import io.nekohasekai.sfa.obromex.TunnelState
import io.nekohasekai.sfa.obromex.TunnelStateMachine
import io.nekohasekai.sfa.obromex.UiConnection
import io.nekohasekai.sfa.obromex.Wake
import io.nekohasekai.sfa.obromex.WakeReseedProtocol
import io.nekohasekai.sfa.obromex.ui.AccountChangeDialog
import io.nekohasekai.sfa.obromex.ui.ConnectionListView
import io.nekohasekai.sfa.obromex.ui.MainScreenView
import io.nekohasekai.sfa.obromex.ui.PairingScreenView
import io.nekohasekai.sfa.obromex.ui.ServiceCheckView
import io.nekohasekai.sfa.obromex.ui.WakeProgressDialog
import io.nekohasekai.sfa.obromex.ui.applyFocusScale
import io.nekohasekai.sfa.utils.CommandTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The suppression covers the casts of forwarder objects to function types in enterMain,
 * runServiceChecks and onDiagClick.
 */
@Suppress("UNCHECKED_CAST")
internal class MainActivity : Activity() {

    /**
     * Cancelled in onDestroy, which also ends the status and alert collectors and the connection
     * refresh loop.
     */
    val scope = MainScope()
    /**
     * Lazy because filesDir needs the activity's base context, which is not attached yet while
     * property initializers run.
     */
    val subscriptionRepo: SubscriptionRepository by lazy { DefaultSubscriptionRepository(filesDir) }
    val regionSelector = RegionSelector(scope)
    val serviceCheck = ServiceCheck(scope)
    /**
     * Replaced only in dispatch, from TunnelStateMachine.reduce; read by render and by the click
     * handlers to pick events.
     */
    var tunnel = TunnelState()
    /**
     * Guards every use of mainScreen and connectionList from showError, showNotice, clearError and
     * render; cleared again when the account changes.
     */
    var mainUiBuilt = false
    lateinit var mainScreen: MainScreenView
    lateinit var serviceCheckView: ServiceCheckView

    private lateinit var connectionList: ConnectionListView
    private val connectionRepository = DefaultConnectionRepository()
    private var connections: List<UiConnection> = emptyList()
    /**
     * Reset to Checking whenever the core stops, so a fresh start is never reported degraded
     * because of an old verdict.
     */
    private var lastVerdict = ServiceVerdict.Checking
    /**
     * Kept even while the main UI is not built, so diagnostics can still send the latest error.
     */
    private var lastError: String? = null
    /**
     * Non-null only from the Started transition that created it until the next Stopped.
     */
    private var engine: ReliabilityEngine? = null
    /**
     * Cancelled on account change so the refresh loop stops before the main screen is disposed.
     */
    private var mainJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BoxService.status is a StateFlow and replays its current value on collection; values
        // equal to tunnel.status are skipped, so an unchanged status never re-runs the state
        // machine.
        scope.launch { BoxService.status.collect { if (it != tunnel.status) dispatch(TunnelEvent.StatusChanged(it)) } }
        scope.launch {
            // Each failed start's alert kind and message are handed to the UI thread together with
            // this activity.
            BoxService.alerts.collect { (alert, message) -> runOnUiThread(BackgroundTask(this@MainActivity, message, alert, 0)) }
        }
        // A blank stored subscription base, empty or whitespace only, means the device is not
        // paired yet.
        if (activeSubBase().isBlank()) showPairing() else enterMain()
    }

    override fun onDestroy() {
        // The engine is stopped before the scope is cancelled; mainScreen is disposed only if
        // built, since reading an uninitialized lateinit would throw.
        engine?.stop()
        if (mainUiBuilt) mainScreen.dispose()
        scope.cancel()
        super.onDestroy()
    }

    private fun showPairing() {
        val pairing = PairingScreenView(this)
        setContentView(pairing.root)
        // Held in a var so the retry button can cancel the running loop before starting a fresh
        // one.
        var loop = scope.launch { runPairingLoop(pairing) }
        pairing.retryButton.setOnClickListener {
            loop.cancel()
            pairing.retryButton.visibility = View.GONE
            loop = scope.launch { runPairingLoop(pairing) }
        }
    }

    /**
     * Builds and wires the main views, then starts the job that seeds the subscription and keeps
     * the server list fresh.
     */
    fun enterMain() {
        setContentView(R.layout.activity_main)
        val ringView = MainActivitySupplier(this, 0).invoke() as View
        mainScreen = MainScreenView(this)
        serviceCheckView = ServiceCheckView(mainScreen.serviceCheckContainer)
        serviceCheckView.render(Service.entries)
        connectionList = ConnectionListView(
            mainScreen.connectionsScroll,
            mainScreen.connectionsListContainer,
            { dispatch(TunnelEvent.Disconnect) },
            MainActivityForwarder(this, 1) as (UiConnection) -> Unit,
        )
        ringView.setOnClickListener(MainActivityClickListener(this, 0))
        ringView.applyFocusScale()
        mainScreen.refreshButton.setOnClickListener(MainActivityClickListener(this, 1))
        mainScreen.diagButton.setOnClickListener(MainActivityClickListener(this, 2))
        mainScreen.unpairButton.setOnClickListener(MainActivityClickListener(this, 3))
        findViewById<View>(R.id.account_status_text)?.setOnClickListener(MainActivityClickListener(this, 4))
        ringView.requestFocus()
        // render() returns early until mainUiBuilt is true, so the first frame calls mainScreen
        // directly with the current status.
        mainScreen.render(tunnel.status, effectiveRemoteEnabled = true)
        mainJob = scope.launch {
            // A selected profile of -1 means none exists yet, so the subscription is seeded on the
            // IO dispatcher first; a failure is shown but the loop below still runs.
            if (Settings.selectedProfile == -1L) {
                try {
                    withContext(Dispatchers.IO) { seedSubscriptionIfNeeded() }
                } catch (e: Exception) {
                    mainScreen.showError("Не удалось загрузить подписку: ${ObromexContract.sanitize(e.message ?: e.toString())}")
                }
            }
            // From here showError, showNotice and render reach the views.
            mainUiBuilt = true
            render()
            // The first load runs at once; after each 30 s pause it waits in 1 s steps until the
            // tunnel is Started, so a stopped tunnel gets no further reloads and a newly started
            // one reloads within about a second.
            while (true) {
                loadConnections()
                delay(CONNECTIONS_REFRESH_MS)
                while (tunnel.status != Status.Started) delay(1_000)
            }
        }
    }

    /** The servers for the stored selection, from the catalog, its cache or the config. */
    private suspend fun loadCatalog() = connectionRepository.load(Settings.obromexEntry, Settings.obromexRegion) {
        subscriptionRepo.readConfigTextOrEmpty()
    }

    private suspend fun loadConnections() {
        val load = loadCatalog()
        connections = load.connections
        // The entry and region the repository resolved are written back, so a stored selection it
        // replaced is not used again.
        Settings.obromexEntry = load.entry
        Settings.obromexRegion = load.region
        connectionList.setConnections(load.connections)
        // Moving left out of the list returns focus to the ring view.
        connectionList.setLeftFocusTarget(R.id.ring_view)
        render()
        // The notice is shown after render so it appears on the updated screen.
        load.selectionNotice?.let { showNotice(it) }
    }

    fun activeSubBase(): String = Settings.obromexSubBase

    fun boxStatus(): Status = BoxService.status.value

    fun qrBitmap(url: String): Bitmap = Pairing.qrBitmap(url, PairingScreenView.QR_SIZE_PX)

    /**
     * Before the first load the list is empty and the catalog's default automatic entry stands in.
     */
    fun selectedConnection(): UiConnection =
        if (connections.isEmpty()) ConnectionCatalog.DEFAULT_AUTO
        else ConnectionCatalog.selected(connections, Settings.obromexEntry, Settings.obromexRegion)

    fun showError(text: String) {
        lastError = text
        if (mainUiBuilt) mainScreen.showError(text)
    }

    fun showNotice(text: String) {
        if (mainUiBuilt) mainScreen.showNotice(text)
    }

    fun clearError() {
        if (mainUiBuilt) mainScreen.clearError()
    }

    fun render() {
        if (!mainUiBuilt) return
        // The tunnel counts as degraded only through ConnectionHealth, from whether it is Started
        // and from the last service verdict.
        val degraded = ConnectionHealth.INSTANCE.degraded(tunnel.status == Status.Started, lastVerdict, false)
        mainScreen.render(tunnel.status, tunnel.seeding, tunnel.pendingCancel, degraded)
        connectionList.render(tunnel.status, selectedConnection().id)
    }

    /** Runs [event] through the state machine, then its effects in order. */
    fun dispatch(event: TunnelEvent) {
        // Kept because onStatusChanged needs the pending flags and status from before the reducer
        // ran.
        val previous = tunnel
        val (next, effects) = TunnelStateMachine.reduce(previous, event)
        tunnel = next
        // For status changes the effects are not run here; they go to applyServiceStatus inside a
        // coroutine, and the return skips the loop below.
        if (event is TunnelEvent.StatusChanged) {
            scope.launch { onStatusChanged(event.status, previous, effects) }
            return
        }
        for (effect in effects) {
            when (effect) {
                is TunnelEffect.Render -> render()
                is TunnelEffect.Start -> prepareAndStart()
                is TunnelEffect.Stop -> BoxService.stop()
                is TunnelEffect.ArmWatchdog -> scope.launch {
                    delay(ReliabilityParams.RECONNECT_WATCHDOG_MS)
                    dispatch(TunnelEvent.WatchdogFired)
                }
                is TunnelEffect.Reseed -> reseed(event)
            }
        }
    }

    private suspend fun onStatusChanged(status: Status, previous: TunnelState, effects: List<TunnelEffect>) {
        // A restart or cancel that was pending before this change means the start was driven by
        // the state machine rather than by a fresh connect.
        val hadPendingStart = previous.pendingRestart || previous.pendingCancel
        applyServiceStatus(status, hadPendingStart, previous.status, effects)
        // Stopping drops the engine so the next Started transition builds a new one for the
        // then-selected connection.
        if (status == Status.Stopped) {
            engine?.stop()
            engine = null
            lastVerdict = ServiceVerdict.Checking
        }
        // An engine is created only on a real transition into Started with no engine yet, the main
        // UI built and no pending restart or cancel; for example Starting to Started creates one,
        // while a repeated Started does not.
        if (status == Status.Started && previous.status != Status.Started && engine == null && mainUiBuilt && !hadPendingStart) {
            val selected = selectedConnection()
            mainScreen.setServerLine(selected.displayTitle)
            // The engine gets the config reader, the catalog loader and a call that closes the
            // core's open connections on the IO dispatcher, plus the selected entry and region.
            engine = ReliabilityEngine(
                scope,
                serviceCheck,
                regionSelector,
                { subscriptionRepo.readConfigTextOrEmpty() },
                { loadCatalog() },
                { withContext(Dispatchers.IO) { CommandTarget.standaloneClient().closeConnections() } },
                selected.entry,
                selected.regionId,
            ).also { it.start() }
            mainScreen.setIp(fetchExitIp())
        }
    }

    private fun reseed(event: TunnelEvent) {
        when (event) {
            is TunnelEvent.RefreshCurrent -> scope.launch { refreshCurrentSubscription(event.running) }
            is TunnelEvent.ChangeEntry -> scope.launch {
                // Any exception while changing the entry is shown and counted as failure.
                val ok = try {
                    withContext(Dispatchers.IO) { changeEntryOk(selectedConnection()) }
                } catch (e: Exception) {
                    showError("Не удалось сменить вход: ${ObromexContract.sanitize(e.message ?: e.toString())}")
                    false
                }
                // SeedDone is dispatched on success and failure alike, so the state machine always
                // leaves seeding; the list is then reloaded for the new entry.
                dispatch(TunnelEvent.SeedDone(ok))
                loadConnections()
            }
            else -> Unit
        }
    }

    fun runServiceChecks() {
        // Rows are reset first so results from an earlier run are not shown beside new ones.
        serviceCheckView.reset()
        serviceCheck.run(
            Service.entries,
            MainActivityForwarder(this, 2) as (ServiceResult) -> Unit,
            MainActivityForwarder(this, 3) as (ServiceVerdict) -> Unit,
        )
    }

    fun prepareAndStart() {
        // VpnService.prepare returns an Intent when the user must still grant VPN consent and null
        // when it is already granted.
        val intent = VpnService.prepare(this)
        if (intent != null) startActivityForResult(intent, REQUEST_VPN) else BoxService.start(this)
    }

    @Deprecated("Activity result of the VPN consent")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes go to the default handling.
        if (requestCode != REQUEST_VPN) return super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) BoxService.start(this) else showError("Нет разрешения на VPN-подключение")
    }

    fun onConnectionSelected(conn: UiConnection, shouldConnect: Boolean) {
        // Compared before Settings is overwritten; a different entry needs a reseed via
        // ChangeEntry, the same entry only a server switch.
        val entryChanged = conn.entry != Settings.obromexEntry
        Settings.obromexEntry = conn.entry
        Settings.obromexRegion = conn.regionId
        dispatch(if (entryChanged) TunnelEvent.ChangeEntry(shouldConnect) else TunnelEvent.SelectServer(shouldConnect))
    }

    suspend fun stopBoxBeforeReseed() = stopBoxIfRunning()

    private fun wakeAndConnect(conn: UiConnection) {
        var job: Job? = null
        // The cancel callback reads job when pressed, by which time the launch below has assigned
        // it.
        val dialog = WakeProgressDialog(this, "Сервер «${conn.displayTitle}» запускается по запросу.") { job?.cancel() }
        dialog.show()
        job = scope.launch {
            try {
                // Set inside the wake step and read after the protocol returns to choose the
                // follow-up action.
                var online = false
                WakeReseedProtocol.run(
                    wake = {
                        wakeDevice(conn, ObromexContract.subToken(activeSubBase()))
                        online = awaitOnline(conn, dialog)
                    },
                    reseed = {
                        StopBoxBeforeReseedCallback(this@MainActivity).invoke()
                        reseedOnWake(conn)
                    },
                )
                dialog.dismiss()
                loadConnections()
                val permanent = ConnectionCatalog.hasPermanentConnection(connections)
                // Reconnect keeps the woken region and connects without a reseed; Select goes
                // through onConnectionSelected, which may change the entry; NoOp reports that the
                // server did not come up in time.
                when (ConnectionCatalog.wakeReseedAction(permanent, !online, true)) {
                    ConnectionCatalog.WakeReseedAction.Reconnect -> {
                        Settings.obromexEntry = conn.entry
                        Settings.obromexRegion = conn.regionId
                        dispatch(TunnelEvent.Connect)
                    }
                    ConnectionCatalog.WakeReseedAction.Select -> onConnectionSelected(conn, true)
                    ConnectionCatalog.WakeReseedAction.NoOp -> showError("Сервер не успел запуститься. Попробуйте ещё раз.")
                }
            } catch (e: Wake.WakeError) {
                dialog.dismiss()
                showError(e.userMessage)
                if (ConnectionCatalog.mayReuseOutboundAfterWakeFailure(conn)) onConnectionSelected(conn, true)
            }
        }
    }

    /** Polls the catalog until the region is online, at most [WAKE_WAIT_SECONDS]. */
    private suspend fun awaitOnline(conn: UiConnection, dialog: WakeProgressDialog): Boolean {
        // The status is checked before each wait, then progress is reported; with 120 s and 3 s
        // steps that is checks at 0, 3 … 117 s and progress 2 % after the first wait (300 / 120,
        // integer division), reaching 100 % at 120 s, where false is returned without another
        // check.
        var elapsed = 0
        while (elapsed < WAKE_WAIT_SECONDS) {
            if (fetchRegionStatus(conn.regionId) == "online") return true
            delay(WAKE_POLL_SECONDS * 1000L)
            elapsed += WAKE_POLL_SECONDS
            dialog.updateProgress(elapsed * 100 / WAKE_WAIT_SECONDS, elapsed)
        }
        return false
    }

    private fun openAccountChange() {
        AccountChangeDialog(this) {
            // The core is stopped and pairing cleared before the refresh job is cancelled;
            // mainUiBuilt is cleared before dispose so later messages and onDestroy leave the
            // disposed screen alone.
            scope.launch {
                stopBoxIfRunning()
                clearPairing()
                withContext(Dispatchers.IO) { reconfigureProfileUpdater() }
                mainJob?.cancel()
                mainUiBuilt = false
                mainScreen.dispose()
                showPairing()
            }
        }.show()
    }

    companion object {
        private const val REQUEST_VPN = 1
        /**
         * Pause between list reloads while the tunnel is running.
         */
        private const val CONNECTIONS_REFRESH_MS = 30_000L
        /**
         * Total wait for an on-demand server, polled every WAKE_POLL_SECONDS.
         */
        private const val WAKE_WAIT_SECONDS = 120
        private const val WAKE_POLL_SECONDS = 3

        @JvmStatic
        fun showAlert(activity: MainActivity, message: String, alert: Alert) {
            // The when covers both Alert values, so a new value will not compile until it gets a
            // title.
            val title = when (alert) {
                Alert.EmptyConfiguration -> "Нет конфигурации"
                Alert.StartService -> "Не удалось запустить VPN"
            }
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("ОК", null).show()
        }

        @JvmStatic
        fun onRingClick(activity: MainActivity, view: View) =
            activity.dispatch(if (activity.tunnel.status == Status.Stopped) TunnelEvent.Connect else TunnelEvent.Disconnect)

        @JvmStatic
        fun onRefreshClick(activity: MainActivity, view: View) =
            activity.dispatch(TunnelEvent.RefreshCurrent(activity.tunnel.status != Status.Stopped))

        @JvmStatic
        fun onDiagClick(activity: MainActivity, view: View) =
            Diagnostics(activity.scope).send(activity.lastError, MainActivityForwarder(activity, 0) as (Diagnostics.Result) -> Unit)

        @JvmStatic
        fun onUnpairClick(activity: MainActivity, view: View) = activity.openAccountChange()

        @JvmStatic
        fun onAccountClick(activity: MainActivity, view: View) = activity.openAccountChange()

        @JvmStatic
        fun onDiagnosticsResult(activity: MainActivity, result: Diagnostics.Result): Any = when (result) {
            is Diagnostics.Result.Ok -> activity.showNotice("Диагностика отправлена, номер обращения: ${result.incident}")
            is Diagnostics.Result.Error -> activity.showError("Не удалось отправить диагностику: ${result.message}")
        }

        @JvmStatic
        fun onConnectionSelected(activity: MainActivity, conn: UiConnection): Any =
            if (conn.isEphemeral) activity.wakeAndConnect(conn)
            else activity.scope.launch { activity.selectConnectionRow(conn, true) }

        @JvmStatic
        fun onServiceResult(activity: MainActivity, result: ServiceResult): Any =
            activity.serviceCheckView.update(result.service, result.state)

        @JvmStatic
        fun onServiceVerdict(activity: MainActivity, verdict: ServiceVerdict): Any {
            // The verdict is stored before render so the degraded flag uses it.
            activity.lastVerdict = verdict
            return activity.render()
        }

        @JvmStatic
        fun findRingView(activity: MainActivity): View? = activity.findViewById(R.id.ring_view)

        @JvmStatic
        fun findPowerIcon(activity: MainActivity): ImageView? = activity.findViewById(R.id.power_icon)

        @JvmStatic
        fun findStatusText(activity: MainActivity): TextView? = activity.findViewById(R.id.status_text)

        @JvmStatic
        fun findStatusLabel(activity: MainActivity): TextView? = activity.findViewById(R.id.status_label)

        @JvmStatic
        fun findIpText(activity: MainActivity): TextView? = activity.findViewById(R.id.ip_text)

        @JvmStatic
        fun findServerLineText(activity: MainActivity): TextView? = activity.findViewById(R.id.server_line_text)

        @JvmStatic
        fun findGlowView(activity: MainActivity): View? = activity.findViewById(R.id.glow_view)

        @JvmStatic
        fun findArcSpinner(activity: MainActivity): ImageView? = activity.findViewById(R.id.arc_spinner)
    }
}
