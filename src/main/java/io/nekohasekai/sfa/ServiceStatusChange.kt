package io.nekohasekai.sfa

import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.obromex.TunnelEffect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reflect a single tunnel-status change: run side effects gated on
 * the transition (first Started, Stopped, etc).
 */
internal suspend fun MainActivity.applyServiceStatus(
    status: Status,
    hadPendingStart: Boolean,
    previousStatus: Status,
    effects: List<TunnelEffect>?,
) {
    // Whether the effects of this change contain a Start; decides the stop reset
    // and the prepareAndStart() at the very end.
    val hadStartEffect = effects?.any { it is TunnelEffect.Start } == true

    // A Started that arrives while a start is pending is stopped immediately, and nothing below
    // runs.
    if (status == Status.Started && hadPendingStart) {
        if (mainUiBuilt) render()
        BoxService.stop()
        return
    }
    val selectedConn = selectedConnection()
    val (memberTag, protocolLabel) = if (status != Status.Started || previousStatus == Status.Started) {
        // Non-Started transitions and re-notify-while-Started need no config scan.
        null to null
    } else withContext(Dispatchers.IO) { connectionLabels(selectedConn) }
    // Labels are resolved before this check, so the config is read even without a built UI.
    if (!mainUiBuilt) return
    render()
    if (status == Status.Started && previousStatus != Status.Started) {
        clearError()
        if (memberTag != null) regionSelector.applyTagAtStartup(memberTag)
        else if (!selectedConn.isAuto && !selectedConn.isEphemeral) {
            showError("Выбранный сервер отсутствует в конфигурации. Обновите подписку.")
        }
        val live = regionSelector.activeProtocolLabel()
        // Prefer the selector's live label and fall back to the config label.
        mainScreen.setProtocolLabel(live ?: protocolLabel)
        // The tunnel may have left Started while the labels were read on IO.
        if (tunnel.status == Status.Started) runServiceChecks()
    } else if (status == Status.Stopped && !hadStartEffect) {
        // Pure-stop path: reset the ServiceCheck indicators + protocol label so a
        // fresh start cycle starts blank. Not done when a Start follows.
        serviceCheck.cancelAll()
        serviceCheckView.reset()
        mainScreen.setProtocolLabel(null)
    }
    // Runs last and for any status, after render and the label updates.
    if (hadStartEffect) prepareAndStart()
}
