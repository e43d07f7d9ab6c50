/*
 * Builds and uploads a diagnostic report, then passes the outcome to a caller's callback. send
 * launches on the given scope and switches to the IO dispatcher. There it gathers a log sample
 * through collectLogs, wraps it with device and settings fields in buildEnvelope, and posts the
 * JSON. Any thrown failure becomes Result.Error; otherwise the response's incident field becomes
 * Result.Ok, delivered after the IO block returns.
 */
package io.nekohasekai.sfa.obromex

import android.os.Build
import android.util.Log
import io.nekohasekai.libbox.LogEntry
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.CommandClient
import io.nekohasekai.sfa.utils.HTTPClient
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Optional diagnostic report.
 *
 * Collects a sing-box log sample + a structured envelope, POSTs it to the
 * diagnostics endpoint and returns the incident id from the response.
 */
class Diagnostics(private val scope: CoroutineScope) {

    /**
     * Outcome handed to send's callback; Ok holds the incident id, or a dash when the response
     * carried none.
     */
    sealed interface Result {
        data class Ok(val incident: String) : Result
        data class Error(val message: String) : Result
    }

    fun send(lastError: String?, onResult: (Result) -> Unit) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val logs = collectLogs()
                    val payload = buildEnvelope(lastError, logs)
                    val raw = HTTPClient.postJsonOrNull(DIAG_URL, payload, NETWORK_TIMEOUT_MS)
                        ?: throw IOException("тайм-аут отправки диагностики")
                    val incident = JSONObject(raw).optString("incident")
                    Result.Ok(incident.ifBlank { "—" })
                }.getOrElse { error ->
                    Log.e(TAG, "send failed", error)
                    Result.Error(error.message ?: error.toString())
                }
            }
            onResult(result)
        }
    }

    /** Pull a short log sample from the running daemon, if available. */
    private suspend fun collectLogs(): String {
        // StringBuffer's methods are synchronized, guarding appends made by client callbacks
        // against the final read.
        val buffer = StringBuffer()
        // Completed by the first log batch or by a connection error, whichever comes first, so a
        // failed connection ends the wait early.
        val ready = CompletableDeferred<Unit>()
        val client = CommandClient(
            scope,
            CommandClient.ConnectionType.Log,
            object : CommandClient.Handler {
                override fun onConnected() {}
                override fun onDisconnected() {}
                override fun onConnectionError(kind: CommandClient.ConnectionErrorKind, message: String) {
                    if (!ready.isCompleted) ready.complete(Unit)
                }

                override fun updateStatus(message: StatusMessage) {}
                override fun clearLogs() {
                    buffer.setLength(0)
                }

                override fun appendLogs(logs: List<LogEntry>) {
                    logs.forEach { buffer.append(it.message).append('\n') }
                    if (!ready.isCompleted) ready.complete(Unit)
                }

                override fun updateGroups(groups: List<OutboundGroup>) {}
            },
        )
        client.connect()
        try {
            // Waits at most 2 s; on timeout the null result is ignored and whatever arrived so far
            // is used.
            withTimeoutOrNull(2_000L) { ready.await() }
        } finally {
            // Runs even if the wait is cancelled, so the log connection is always closed.
            client.disconnect()
        }
        // An empty or whitespace-only sample is replaced with a localized placeholder string.
        return buffer.toString().ifBlank {
            Application.application.getString(R.string.obromex_diag_log_unavailable)
        }
    }

    private fun buildEnvelope(lastError: String?, rawLogs: String): String {
        // Sanitizing before truncating means the 61,440-character cap (60 × 1024) applies to the
        // cleaned text.
        val sanitized = ObromexContract.sanitize(rawLogs).take(MAX_LOG_CHARS)
        return JSONObject().apply {
            put("app_version", "1.14.0-alpha.53+708")
            put("platform", "androidtv")
            put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
            put("device_id", deviceId())
            put("entry", Settings.obromexEntry)
            put("region", Settings.obromexRegion)
            // The exception key is left out entirely when there is no last error.
            if (lastError != null) put("exception", ObromexContract.sanitize(lastError))
            put("logs", sanitized)
        }.toString()
    }

    /** Anonymous per-install id, generated once and persisted. */
    private fun deviceId(): String =
        Settings.obromexDeviceId.ifBlank {
            // The first call with a blank stored id generates and saves a UUID; later calls reuse
            // it.
            UUID.randomUUID().toString().also { Settings.obromexDeviceId = it }
        }

    companion object {
        private const val TAG = "ObromexDiag"
        private const val DIAG_URL = "https://diag.example/diag"
        /**
         * Passed to postJsonOrNull as the request timeout, 20 seconds.
         */
        private const val NETWORK_TIMEOUT_MS = 20_000L
        private const val MAX_LOG_CHARS = 60 * 1024
    }
}
