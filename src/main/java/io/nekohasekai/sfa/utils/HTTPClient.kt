/*
 * Both public calls go through one request routine, which runs the blocking HttpURLConnection work
 * on the IO dispatcher and disconnects the connection in a finally block whatever the outcome.
 * Passing a body is what turns the request into a JSON POST.
 */
package io.nekohasekai.sfa.utils

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plain HTTP(S) requests on Dispatchers.IO. The answer's body is returned whatever the status
 * (the error body for 4xx/5xx); null means the timeout passed; a failed connection throws.
 */
object HTTPClient {

    suspend fun getStringOrNull(url: String, timeoutMs: Long): String? = request(url, null, timeoutMs)

    suspend fun postJsonOrNull(url: String, body: String, timeoutMs: Long): String? = request(url, body, timeoutMs)

    private suspend fun request(url: String, body: String?, timeoutMs: Long): String? = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        // The same limit applies to connecting and to each blocking read separately, so one
        // request can take longer than timeoutMs in total.
        conn.connectTimeout = timeoutMs.toInt()
        conn.readTimeout = timeoutMs.toInt()
        try {
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status. A 4xx/5xx answer
            // without a body has a null errorStream, which becomes an empty string, so null stays
            // reserved for a timeout.
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: SocketTimeoutException) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
