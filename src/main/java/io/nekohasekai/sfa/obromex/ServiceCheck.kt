package io.nekohasekai.sfa.obromex

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException

/**
 * Reachability probe by canary URL.
 * Exception wording is sanitized before anything is logged.
 */
internal class ServiceCheck(private val scope: CoroutineScope) {

    private val jobs = mutableMapOf<Service, Job>()

    // Last-known state per service: the consensus (a total, not a delta) is
    // recomputed from this after every per-service result.
    private val latest = mutableMapOf<Service, ServiceState>()

    private fun httpReachable(urlString: String): Boolean {
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"
            connectTimeout = TIMEOUT_MS.toInt()
            readTimeout = TIMEOUT_MS.toInt()
            // A redirect is itself an answer from the canary, so following it would only probe a
            // different host.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "ObromexTV/ServiceCheck")
        }
        try {
            // Any status counts as reachable, including 3xx to 5xx; a reply that is not valid HTTP
            // yields -1 and counts as unreachable.
            return conn.responseCode >= 100
        } finally {
            conn.disconnect()
        }
    }

    /**
     * True if the canary answered with an HTTP status line on a plain
     * port-80 socket.
     */
    // null = the host name did not resolve, so nothing could be decided;
    // false = any other failure of the exchange.
    private fun plainHttpExchange(host: String): Boolean? {
        return try {
            val address = InetAddress.getByName(host)
            Socket().use { socket ->
                socket.connect(InetSocketAddress(address, 80), TIMEOUT_MS.toInt())
                socket.soTimeout = TIMEOUT_MS.toInt()
                socket.getOutputStream().write(
                    (
                        "HEAD / HTTP/1.0\r\n" +
                            "Host: $host\r\n" +
                            "User-Agent: ObromexTV/PlainHttp\r\n" +
                            "\r\n"
                        ).toByteArray(Charsets.US_ASCII)
                )
                val buf = ByteArray(4)
                val got = socket.getInputStream().let { input ->
                    var n = 0
                    // A single read may return fewer bytes than asked, so reading repeats until
                    // four bytes arrive or the stream ends.
                    while (n < buf.size) {
                        val read = input.read(buf, n, buf.size - n)
                        if (read < 0) break
                        n += read
                    }
                    n
                }
                // A status line begins with "HTTP", so only those four leading bytes are compared;
                // an early end of stream leaves got below 4 and counts as false.
                got == buf.size && String(buf, Charsets.ISO_8859_1) == "HTTP"
            }
        } catch (e: UnknownHostException) {
            Log.w(TAG, "plain-http $host: имя не разрешилось — улики нет")
            null
        } catch (e: Throwable) {
            Log.w(TAG, "plain-http $host: ${ObromexContract.sanitize(e.message ?: e.toString())}")
            false
        }
    }

    /**
     * true if any canary answered, false if none answered but at least one
     * exchange failed, null if nothing could be decided (no name resolved
     * or the overall timeout hit).
     */
    suspend fun plainHttpReachable(): Boolean? = withTimeoutOrNull(PLAIN_HTTP_TOTAL_MS) {
        withContext(Dispatchers.IO) {
            val exchanges = PLAIN_HTTP_CANARIES
                .map { async { plainHttpExchange(it) } }
                .awaitAll()
            // One answering canary outweighs any failures, and failures outweigh undecided
            // results.
            when {
                exchanges.any { it == true } -> true
                exchanges.any { it == false } -> false
                else -> null
            }
        }
    }

    private suspend fun probe(service: Service): ServiceState {
        val ok = withTimeoutOrNull(TIMEOUT_MS) {
            try {
                httpReachable(service.canaryUrl)
            } catch (e: Throwable) {
                Log.w(TAG, "${service.name}: ${ObromexContract.sanitize(e.message ?: e.toString())}")
                false
            }
        } ?: false
        return if (ok) ServiceState.Reachable else ServiceState.Blocked
    }

    fun run(
        services: List<Service>,
        onUpdate: (ServiceResult) -> Unit,
        // Receives the running consensus verdict after every per-service
        // result; defaults to a no-op.
        onVerdict: (ServiceVerdict) -> Unit = {},
    ) {
        // Clearing first keeps services from an earlier run out of the tally.
        cancelAll()
        latest.clear()
        services.forEach { latest[it] = ServiceState.Checking }
        // Publish the initial verdict while every service is still checking.
        onVerdict(verdict(tally(latest.values)))

        services.forEach { service ->
            jobs[service]?.cancel()
            onUpdate(ServiceResult(service, ServiceState.Checking))
            jobs[service] = scope.launch {
                val state = withContext(Dispatchers.IO) { probe(service) }
                onUpdate(ServiceResult(service, state))
                latest[service] = state
                onVerdict(verdict(tally(latest.values)))
            }
        }
    }

    // Awaits the full probe set and returns the consensus verdict.
    suspend fun probeVerdict(services: List<Service> = Service.entries): ServiceVerdict =
        withContext(Dispatchers.IO) {
            // Unlike run, this touches neither jobs nor latest.
            val states = services.map { service -> async { probe(service) } }.awaitAll()
            verdict(tally(states))
        }

    fun cancelAll() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        latest.clear()
    }

    data class Tally(val reachable: Int, val blocked: Int, val total: Int)

    companion object {
        private const val TAG = "ObromexServiceCheck"
        private const val TIMEOUT_MS = 3000L

        private val PLAIN_HTTP_CANARIES: List<String> = listOf(
            "connectivitycheck.gstatic.com",
            "detectportal.firefox.com",
        )

        private const val PLAIN_HTTP_TOTAL_MS = 8000L

        // Strict majority of the total.
        fun majority(total: Int) = total / 2 + 1

        fun tally(states: Collection<ServiceState>): Tally = Tally(
            reachable = states.count { it == ServiceState.Reachable },
            blocked = states.count { it == ServiceState.Blocked },
            total = states.size,
        )

        // Blocked when a strict majority is blocked; otherwise Reachable once
        // any service answered; Checking until then.
        fun verdict(tally: Tally): ServiceVerdict = when {
            // For example, a total of 5 needs 3 blocked and a total of 4 needs 3, so a 2 to 2
            // split is Reachable. With no services, majority is 1, so the verdict stays Checking.
            tally.blocked >= majority(tally.total) -> ServiceVerdict.Blocked
            tally.reachable >= 1 -> ServiceVerdict.Reachable
            else -> ServiceVerdict.Checking
        }
    }
}
